/*
 * Exports followed publications to the storage services and imports them back through the menu,
 * with each service's folder placed under a temporary root named by the "cloudstorage.dir"
 * property. Two of the services work only when the license item is owned. The first test checks a
 * missing remote file, the second checks the gate and then a round trip. The helpers come from
 * FollowedFileTest, and reset clears ownership and the property around every test.
 */
package moe.obnezo.mangamemo.ui;

import static moe.obnezo.mangamemo.ui.FollowedFileTest.click;
import static moe.obnezo.mangamemo.ui.FollowedFileTest.followTwo;
import static moe.obnezo.mangamemo.ui.FollowedFileTest.shownFollowed;
import static moe.obnezo.mangamemo.ui.FollowedFileTest.startBothTabs;
import static moe.obnezo.mangamemo.ui.FollowedFileTest.unfollowAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.util.IabHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import moe.obnezo.mangamemo.R;

/** Export to and import from the storage services (stand-in folders), and the full-version gate. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * The license item whose ownership opens the gated services; the tests set it directly to
     * owned or not owned.
     */
    private static final String SKU = "moe.obnezo.mangamemo.license";

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    @Before
    @After
    public void reset() {
        RatePromptTest.resetRateManager();
        // Ownership is cleared on both sides of each test, so a test that buys the license cannot
        // open the gate for the next one.
        IabHelper.setItemOwnedForTest(SKU, false);
        System.clearProperty("cloudstorage.dir");
    }

    private File remote(String service) {
        // Each service writes exported.json into its own subfolder of the temporary root, so the
        // services cannot overwrite each other's export.
        return new File(cloud.getRoot(), service + "/exported.json");
    }

    private int entries(String service) throws Exception {
        // Counts the entries of the exported JSON array; it fails if the service has not written
        // the file.
        return new JSONArray(new String(Files.readAllBytes(remote(service).toPath()), StandardCharsets.UTF_8)).length();
    }

    @Test
    public void dropboxExportAndImportThroughMenu() throws Exception {
        System.setProperty("cloudstorage.dir", cloud.getRoot().getPath());
        followTwo();
        click(startBothTabs(), R.id.main_menu_action_dropbox_export_followed);
        assertEquals(2, entries("dropbox"));

        unfollowAll();
        MainActivity activity = startBothTabs();
        // After unfollowAll, a new activity shows nothing followed, so any count after an import
        // comes from the import.
        assertEquals("0/0", shownFollowed(activity));
        // No remote file: nothing changes.
        File away = new File(cloud.getRoot(), "away.json");
        // Moving the export out of the way simulates a service with no file. The import must leave
        // the lists as they are, and the file is then moved back.
        assertTrue(remote("dropbox").renameTo(away));
        click(activity, R.id.main_menu_action_dropbox_import_followed);
        assertEquals("0/0", shownFollowed(activity));
        assertTrue(away.renameTo(remote("dropbox")));
        click(activity, R.id.main_menu_action_dropbox_import_followed);
        // "2/1" means both publications are marked in the current month and one is in the waiting
        // group.
        assertEquals("2/1", shownFollowed(activity));
    }

    @Test
    public void googleDriveAndOneDriveNeedFullVersion() throws Exception {
        System.setProperty("cloudstorage.dir", cloud.getRoot().getPath());
        followTwo();
        MainActivity activity = startBothTabs();
        for (int item : new int[]{R.id.main_menu_action_google_drive_export_followed, R.id.main_menu_action_one_drive_export_followed}) {
            // Toasts are cleared before each click, so the message checked is the one that click
            // produced.
            ShadowToast.reset();
            click(activity, item);
            assertEquals(activity.getString(R.string.full_version_app_functionality), ShadowToast.getTextOfLatestToast());
        }
        // The gated menu items must not write anything while the license is not owned.
        assertFalse(remote("googledrive").exists() || remote("onedrive").exists());

        IabHelper.setItemOwnedForTest(SKU, true);
        // A new activity is started after the license is granted, and the exports succeed only
        // from that point.
        activity = startBothTabs();
        click(activity, R.id.main_menu_action_google_drive_export_followed);
        click(activity, R.id.main_menu_action_one_drive_export_followed);
        assertEquals(2, entries("googledrive"));
        assertEquals(2, entries("onedrive"));
        unfollowAll();
        activity = startBothTabs();
        assertEquals("0/0", shownFollowed(activity));
        click(activity, R.id.main_menu_action_one_drive_import_followed);
        assertEquals("2/1", shownFollowed(activity));
    }
}
