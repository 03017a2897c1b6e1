package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 11 to 15: touch controls, the HUD, the chat keyboard, audio and the tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class WorldTest {
    static { PortalServer.shared(); }

    /**
     * Runs before every test, because each one enters the world and entering starts the data
     * music; MediaInfo(500, 0) gives every source a 500 ms duration and no preparation delay.
     */
    @Before
    public void mediaInfo() {
        // The host's part: Robolectric's MediaPlayer prepares only sources it has media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Both helpers read private fields by name, so renaming touch or controller breaks them.
     */
    private static TouchControlsView hud(MythorActivity activity) { return Screens.field(activity, "touch"); }

    private static TouchController controls(MythorActivity activity) { return Screens.field(hud(activity), "controller"); }

    @Test
    public void theStickDragReachesTheEngineAsMovement() throws Exception {
        MythorActivity activity = Screens.world("Elsa", true);
        TouchControlsView hud = hud(activity);
        // Entering records login and then the realm choice first; each engine line is the input
        // name and its values joined by spaces.
        assertEquals(List.of("login Elsa", "realm 0"), activity.engine.inputs.subList(0, 2));
        // 0.2 of the width lies in the left half, where a finger becomes the stick.
        float x = hud.getWidth() * 0.2f, y = hud.getHeight() * 0.6f;
        Screens.touch(hud, MotionEvent.ACTION_DOWN, x, y);
        Screens.touch(hud, MotionEvent.ACTION_MOVE, x, y - 200);
        // 200 px up is past full deflection; the engine prints floats in Java's default form, so
        // 1.0 rather than three decimals.
        assertTrue(activity.engine.inputs.contains("movement 0.0 1.0"));
        Screens.touch(hud, MotionEvent.ACTION_UP, x, y - 200);
        // Lifting the finger stops movement, and that is the last input.
        assertEquals("movement 0.0 0.0", activity.engine.inputs.get(activity.engine.inputs.size() - 1));
    }

    @Test
    public void skillsCastOnceInsideTheCooldownAndThePageTurns() throws Exception {
        MythorActivity activity = Screens.world("Fede", true);
        activity.onMobileState("A|11,12,13,14,15,16,17");
        TouchController controls = controls(activity);
        TouchControlsView hud = hud(activity);
        Screens.touch(hud, MotionEvent.ACTION_DOWN, controls.skillX[0], controls.skillY[0]);
        Screens.touch(hud, MotionEvent.ACTION_UP, controls.skillX[0], controls.skillY[0]);
        Screens.touch(hud, MotionEvent.ACTION_DOWN, controls.skillX[0], controls.skillY[0]);
        // The second press comes inside the cooldown the first cast started, so cast 11 is
        // recorded once.
        assertEquals(1, activity.engine.inputs.stream().filter("cast 11"::equals).count());
        // Seven spells make two pages; the second holds only spell 17.
        Screens.touch(hud, MotionEvent.ACTION_DOWN, controls.pageX, controls.pageY);
        assertEquals(17, hud.skillSpell(0));
        assertEquals(1, controls.skillCount);
    }

    @Test
    public void theChatBoxOpensTheKeyboardAndTypedLinesComeBack() throws Exception {
        MythorActivity activity = Screens.world("Gala", true);
        TouchControlsView hud = hud(activity);
        float[] chat = hud.spot("chat");
        // Touching the chat box focuses the keyboard view and shows the soft input.
        Screens.touch(hud, MotionEvent.ACTION_DOWN, chat[0], chat[1]);
        UiKeyboard keyboard = Screens.field(activity, "keyboard");
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(manager).isSoftInputVisible());
        assertTrue(keyboard.hasFocus());
        var input = keyboard.onCreateInputConnection(new EditorInfo());
        input.commitText("holaa", 1);
        // The delete reaches the engine as key 1 and drops the last a from its chat line; the
        // newline is key 0, which posts the line back through onChat.
        input.deleteSurroundingText(1, 0);
        input.commitText("\n", 1);
        Screens.until(() -> true);
        List<String[]> lines = Screens.field(hud, "chat");
        // The entry holds type, sender and text; the sender is the player name the run created.
        assertEquals(List.of("1", "Galao", "hola"), List.of(lines.get(lines.size() - 1)));
        // Sending the line hides the soft input again.
        assertFalse(shadowOf(manager).isSoftInputVisible());
    }

    @Test
    public void engineCallbacksFillTheHud() throws Exception {
        MythorActivity activity = Screens.world("Hugo", true);
        TouchControlsView hud = hud(activity);
        assertEquals("Hugoo", Screens.field(hud, "playerName"));
        Screens.until(() -> Screens.field(hud, "nameFont") != null);   // FRIZQT__.TTF through the engine
        // W| sets the position, X| the experience and the amount for the next level, B| the raw
        // bar.
        activity.onMobileState("W|10|20|0\nX|450|1200\nB|5,6");
        activity.onOverlay("N|0.5|0.5|0|0|0|ff0000|Lobo");
        activity.onQuests("Q|1|0|0|Lobos\nO|Pieles|1|3");
        activity.onGuide(50, 20, "Granja");
        activity.onPotion(3);
        assertEquals(10f, hud.playerX, 0);
        assertEquals(1200L, (long) Screens.field(hud, "xpNext"));
        assertEquals(6, hud.rawBar[1]);
        assertEquals("N|0.5|0.5|0|0|0|ff0000|Lobo", Screens.field(hud, "overlay"));
        assertTrue(controls(activity).trackerVisible);
        assertEquals("Granja", hud.guideName);
        assertEquals(3, hud.potionCount);
        // Switching to the original UI turns the mobile HUD off.
        activity.onOriginalUi(true);
        assertFalse(controls(activity).mobileHud);

        // A spell on the bar is asked of the engine; its icon comes from the game data.
        activity.onMobileState("A|133");
        assertTrue(activity.engine.inputs.contains("spell 133"));
        // The icon is written as a loose file; the engine finds it from the backslash path in any
        // letter case, with the .blp extension added on lookup.
        File icon = new File(DataDownloader.dataDir(activity), "Interface/Icons/Spell_Test.blp");
        Screens.write(icon, GlueBlpTest.blp(3, 8, 0, 2, 2, new byte[16]));
        activity.onSpell(133, "Bola de fuego", "Interface\\Icons\\Spell_Test", 8000);
        // A width of 2 shows the icon was decoded from that file.
        assertEquals(2, hud.icon(133).getWidth());
        assertEquals("Bola de fuego", hud.spellName(133));

        // Leaving the world shows the glue screens again.
        activity.onWorld(false);
        assertEquals(android.view.View.VISIBLE, Screens.glue(activity).getVisibility());
    }

    @Test
    public void enteringPlaysTheDataSoundAndItPausesWithTheActivity() throws Exception {
        MythorActivity activity = Screens.world("Iris", true);
        GameAudio audio = Screens.field(activity, "audio");
        // Music starts only after entering, so the test waits for the player to exist.
        Screens.until(() -> Screens.field(audio, "music") != null);
        MediaPlayer music = Screens.field(audio, "music");
        ShadowMediaPlayer player = Shadow.extract(music);
        // The source must be the first file in the app's sound folder.
        assertTrue(player.getDataSource().equals(DataSource.toDataSource(
                new File(activity.getFilesDir(), "sound").listFiles()[0].getAbsolutePath())));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The activity's pause and resume pause and restart the music.
        activity.onPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        activity.onResume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void theTutorialShowsOnTheFirstEntryOnly() throws Exception {
        MythorActivity activity = Screens.world("Juan", false);
        TutorialView tutorial = Screens.field(activity, "tutorial");
        assertNotNull(tutorial);
        // Thirteen Next taps walk all steps and finish the tutorial, which detaches it and clears
        // the activity's field.
        for (int step = 0; step < 13; step++) TutorialViewTest.tap(tutorial, "nextButton");
        assertNull(tutorial.getParent());
        assertNull(Screens.field(activity, "tutorial"));
        // Leaving and re-entering the world does not bring it back.
        activity.onWorld(false);
        activity.onWorld(true);
        assertNull(Screens.field(activity, "tutorial"));
    }
}
