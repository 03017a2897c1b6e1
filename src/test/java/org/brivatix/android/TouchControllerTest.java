/*
 * Checks TouchController's gesture rules by feeding it raw down, move, up and cancel calls and
 * comparing what it reports to its Sink. The Sink is a dynamic proxy that writes each call as one
 * text line into sent, so every assertion compares strings, while the onUi flag supplies the
 * answer to the one boolean query. Each test gets a fresh instance, laid out as a 1920 × 1080
 * screen at density 2 before it starts.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The touch rules on a 1920 × 1080 screen at density 2 (radius 92 px, 8 dp = 16 px). */
public class TouchControllerTest {
    private final List<String> sent = new ArrayList<>();
    private boolean onUi;
    /**
     * Every Sink method goes through this one handler, so Sink methods are recorded without
     * changes here; a call with no arguments yields just its name.
     */
    private final TouchController touch = new TouchController((TouchController.Sink) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{TouchController.Sink.class}, (proxy, method, args) -> {
                if (method.getReturnType() == boolean.class) return onUi;   // pointerOnUi asks
                StringBuilder line = new StringBuilder(method.getName());
                if (args != null) for (Object arg : args)
                    line.append(' ').append(arg instanceof Float ? String.format(java.util.Locale.ROOT, "%.3f", arg) : arg);
                sent.add(line.toString());
                return null;
            }));

    {
        // layout may already report to the Sink, so sent is cleared to leave only what each test
        // triggers.
        touch.layout(1920, 1080, 2);
        sent.clear();
    }

    /**
     * Throws if nothing was sent yet, which turns a missing call into a test failure.
     */
    private String last() { return sent.get(sent.size() - 1); }

    @Test
    public void stickDeadZoneStrengthAndDraggedAnchor() {
        touch.down(0, 400, 700);
        assertEquals("pointerDown 400 700", last());
        // 46 px is half the 92 px radius; after the 0.12 dead zone the strength is rescaled, (0.5
        // − 0.12) / 0.88 = 0.432. Moving the committed stick also retracts the earlier pointerDown
        // with pointerCancel.
        touch.move(0, 446, 700);   // 0.5 radii: (0.5 - 0.12) / 0.88
        assertTrue(sent.contains("pointerCancel"));
        assertEquals("movement 0.432 -0.000", last());
        // 5 px is 0.054 radii, inside the dead zone, so movement drops to zero.
        touch.move(0, 405, 700);
        assertEquals("movement 0.000 0.000", last());
        touch.move(0, 400, 516);   // 2 radii up: the anchor follows to 1.3 radii
        assertEquals("movement 0.000 1.000", last());
        // The finger is 184 px (2 radii) above the start, and the anchor is dragged so the finger
        // stays 1.3 radii away: 516 + 1.3 × 92 = 635.6, which equals 700 − 184 × 0.35.
        assertEquals(700 - 184 * 0.35f, touch.stickY, 0.01f);
        touch.up(0, 400, 516);
        assertEquals("movement 0.000 0.000", last());
        assertFalse(touch.stickActive());
    }

    @Test
    public void leftHalfFingersBecomeTheStick() {
        touch.down(0, 1500, 500);   // camera finger
        touch.down(1, 300, 800);    // a left-half finger with a camera finger down
        assertTrue(touch.stickActive());
        assertEquals(300, touch.stickX, 0);
        touch.cancel();
        sent.clear();
        touch.down(0, 300, 800);    // a pending left-half pointer...
        touch.down(1, 1500, 200);   // ...is committed to the stick by the next finger
        assertTrue(touch.stickActive());
        // The pending finger's pointerDown comes first, then its pointerCancel once the second
        // finger commits it to the stick.
        assertEquals("pointerCancel", sent.get(1));
    }

    @Test
    public void pinchZoomsByFactorAndRebasesWhenClose() {
        touch.down(0, 1000, 500);
        touch.down(1, 1200, 500);
        // Spacing grows from 200 to 300 px, so the factor is 300 / 200 = 1.5 and 300 becomes the
        // new base.
        touch.move(1, 1300, 500);
        assertEquals("zoom 1.500", last());
        touch.move(1, 1302, 500);   // under 1 %: nothing, and the base stays
        touch.move(1, 1304, 500);
        // 304 / 300 = 1.013: the 2 px step alone was under 1 %, but measured from the kept base
        // the two steps add up.
        assertEquals("zoom 1.013", last());
        touch.move(1, 1010, 500);   // 10 px apart: only rebases
        // Coming from a close base, the move to 100 px only rebases too, so the next move reports
        // 200 / 100 = 2.000.
        touch.move(1, 1100, 500);
        assertEquals("zoom 1.013", last());
        touch.move(1, 1200, 500);
        assertEquals("zoom 2.000", last());
        // The camera finger lifts: the pinch finger becomes the camera pointer.
        touch.up(0, 1000, 500);
        assertEquals("pointerUp 1000 500", last());
        touch.up(1, 1200, 500);   // a pinch is a drag: it ends the camera, no tap
        assertEquals("camera false 0.000 0.000", last());
    }

    @Test
    public void tapsDragsAndUiWheelSteps() {
        touch.down(0, 1500, 500);
        // 5 px of travel stays under the 16 px slop, so the lift is a tap at the lift point.
        touch.up(0, 1505, 500);
        assertEquals("tap 1505 500", last());
        touch.down(0, 1500, 500);
        touch.move(0, 1520, 500);
        // 20 px of travel at density 2 is reported as 10.000.
        assertEquals("camera true 10.000 0.000", last());
        touch.up(0, 1520, 500);
        assertEquals("camera false 0.000 0.000", last());
        // Once the finger has dragged, lifting it sends no tap.
        assertFalse(sent.contains("tap 1520 500"));

        onUi = true;
        sent.clear();
        touch.down(0, 1500, 500);
        touch.move(0, 1500, 590);   // 90 px: two 44 px steps
        // Over the UI the drag is forwarded as pointer moves plus wheel steps, never as camera.
        assertEquals(List.of("pointerDown 1500 500", "pointerMove 1500 590", "wheel 1500 590 1", "wheel 1500 590 1"), sent);
        touch.move(0, 1500, 540);
        // Moving back 50 px gives one step in the other direction.
        assertEquals("wheel 1500 540 -1", last());
        touch.up(0, 1500, 540);
        assertEquals("pointerUp 1500 540", last());
    }

    @Test
    public void buttonsInPriorityOrderAndCancel() {
        touch.down(0, touch.jumpX, touch.jumpY);
        touch.down(1, touch.jumpX, touch.jumpY);   // a second finger on jump is not captured
        // The second finger on jump sends nothing.
        assertEquals(List.of("jump true"), sent);
        touch.down(2, touch.attackX, touch.attackY);
        touch.down(3, touch.targetX, touch.targetY);
        touch.down(4, touch.autoX, touch.autoY);
        touch.down(5, touch.runX, touch.runY);      // auto-run while auto-combat is on
        touch.down(6, touch.eyeX, touch.eyeY);
        // Each button reports in the order it was pressed; auto-run shows up as full forward
        // movement.
        assertEquals(List.of("jump true", "target true", "target false", "autoCombat true",
                "movement 0.000 1.000", "freeLook true"), sent);
        touch.mobileHud = true;
        touch.skillCount = 2;
        // Skills count only with mobileHud on and within skillCount; slot 1 reports skill 1.
        touch.down(7, touch.skillX[1], touch.skillY[1]);
        assertEquals("skill 1", last());
        touch.mobileHud = false;
        touch.down(8, touch.skillX[1], touch.skillY[1]);   // skills belong to the mobile HUD
        assertFalse(last().startsWith("skill"));
        sent.clear();
        // cancel releases everything held, reported as the last four lines, and clears the three
        // flags.
        touch.cancel();
        assertEquals(List.of("autoCombat false", "movement 0.000 0.000", "camera false 0.000 0.000", "jump false"),
                sent.subList(sent.size() - 4, sent.size()));
        assertFalse(touch.jumping || touch.autoRun || touch.autoCombat);
    }
}
