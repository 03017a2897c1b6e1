/*
 * Starts MythorActivity under Robolectric and checks that its first screen offers either setting
 * up the Data folder or granting file access. The static block starts the shared portal server
 * before the test runs.
 */
package org.brivatix.android;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MythorActivityTest {
    static { PortalServer.shared(); }

    @Test
    public void startShowsTheStartScreen() throws Exception {
        ActivityController<MythorActivity> controller = Robolectric.buildActivity(MythorActivity.class).setup();
        View root = controller.get().findViewById(android.R.id.content);
        // A single 10 ms step of the main looper lets posted work run before the search.
        Screens.until(() -> true);
        assertTrue(Screens.find(root, "Configurar carpeta Data") != null
                || Screens.find(root, "Permitir acceso a los archivos") != null);
        // Takes the activity through the rest of its lifecycle so it is torn down after the check.
        controller.pause().stop().destroy();
    }
}
