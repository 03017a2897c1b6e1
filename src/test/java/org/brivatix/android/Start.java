package org.brivatix.android;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The README's start: launches the app on a landscape phone and shows its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        MythorActivity activity = Robolectric.buildActivity(MythorActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Screens.until(() -> true);
        Screens.screenshot(root, "target/start.png");
        System.out.println("Pantalla (target/start.png):");
        for (TextView view : Screens.texts(root)) System.out.println("  [" + view.getText() + "]");
    }
}
