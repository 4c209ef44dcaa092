/*
 * Builds the rate-this-app dialog from a RateDialogOptions and ties each button to
 * RatePreferences. OK opens the chosen store and turns further prompts off. The neutral button
 * stores a remind time so the prompt waits again, and the negative button turns prompts off. Each
 * handler then passes the button id to the callback if one is still set, and the title and the
 * extra buttons appear only when the options say so.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class RateDialogFactory {

    static Dialog createRateDialog(final Context context, final RateDialogOptions options) {
        final AlertDialog.Builder builder = DialogCompat.createAlertBuilder(context);

        builder.setMessage(options.getMessage(context));
        if (options.isTitleShown()) {
            builder.setTitle(options.getTitle(context));
        }
        builder.setCancelable(options.isCancelable());

        final View customView = options.getCustomView();
        if (customView != null) {
            builder.setView(customView);
        }
        // Read once when the dialog is built; it may be null, so every handler checks it.
        final RateDialogCallback callback = options.getCallback();
        final DialogInterface.OnClickListener okDone = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent startApp;
                // Any store other than GOOGLEPLAY falls through to the Amazon intent.
                if (options.getStore() == Store.GOOGLEPLAY) {
                    startApp = StoreIntents.createGooglePlayIntent(context);
                } else {
                    startApp = StoreIntents.createAmazonIntent(context);
                }

                context.startActivity(startApp);
                // Runs after startActivity, so if launching the store throws, prompting stays
                // allowed.
                RatePreferences.setShowAllowed(context, false);

                if (callback != null) {
                    callback.onClicked(which);
                }
            }
        };

        builder.setPositiveButton(options.getOkText(context), okDone);

        if (options.isNeutralButtonShown()) {
            builder.setNeutralButton(options.getNeutralText(context), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // RateManager compares this time against its remind interval before prompting
                    // again.
                    RatePreferences.saveRemindTime(context);

                    if (callback != null) {
                        callback.onClicked(which);
                    }
                }

            });
        }

        if (options.isNegativeButtonShown()) {
            builder.setNegativeButton(options.getNegativeText(context), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RatePreferences.setShowAllowed(context, false);// Don't show again

                    if (callback != null) {
                        callback.onClicked(which);
                    }
                }

            });
        }

        return builder.create();
    }

}
