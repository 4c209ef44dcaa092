/*
 * Drives MainActivity under Robolectric to check how the full-version licence follows the billing
 * helper's owned-item state when the app starts. Each test first sets IabHelper's test ownership
 * flag for the licence id. start() then builds the activity and idles it, and the test reads the
 * title, the purchase menu item, the in-memory settings flag and the stored preference. reset()
 * runs around every test so that ownership and the RateManager singleton never carry over between
 * tests. RatePromptTest and StatisticsTest reuse start() and click().
 */
package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.android.vending.billing.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;

/** Full-version licence: restored from the store on start, and the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Product id whose ownership is primed below; it has to match the id MainActivity asks the
     * billing helper about, or the flag set here has no effect.
     */
    private static final String SKU = "moe.obnezo.mangamemo.license";

    /**
     * Running after each test as well means a failing test cannot leave the item owned for later
     * tests in the same process.
     */
    @Before
    @After
    public void reset() {
        RatePromptTest.resetRateManager();
        IabHelper.setItemOwnedForTest(SKU, false);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets work posted to the main thread during setup finish before
        // the caller reads the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void click(MainActivity activity, int itemId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Fails with a clear assertion when the item is missing from the menu, instead of failing
        // inside performIdentifierAction.
        assertNotNull(menu.findItem(itemId));
        menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean purchaseItemVisible(MainActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(R.id.main_menu_action_purchase).isVisible();
    }

    private static boolean storedLicence(MainActivity activity) {
        // The false default means an absent key counts as no licence.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefPlusApp", false);
    }

    @Test
    public void ownedItemTurnsLicenceOnAtStart() {
        // The item is owned before start, so start must switch to the plus title, hide the
        // purchase item and persist prefPlusApp.
        IabHelper.setItemOwnedForTest(SKU, true);
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.plus_app_name), activity.getTitle().toString());
        assertFalse(purchaseItemVisible(activity));
        assertTrue(MangaMemoApplication.getInstance().getSettings().isPlusApp());
        assertTrue(storedLicence(activity));

        click(activity, R.id.main_menu_action_google_drive_export_followed);
        // The export action is gated: with the licence on, it must not answer with the
        // full-version-only toast.
        assertNotEquals(activity.getString(R.string.full_version_app_functionality), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidStartRevokesStoredLicenceAndPurchaseIsRefused() {
        MangaMemoApplication app = MangaMemoApplication.getInstance();
        // The licence is stored beforehand but the item is not owned (reset cleared it), so start
        // has to revoke it.
        app.getSettings().setPlusApp(app, true);
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertTrue(purchaseItemVisible(activity));
        assertFalse(app.getSettings().isPlusApp());

        // Here the purchase attempt ends with the billing_ko toast and leaves the licence, the
        // preference and the menu item as they were.
        click(activity, R.id.main_menu_action_purchase);
        assertEquals(activity.getString(R.string.billing_ko), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSettings().isPlusApp());
        assertFalse(storedLicence(activity));
        assertTrue(purchaseItemVisible(activity));

        click(activity, R.id.main_menu_action_google_drive_export_followed);
        assertEquals(activity.getString(R.string.full_version_app_functionality), ShadowToast.getTextOfLatestToast());
    }
}
