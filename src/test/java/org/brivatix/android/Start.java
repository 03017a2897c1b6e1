package org.brivatix.android;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
}
