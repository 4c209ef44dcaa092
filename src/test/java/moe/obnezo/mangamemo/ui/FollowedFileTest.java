/*
 * Exports followed publications to a JSON file and imports them back through the JSON file picker.
 * It also checks the picker's new-folder dialog, which entries each mode lets the user check, and
 * how a content Uri is turned into a file. The static helpers (followTwo, unfollowAll,
 * startBothTabs, click, shownFollowed) set up the data and drive MainActivity, and CloudSyncTest
 * uses them as well. Both tabs are built before counting, because shownFollowed reads a list from
 * each tab.
 */
package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import unnamed.CoverStorage;
import unnamed.PathUtils;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.PublicationStatus.FollowStatus;

/** Export of the followed publications to a file and import from one, through the JSON file picker. */
@RunWith(RobolectricTestRunner.class)
public class FollowedFileTest {

    @Before
    @After
    public void reset() {
        RatePromptTest.resetRateManager();
    }

    /**
     * Runs the work queued on the main looper, so menu actions and picker actions finish before
     * anything is checked.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two followed publications this month: one waiting, one series. */
    static void followTwo() throws Exception {
        // Both publications fall in the current month, on days 5 and 6. Publication 1 is followed
        // as waiting and publication 2 as a series.
        List<Publication> p = TestData.savePublications(RuntimeEnvironment.getApplication(),
                TestData.publicationJson(1, 10, "Alpha", "Pub", 0, 5), TestData.publicationJson(2, 20, "Beta", "Pub", 0, 6));
        TestData.follow(RuntimeEnvironment.getApplication(), p.get(0), FollowStatus.WAITING);
        TestData.follow(RuntimeEnvironment.getApplication(), p.get(1), FollowStatus.SERIES);
    }

    static int unfollowAll() {
        PublicationDatabase db = PublicationDatabase.openWritable(RuntimeEnvironment.getApplication());
        // The count is taken before the delete, so callers can check how many entries were
        // removed.
        int count = db.getFollowedList().size();
        db.deleteFollowedPublications(db.getFollowedList());
        db.close();
        return count;
    }

    /** MainActivity with both tabs created (the followed one selected). */
    static MainActivity startBothTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting tab 1 creates the followed tab's views, which shownFollowed needs next to the
        // checklist.
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        return activity;
    }

    static void click(Activity activity, int itemId) {
        // The item is handled even though onOptionsItemSelected returns false.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Followed rows in the checklist's current month, and rows of the followed tab's first group (waiting). */
    static String shownFollowed(MainActivity activity) {
        ListView checklist = (ListView) activity.findViewById(R.id.checklistCurrentMonth);
        int marked = 0;
        // A checklist row counts as followed when its publication has a format set.
        for (int i = 0; i < checklist.getAdapter().getCount(); i++)
            if (((Publication) checklist.getAdapter().getItem(i)).getFormat() != null)
                marked++;
        ListView followed = (ListView) activity.findViewById(R.id.followedPublicationsListView);
        // For example, two followed rows this month and one waiting entry give "2/1".
        return marked + "/" + followed.getAdapter().getCount();
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private static Activity startPicker(Intent intent) {
        // The picker is built with the intent the activity sent, so START_PATH and MODE are read
        // from it.
        Activity picker = Robolectric.buildActivity(JsonFilePickerActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    private static void clickItem(Activity picker, String name) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                // The click uses a view freshly built by the adapter, because list items may not
                // be laid out. If no entry matches, the test fails with the missing name.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(name + " not listed");
    }

    /** Presses OK and returns what the picker gives back. */
    private static Intent ok(Activity picker) {
        picker.findViewById(R.id.nnf_button_ok).performClick();
        // Fails unless the picker finished with RESULT_OK, which is the case only when a checkable
        // entry was selected.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void exportAsksPermissionThenWritesIntoNewFolder() throws Exception {
        followTwo();
        MainActivity activity = startBothTabs();
        click(activity, R.id.main_menu_action_export_followed);
        // The first export asks for the write permission. Denying it shows a toast and opens no
        // picker.
        assertEquals(165232, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(165232, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.external_memory_permission_deny), ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same menu item opens the picker at once.
        click(activity, R.id.main_menu_action_export_followed);
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(JsonFilePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        Activity picker = startPicker(pickerIntent);

        picker.findViewById(R.id.nnf_button_new_folder).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) picker.getFragmentManager().findFragmentByTag("newFolder")).getDialog();
        EditText name = (EditText) dialog.findViewById(R.id.edit_text);
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The OK button is enabled only for "x"; an empty name, "..", and a name containing a
        // slash keep it disabled.
        for (String invalid : new String[]{"x", "", "..", "a/b"}) {
            name.setText(invalid);
            assertEquals(invalid, invalid.equals("x"), okButton.isEnabled());
        }
        name.setText("memo");
        okButton.performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The folder is created under external storage, where the picker opened.
        File memo = new File(Environment.getExternalStorageDirectory(), "memo");
        assertTrue(memo.isDirectory());

        // The new folder comes back checked.
        Intent result = ok(picker);
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        File written = new File(memo, "followed_publications.json");
        assertEquals(activity.getString(R.string.followed_publication_exported_ok, written.getPath()), ShadowToast.getTextOfLatestToast());
        // The export keeps the order of the followed list, so Alpha comes first.
        JSONArray array = new JSONArray(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, array.length());
        assertEquals("Alpha", array.getJSONObject(0).getString("title"));
    }

    @Test
    public void importChosenFileSkipsInvalidEntryAndUnknownKeysAndRefreshesBothTabs() throws Exception {
        followTwo();
        // The file sits in a folder whose name needs encoding in the Uri.
        File folder = new File(Environment.getExternalStorageDirectory(), "back up #1");
        folder.mkdirs();
        File file = new File(CoverStorage.exportFollowedTo(RuntimeEnvironment.getApplication(), folder.getPath()));
        JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A copy of the first entry with id 3 and an empty title is an invalid entry that the
        // import must skip.
        array.put(new JSONObject(array.getJSONObject(0).toString()).put("idPublication", 3).put("title", ""));
        // The series entry is marked and carries a key that this version does not know.
        array.getJSONObject(1).put("markedToDelete", true).put("addedLater", new JSONObject().put("a", 1));
        Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        // A non-JSON file sits next to the export, so the picker must refuse it.
        new File(folder, "notes.txt").createNewFile();
        assertEquals(2, unfollowAll());

        MainActivity activity = startBothTabs();
        assertEquals("0/0", shownFollowed(activity));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity, R.id.main_menu_action_import_followed);
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        Activity picker = startPicker(pickerIntent);
        clickItem(picker, folder.getName());
        clickItem(picker, "notes.txt");
        // With the non-JSON file selected, OK leaves the picker open.
        picker.findViewById(R.id.nnf_button_ok).performClick();
        assertFalse(picker.isFinishing());
        clickItem(picker, file.getName());
        Intent result = ok(picker);
        // The returned Uri must resolve to the same canonical file that was exported.
        assertEquals(file.getCanonicalFile(), PathUtils.fileFromUri(result.getData()));

        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        // "2/1" after the import means the invalid entry was skipped and both tabs were refreshed.
        assertEquals("2/1", shownFollowed(activity));
        PublicationDatabase db = PublicationDatabase.openReadable(RuntimeEnvironment.getApplication());
        // The second followed entry keeps its markedToDelete flag, and the unknown key does not
        // stop it from loading.
        assertTrue(db.getFollowedList().get(1).isMarkedToDelete());
        db.close();
    }

    @Test
    public void checkableRulePerModeAndUriPaths() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File folder = new File(dir, "sub");
        folder.mkdir();
        // A folder, a lower-case and an upper-case JSON file, and a text file cover every rule the
        // filter applies.
        File[] files = {folder, new File(dir, "a.json"), new File(dir, "B.JSON"), new File(dir, "c.txt")};
        for (File f : files)
            f.createNewFile();
        // Mode 0 allows JSON files in either case, mode 1 allows only the folder, and mode 2
        // allows both. The text file is never checkable.
        String[] expected = {"0110", "1000", "1110"};
        for (int mode = 0; mode < 3; mode++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), JsonFilePickerActivity.class)
                    .putExtra("START_PATH", dir.getPath()).putExtra("MODE", mode);
            JsonFilePickerActivity.JsonFileFilter fragment = (JsonFilePickerActivity.JsonFileFilter)
                    startPicker(intent).getFragmentManager().findFragmentByTag("filePicker");
            StringBuilder checkable = new StringBuilder();
            for (File f : files)
                checkable.append(fragment.isCheckable(f) ? '1' : '0');
            assertEquals("mode " + mode, expected[mode], checkable.toString());
        }

        assertEquals(new File("/b/c d"), PathUtils.fileFromUri(Uri.parse("content://x/root/a/../b/c%20d")));
        try {
            // A Uri whose path does not start with the "root" segment is rejected with a message.
            PathUtils.fileFromUri(Uri.parse("content://x/home/b"));
            fail();
        } catch (IllegalArgumentException expectedError) {
            assertNotNull(expectedError.getMessage());
        }
    }
}
