/*
 * Keeps the two image folders under the app's private files folder and moves the followed list to
 * and from a JSON file. Export and import each begin with openPicker, which either requests the
 * storage permission or starts the JSON file picker. The host activity handles both callbacks and
 * then calls exportFollowedTo or importFollowedFrom with the chosen place.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.JsonReader;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.ui.JsonFilePickerActivity;

/**
 * Folders of the downloaded images, and export/import of the followed publications as a JSON
 * array of FollowedPublication.toJson objects.
 */
public class CoverStorage {

    public static String getThumbnailDirectory() {
        // The path is built on each call; the folder itself is not created here.
        return new File(MangaMemoApplication.getInstance().getFilesDir(), "thumbnails").getPath();
    }

    public static String getCoverDirectory() {
        return new File(MangaMemoApplication.getInstance().getFilesDir(), "covers").getPath();
    }

    /**
     * Asks for the storage permission (MainActivity comes back here once it is granted), then lets
     * the user choose the folder; MainActivity writes the file on result 280656.
     */
    public static void exportFollowed(Activity activity) {
        openPicker(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 165232, 1, 280656);
    }

    /**
     * As exportFollowed, for the file to import (result 280657).
     */
    public static void importFollowed(Activity activity) {
        openPicker(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 165233, 0, 280657);
    }

    /**
     * mode is the picker's EXTRA_MODE, 1 for choosing the export folder and 0 for choosing the
     * file to import. Each flow has its own permission request code and result code, so the
     * callbacks can tell the flows apart.
     */
    private static void openPicker(Activity activity, String permission, int permissionRequestCode, int mode, int requestCode) {
        if (PermissionHelper.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, permissionRequestCode);
        } else {
            activity.startActivityForResult(new Intent(activity, JsonFilePickerActivity.class)
                    .putExtra(BaseFilePickerActivity.EXTRA_MODE, mode), requestCode);
        }
    }

    /**
     * Returns the path of the written file, or null when it could not be written.
     */
    public static String exportFollowedTo(Context context, String folder) {
        PublicationDatabase database = PublicationDatabase.openReadable(context);
        List<FollowedPublication> followedList = database.getFollowedList();
        // The list is read and the database closed before the file is opened, so a failed write
        // does not leave the database open.
        database.close();
        // The name is fixed, so exporting to the same folder again overwrites the earlier file.
        File file = new File(folder, "followed_publications.json");
        try {
            JSONArray array = new JSONArray();
            for (FollowedPublication followedPublication : followedList) {
                array.put(followedPublication.toJson());
            }
            // UTF-8 is named here, matching the reader in importFollowedFrom.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(array.toString());
            } finally {
                // Closing in finally releases the file even when write fails; the exception still
                // reaches the catch below, and the method returns null.
                writer.close();
            }
            return file.getPath();
        } catch (IOException | JSONException e) {
            Log.e("MangaMemo", "Esportazione in " + file + " fallita", e);
            return null;
        }
    }

    /**
     * Saves every entry of the file that FollowedPublication accepts, then reloads both tabs. A
     * file that cannot be read imports nothing.
     */
    public static void importFollowedFrom(Activity activity, String path) {
        List<FollowedPublication> followedList = new ArrayList<>();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    try {
                        followedList.add(new FollowedPublication(reader));
                    } catch (IllegalArgumentException e) {
                        // Rejected entry (already logged): the reader is past it, go on.
                    }
                }
                reader.endArray();
            } finally {
                reader.close();
            }
        } catch (IOException | IllegalStateException e) {
            // JsonReader reports a wrong token type as IllegalStateException and bad syntax as an
            // IOException. Either one ends the whole import before saving, so entries already
            // parsed are dropped.
            Log.e("MangaMemo", "Importazione da " + path + " fallita", e);
            return;
        }
        PublicationDatabase database = PublicationDatabase.openWritable(activity);
        database.saveFollowedPublications(followedList);
        database.close();

        // Tabs are found by tag and reloaded only when attached; the casts need those tags to hold
        // exactly these fragment types.
        Fragment checklist = activity.getFragmentManager().findFragmentByTag("checklistTab");
        if (checklist != null)
            ((ChecklistFragment) checklist).reloadPublications();
        Fragment followed = activity.getFragmentManager().findFragmentByTag("followedTab");
        if (followed != null)
            ((FollowedPublicationsFragment) followed).reloadFollowedPublications();
    }

}
