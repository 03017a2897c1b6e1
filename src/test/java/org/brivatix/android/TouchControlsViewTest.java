/*
 * Exercises TouchControlsView's parsing of the engine's pipe-separated text and the state it
 * passes to its TouchController: skill bar and pages, cooldowns, chat filtering and quest rows.
 * The Sink does nothing, because only the view's fields and the controller, read through
 * Screens.field, are checked; requested collects the spell ids the view asks icons for.
 */
package org.brivatix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsViewTest {
    private final List<Integer> requested = new ArrayList<>();
    private final TouchControlsView hud = new TouchControlsView(RuntimeEnvironment.getApplication(),
            new TouchController.Sink() {
                @Override public void movement(float strafe, float forward) {}
                @Override public void jump(boolean on) {}
                @Override public void camera(boolean looking, float dx, float dy) {}
                @Override public void pointer(int x, int y) {}
                @Override public void tap(int x, int y) {}
                @Override public void zoom(float factor) {}
            });

    private TouchController controls() { return Screens.field(hud, "controller"); }

    @Test
    public void stateLinesAndTheirBadForms() {
        hud.setIconSource(requested::add);
        // Each line is a tag and fields: a non-numeric id becomes 0 in A| and B| and gets no icon
        // request, W| keeps its first two numbers, a C| line keeps later pipes in its message, and
        // a C| line with too few fields is dropped.
        hud.setMobileState("A|5,x,7\nW|1|2|3\nX|10|100\nB|9,y\nC|4|Ana|hola|mundo\nC|4|Ana");
        assertEquals(5, hud.skillSpell(0));
        assertEquals(0, hud.skillSpell(1));
        assertEquals(List.of(5, 7), requested);
        assertArrayEquals(new float[]{1, 2}, MobilePanels.lastPlayer, 0);
        assertEquals(9, hud.rawBar[0]);
        assertEquals(0, hud.rawBar[1]);
        List<String[]> chat = Screens.field(hud, "chat");
        assertEquals(1, chat.size());
        assertEquals("hola|mundo", chat.get(0)[2]);
        // Bad W| and X| lines keep the old values; an empty A| empties the bar.
        hud.setMobileState("W|9|x|0\nX|oops\nA|");
        assertEquals(1f, hud.playerX, 0);
        assertEquals(100L, (long) Screens.field(hud, "xpNext"));
        // An empty A| leaves the controller with no skill buttons.
        assertEquals(0, controls().skillCount);
        assertEquals(0, hud.skillSpell(0));
    }

    @Test
    public void pagesOfSixAndTheCooldownRefusal() {
        // 13 spells make three pages of six, 1–6, 7–12 and 13, so the page button shows.
        hud.setMobileState("A|1,2,3,4,5,6,7,8,9,10,11,12,13");
        assertTrue(controls().pageVisible);
        hud.nextPage();
        hud.nextPage();
        // Two turns reach the third page, which holds only spell 13; a third turn wraps back to
        // the first.
        assertEquals(13, hud.skillSpell(0));
        assertEquals(1, controls().skillCount);
        hud.nextPage();
        assertEquals(1, hud.skillSpell(0));
        hud.nextPage();
        hud.nextPage();
        hud.setMobileState("A|1,2,3");   // the page falls back when the bar shrinks past it
        assertEquals(1, hud.skillSpell(0));
        assertFalse(controls().pageVisible);

        // 8000 ms is the spell's own recovery.
        hud.setSpell(1, null, "Golpe", 8000);
        assertTrue(hud.startCooldown(1));
        // A second start inside the recovery is refused.
        assertFalse(hud.startCooldown(1));
        assertFalse(hud.startCooldown(2));   // the shared global cooldown
        // The stored end time lies about 8000 ms ahead; checking for more than 6000 leaves room
        // for a slow run.
        assertTrue((long) ((java.util.Map<?, ?>) Screens.field(hud, "cooldownUntil")).get(1) > System.currentTimeMillis() + 6000);
    }

    @Test
    public void chatTabsFilterAndPrefix() throws Exception {
        // chatVisible and chatPrefix are private, so they are reached by reflection; chatPrefix is
        // static and is invoked with a null target.
        Method visible = TouchControlsView.class.getDeclaredMethod("chatVisible", String.class);
        Method prefix = TouchControlsView.class.getDeclaredMethod("chatPrefix", String.class, String.class);
        visible.setAccessible(true);
        prefix.setAccessible(true);
        String[] types = {"1", "2", "4", "7", "x"};
        // Rows are tabs 0 to 3, columns the types above: tab 0 shows everything, tabs 1 to 3 each
        // show only type 2, 4 or 7, and an unknown type shows only on tab 0.
        boolean[][] shown = {{true, true, true, true, true}, {false, true, false, false, false},
                {false, false, true, false, false}, {false, false, false, true, false}};
        for (int tab = 0; tab < 4; tab++) {
            hud.setChatTab(tab);
            for (int i = 0; i < types.length; i++)
                assertEquals(tab + "/" + types[i], shown[tab][i], visible.invoke(hud, types[i]));
        }
        assertEquals("[Grupo] Ana: ", prefix.invoke(null, "51", "Ana"));
        assertEquals("Ana te susurra: ", prefix.invoke(null, "7", "Ana"));
        // Type 10 takes the name and a space, with no colon.
        assertEquals("Ana ", prefix.invoke(null, "10", "Ana"));
        assertEquals("Ana: ", prefix.invoke(null, "x", "Ana"));
        assertEquals("", prefix.invoke(null, "4", ""));
    }

    @Test
    public void questRowsKeepOnlyQuestsAndObjectives() {
        // The Z| line and the bare Q with no fields are dropped; the O| row keeps its two empty
        // trailing fields, so it has four parts.
        hud.setQuests("Q|1|0|1|Lobos\nO|Pieles||\nZ|nada\nQ");
        List<String[]> rows = Screens.field(hud, "questLines");
        assertEquals(2, rows.size());
        assertEquals(4, rows.get(1).length);
        assertTrue(controls().trackerVisible);
        // A null text clears the quests and hides the tracker.
        hud.setQuests(null);
        assertFalse(controls().trackerVisible);
    }
}
