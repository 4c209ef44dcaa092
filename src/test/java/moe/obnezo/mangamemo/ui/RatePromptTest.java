/*
 * Checks when the rate prompt appears, through MainActivity launches and direct
 * RateManager.shouldShow() calls. The launch count, first launch time and remind time live in
 * default shared preferences under rate_* keys. Tests move those stored timestamps back instead of
 * moving the clock, so each time limit is probed one minute either side. The three dialog answers
 * are checked as follows: positive opens the store listing and stops the prompt for good, neutral
 * puts it off for two days, and negative stops it.
 */
package moe.obnezo.mangamemo.ui;

import static moe.obnezo.mangamemo.ui.PurchaseTest.click;
import static moe.obnezo.mangamemo.ui.PurchaseTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import moe.obnezo.mangamemo.R;
import unnamed.RateManager;

/** Rate prompt: third launch seven days after the first, the menu item, and the three answers. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * One day in milliseconds; the trailing 1000L makes the last multiplication happen in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long MINUTE = 60 * 1000L;

    @Before
    @After
    public void reset() {
        resetRateManager();
    }

    /** RateManager is a process-wide singleton: each test's application needs its own. */
    static void resetRateManager() {
        try {
            // The field is looked up by its name; if it were renamed, getDeclaredField would throw
            // and the AssertionError would fail every test that uses this helper.
            Field instance = RateManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The receiver is null because the field is static.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void firstLaunchAgo(long millis) {
        // commit() writes synchronously, so the next start() or shouldShow() reads the new value.
        prefs().edit().putLong("rate_first_launch_time", System.currentTimeMillis() - millis).commit();
    }

    private static AlertDialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one was dismissed,
        // so a single assertNull covers both cases; it assumes the latest dialog is an
        // AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptShowsOnThirdLaunchSevenDaysAfterFirst() {
        start();
        // The first start counted launch one. Backdating the first launch past seven days leaves
        // the launch count as the only unmet condition, so launch two shows nothing.
        firstLaunchAgo(7 * DAY + MINUTE);
        start();
        assertNull(prompt());

        start();
        AlertDialog dialog = prompt();
        assertTrue(dialog != null);
        // Three start() calls give a count of 3, which shows that each launch adds exactly one.
        assertEquals(3, prefs().getInt("rate_launch_count", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_title),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void promptConditions() {
        start();
        RateManager manager = RateManager.getInstance(RuntimeEnvironment.getApplication());
        // With the count met, an age one minute short of seven days is refused and one minute over
        // is accepted. Dropping the count to 2 with the age met is refused again, so both
        // conditions are needed.
        prefs().edit().putInt("rate_launch_count", 3).commit();
        firstLaunchAgo(7 * DAY - MINUTE);
        assertFalse(manager.shouldShow());

        firstLaunchAgo(7 * DAY + MINUTE);
        assertTrue(manager.shouldShow());

        prefs().edit().putInt("rate_launch_count", 2).commit();
        assertFalse(manager.shouldShow());
    }

    @Test
    public void menuShowsPromptAndRateOpensStoreForGood() {
        MainActivity activity = start();
        assertNull(prompt());
        // The menu item opens the prompt on demand, even on the first launch when the automatic
        // rules are not met.
        click(activity, R.id.main_menu_action_rate);
        press(prompt(), DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        // Even with count 5 and a 30-day age, well past both limits, shouldShow stays false after
        // rating.
        prefs().edit().putInt("rate_launch_count", 5).commit();
        firstLaunchAgo(30 * DAY);
        assertFalse(RateManager.getInstance(activity).shouldShow());
    }

    @Test
    public void laterPutsPromptOffTwoDaysAndNoStopsIt() {
        MainActivity activity = start();
        RateManager manager = RateManager.getInstance(activity);
        prefs().edit().putInt("rate_launch_count", 3).commit();
        firstLaunchAgo(30 * DAY);

        click(activity, R.id.main_menu_action_rate);
        // Neutral dismisses the dialog and stores rate_remind_time. shouldShow stays false until
        // two days have passed since then, checked one minute on either side.
        press(prompt(), DialogInterface.BUTTON_NEUTRAL);
        assertNull(prompt());
        assertFalse(manager.shouldShow());
        prefs().edit().putLong("rate_remind_time", System.currentTimeMillis() - 2 * DAY + MINUTE).commit();
        assertFalse(manager.shouldShow());
        prefs().edit().putLong("rate_remind_time", System.currentTimeMillis() - 2 * DAY - MINUTE).commit();
        assertTrue(manager.shouldShow());

        click(activity, R.id.main_menu_action_rate);
        // Negative stops the prompt even though the count and age still qualify.
        press(prompt(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(manager.shouldShow());
    }
}
