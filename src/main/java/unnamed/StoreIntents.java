/*
 * Builds view intents for the app's page in two stores, from StoreLinks URIs and the app's own
 * package name.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

final class StoreIntents {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * Opens the app's store page, in the store app when it is installed.
     */
    static Intent createGooglePlayIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, StoreLinks.playStoreUri(context.getPackageName()));
        if (StoreLinks.isAppInstalled(context, GOOGLE_PLAY_PACKAGE)) {
            // Pinning the package keeps a browser from taking the link; without the store app, any
            // viewer may handle it.
            intent.setPackage(GOOGLE_PLAY_PACKAGE);
        }
        return intent;
    }

    static Intent createAmazonIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, StoreLinks.amazonStoreUri(context.getPackageName()));
    }

}
