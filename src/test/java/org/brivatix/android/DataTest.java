/*
 * Starts MythorActivity under Robolectric with the shared local portal server and checks the
 * startup paths. A first launch downloads and reaches login, while a second launch reuses the
 * data. A stamp that covers an incomplete data set leads to a load error. The permission button
 * asks and hides, and the gear downloads missing files again. The server's manifest counter is
 * used to tell a download from a skipped one.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 to 5: the data download, loading the original interface, file access, settings. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    static { PortalServer.shared(); }

    private static final String LOGIN = "Nombre de la cuenta";

    @Test
    public void firstStartDownloadsAndShowsLoginAndASecondStartSkipsTheDownload() throws Exception {
        PortalServer server = PortalServer.shared();
        int manifests = server.manifests.get();
        ActivityController<MythorActivity> first = Robolectric.buildActivity(MythorActivity.class).setup();
        Screens.until(() -> Screens.find(Screens.root(first.get()), LOGIN) != null);
        // Exactly one manifest fetch on the first start; the second start leaving the count
        // unchanged proves the download was skipped.
        assertEquals(manifests + 1, server.manifests.get());
        assertTrue(new File(DataDownloader.dataDir(first.get()), "Interface/GlueXML/AccountLogin.xml").isFile());
        first.pause().stop().destroy();

        MythorActivity second = Robolectric.buildActivity(MythorActivity.class).setup().get();
        Screens.until(() -> Screens.find(Screens.root(second), LOGIN) != null);
        assertEquals(manifests + 1, server.manifests.get());
    }

    @Test
    public void aBrokenDataSetShowsWhyAndTheRetryButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage permission is granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File data = DataDownloader.dataDir(app);
        data.mkdirs();
        Screens.write(new File(data, "common.MPQ"), "x".getBytes(StandardCharsets.UTF_8));
        // The stamp line is name, tab, size; "x" is 1 byte, so ready() accepts the set and skips
        // the download even though GlueXML is missing. Loading the interface then fails.
        Screens.write(new File(data, ".mythor-ok"), "common.MPQ\t1\n".getBytes(StandardCharsets.UTF_8));

        MythorActivity activity = Robolectric.buildActivity(MythorActivity.class).setup().get();
        Screens.until(() -> Screens.find(Screens.root(activity), "Configurar carpeta Data") != null);
        // The loader's failure message is shown as the screen message.
        assertEquals("GlueXML ausente o demasiado grande", Screens.message(activity));
    }

    @Test
    public void thePermissionButtonAsksAndTheAnswerHidesIt() throws Exception {
        MythorActivity activity = Robolectric.buildActivity(MythorActivity.class).setup().get();
        View button = Screens.find(Screens.root(activity), "Permitir acceso a los archivos");
        button.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by calling the callback directly with a grant.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(Screens.find(Screens.root(activity), "Permitir acceso a los archivos"));
    }

    @Test
    public void settingsChecksTheDataAgainAndReloads() throws Exception {
        PortalServer server = PortalServer.shared();
        MythorActivity activity = Robolectric.buildActivity(MythorActivity.class).setup().get();
        Screens.until(() -> Screens.find(Screens.root(activity), LOGIN) != null);
        int manifests = server.manifests.get();
        File font = new File(DataDownloader.dataDir(activity), "Fonts/FRIZQT__.TTF");
        // Removing one data file makes ready() false on the next check.
        assertTrue(font.delete());

        // The gear calls settings, which runs checkData again and starts a download.
        Screens.glue(activity).getChildAt(0).performClick();   // the gear
        // The login field is disabled while the download and reload run and is enabled again once
        // the interface has loaded.
        assertFalse(Screens.find(Screens.root(activity), LOGIN).isEnabled());
        Screens.until(() -> Screens.find(Screens.root(activity), LOGIN).isEnabled());
        assertEquals(manifests + 1, server.manifests.get());
        assertTrue(font.isFile());
        assertNotNull(Screens.find(Screens.root(activity), LOGIN));
    }
}
