package org.brivatix.android;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start: serves stubs/data from the portal stand-in, launches the app on a landscape
 * phone, and shows the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {
    static { PortalServer.shared(); }

    @Test
    public void start() throws Exception {
        MythorActivity activity = Robolectric.buildActivity(MythorActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Waits for the login screen, or for the start screen to offer the retry.
        Screens.until(() -> Screens.find(root, "Nombre de la cuenta") != null
                || Screens.find(root, "Configurar carpeta Data") != null);
        Screens.screenshot(root, "target/start.png");
        System.out.println("Pantalla (target/start.png):");
        System.out.println("  " + Screens.message(activity));
        for (TextView view : Screens.texts(root))
            System.out.println("  [" + (view.getText().length() > 0 ? view.getText() : view.getHint()) + "]");
    }

    /**
     * A run in the world: logs in, creates a character, enters, follows the tutorial, drags the
     * stick, taps a skill and types a chat line; the test plays the engine for the world's data.
     */
    @Test
    public void world() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MythorActivity activity = Screens.world("Viajero", false);
        TutorialView tutorial = Screens.field(activity, "tutorial");
        for (int step = 0; step < 13; step++) TutorialViewTest.tap(tutorial, "nextButton");
        activity.onMobileState("A|133,134\nX|450|1200\nC|0|Guardia|¡Bienvenido a Velmora!");
        activity.onSpell(133, "Bola de fuego", null, 8000);
        activity.onSpell(134, "Escudo", null, 0);
        activity.onQuests("Q|1|0|0|Lobos del bosque\nO|Pieles de lobo|1|3");
        activity.onOverlay("N|0.6|0.4|0|0|0|ff4040|Lobo gris");
        activity.onGuide(40, 30, "Granja");
        activity.onPotion(3);
        TouchControlsView hud = Screens.field(activity, "touch");
        TouchController controls = Screens.field(hud, "controller");
        Screens.touch(hud, MotionEvent.ACTION_DOWN, hud.getWidth() * 0.2f, hud.getHeight() * 0.6f);
        Screens.touch(hud, MotionEvent.ACTION_MOVE, hud.getWidth() * 0.2f, hud.getHeight() * 0.4f);
        Screens.touch(hud, MotionEvent.ACTION_UP, hud.getWidth() * 0.2f, hud.getHeight() * 0.4f);
        Screens.touch(hud, MotionEvent.ACTION_DOWN, controls.skillX[0], controls.skillY[0]);
        Screens.touch(hud, MotionEvent.ACTION_UP, controls.skillX[0], controls.skillY[0]);
        float[] chat = hud.spot("chat");
        Screens.touch(hud, MotionEvent.ACTION_DOWN, chat[0], chat[1]);
        UiKeyboard keyboard = Screens.field(activity, "keyboard");
        keyboard.onCreateInputConnection(new EditorInfo()).commitText("¡Hola a todos!", 1);
        keyboard.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
        Screens.until(() -> true);
        Screens.screenshot(activity.getWindow().getDecorView(), "target/world.png");
        System.out.println("Mundo (target/world.png); entradas del motor:");
        for (String input : activity.engine.inputs) System.out.println("  " + input);
    }
}
