/*
 * Builds store page URIs for a package name, returning null for a null name, and checks whether a
 * package is installed.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

final class StoreLinks {

    static Uri playStoreUri(String packageName) {
        return packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }

    static Uri amazonStoreUri(String packageName) {
        return packageName == null ? null : Uri.parse("amzn://apps/android?p=" + packageName);
    }

    static boolean isAppInstalled(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        // Scans every installed application one by one; a null packageName never matches, so the
        // result is false.
        List<ApplicationInfo> infos = pm.getInstalledApplications(0);

        for (ApplicationInfo info : infos) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }


}
