// Stand-in for the three remote storage services that the followed publications are exported to
// (Dropbox, Google Drive, OneDrive). The real services are remote storage behind sign-in; here each
// service keeps its files in its own folder on this machine, <root>/<service>, where <root> is the
// system property "cloudstorage.dir" or, by default, the "cloud" folder in the app's files dir.
// There is no sign-in.
package cloudstorage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloudStorage {

    public static final String DROPBOX = "dropbox";
    public static final String GOOGLE_DRIVE = "googledrive";
    public static final String ONE_DRIVE = "onedrive";

    private final File folder;

    public CloudStorage(Context context, String service) {
        folder = new File(System.getProperty("cloudstorage.dir", new File(context.getFilesDir(), "cloud").getPath()), service);
    }

    /** Stores the local file under remoteName; an existing remote file is replaced only with overwrite. */
    public void upload(File local, String remoteName, boolean overwrite) throws IOException {
        File remote = new File(folder, remoteName);
        if (remote.exists() && !overwrite)
            throw new IOException(remoteName + " already exists");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder);
        copy(local, remote);
    }

    /** Fetches remoteName into the local file; FileNotFoundException when the service has no such file. */
    public void download(String remoteName, File local) throws IOException {
        copy(new File(folder, remoteName), local);
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
