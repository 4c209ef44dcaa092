/*
 * Path helpers: checking a single path segment, joining two paths with slash cleanup, and mapping
 * a URI path of the form /root/<location> to a File under the filesystem root.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class PathUtils {
    /**
     * Rejects null or empty names, any slash, and the special entries "." and "..".
     */
    public static boolean isValidName(String name) {
        return !TextUtils.isEmpty(name) && !name.contains("/") && !name.equals(".") && !name.equals("..");
    }

    public static String joinPaths(String parent, String child) {
        String joined = parent + "/" + child;
        // Repeats until no double slash is left. Example: "/a/" and "/b/" join as "/a///b/",
        // collapse to "/a/b/", then the trailing slash is cut, giving "/a/b".
        while (joined.contains("//")) {
            joined = joined.replaceAll("//", "/");
        }
        // A lone "/" keeps its slash.
        if (joined.length() > 1 && joined.endsWith("/")) {
            joined = joined.substring(0, joined.length() - 1);
        }
        return joined;
    }

    public static File fileFromUri(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // The first segment after the leading slash is the tag; a path with no second slash gives
        // -1 here and substring throws. Example: "/root/sdcard/a%20b" yields tag "root" and
        // location "sdcard/a b".
        int rootIndex = encodedPath.indexOf('/', 1);
        String tag = Uri.decode(encodedPath.substring(1, rootIndex));
        String location = Uri.decode(encodedPath.substring(rootIndex + 1));
        // Find the file under the root.
        // NB File.getCanonicalFile() is used to defeat "../" subterfuge.
        if ("root".equalsIgnoreCase(tag)) {
            File root = new File("/");
            File file = new File(root, location);
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            if (!file.getPath().startsWith(root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        } else {
            throw new IllegalArgumentException(String.format("Can't decode paths to '%s', only for 'root' paths.", tag));
        }
    }
}
