/*
 * Version checks that decide how rate dialogs are themed: on Lollipop and Lollipop MR1 the builder
 * gets a custom dialog style, and elsewhere it gets theme 0, the default.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;

final class DialogCompat {

    static boolean isPreHoneycomb() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    static boolean isLollipop() {
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP
                || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    static int getDialogStyle() {
        return isLollipop() ? RateDialogResources.StyleIds.CustomLollipopDialogStyle : 0;
    }

    @SuppressLint("NewApi")
    static AlertDialog.Builder createAlertBuilder(Context context) {
        AlertDialog.Builder builder;
        // The two-argument Builder constructor that takes a theme only exists from Honeycomb on,
        // so older devices use the context-only one.
        if (isPreHoneycomb()) {
            builder = new AlertDialog.Builder(context);
        } else {
            builder = new AlertDialog.Builder(context, getDialogStyle());
        }
        return builder;
    }

}
