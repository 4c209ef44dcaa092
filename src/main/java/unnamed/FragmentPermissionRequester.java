/*
 * Sends a fragment's runtime permission request only on devices whose API level has that call.
 */
package unnamed;

import android.app.Fragment;
import android.os.Build;

public class FragmentPermissionRequester {

    /**
     * Asks the user for the permissions; the fragment gets the answer in onRequestPermissionsResult.
     * Before API 23 permissions are granted at install time, so there is nothing to ask.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Fragment.requestPermissions exists only from API 23, so the guard keeps older devices
        // from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fragment.requestPermissions(permissions, requestCode);
    }
}
