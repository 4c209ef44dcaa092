/*
 * A thin wrapper over CloudStorage: each public method picks a service constant and delegates to
 * export or importFrom. Export uploads a local file that is already written, under the given
 * remote name. Import downloads "exported.json" into the cache folder and hands it to
 * CoverStorage.importFollowedFrom. Failures are only logged, so callers get no result either way.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import cloudstorage.CloudStorage;
import moe.obnezo.mangamemo.MangaMemoApplication;

/**
 * Uploads an exported file of followed publications to the remote storage services, and imports
 * the one found there ("exported.json") as the file import does.
 */
public class CloudSync {

    public void exportToDropbox(String localPath, String remoteName, boolean overwrite) {
        export(CloudStorage.DROPBOX, localPath, remoteName, overwrite);
    }

    public void exportToGoogleDrive(String localPath, String remoteName, boolean overwrite) {
        export(CloudStorage.GOOGLE_DRIVE, localPath, remoteName, overwrite);
    }

    public void exportToOneDrive(String localPath, String remoteName, boolean overwrite) {
        export(CloudStorage.ONE_DRIVE, localPath, remoteName, overwrite);
    }

    public void importFromDropbox(Activity activity) {
        importFrom(CloudStorage.DROPBOX, activity);
    }

    public void importFromGoogleDrive(Activity activity) {
        importFrom(CloudStorage.GOOGLE_DRIVE, activity);
    }

    public void importFromOneDrive(Activity activity) {
        importFrom(CloudStorage.ONE_DRIVE, activity);
    }

    private void export(String service, String localPath, String remoteName, boolean overwrite) {
        // localPath is null when the export file could not be written.
        if (localPath == null) {
            Log.w("MangaMemo", "Nessun file da esportare su " + service);
            return;
        }
        try {
            new CloudStorage(MangaMemoApplication.getInstance(), service).upload(new File(localPath), remoteName, overwrite);
        } catch (IOException e) {
            Log.e("MangaMemo", "Esportazione su " + service + " fallita", e);
        }
    }

    private void importFrom(String service, Activity activity) {
        // Every import uses the same cache path, whatever the service.
        final File local = new File(activity.getCacheDir(), "exported.json");
        try {
            new CloudStorage(activity, service).download("exported.json", local);
        } catch (IOException e) {
            Log.e("MangaMemo", "Importazione da " + service + " fallita", e);
            // A failed download stops here, so the import step never runs for that attempt.
            return;
        }
        // Parsing, saving and reloading the tabs all happen inside importFollowedFrom, on the
        // calling thread.
        CoverStorage.importFollowedFrom(activity, local.getPath());
    }

}
