/*
 * Reads and writes the four values that decide whether the rate prompt may appear, each under its
 * own key. Writes use apply, so they reach memory at once and disk later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The rate prompt's state, kept in the app's default SharedPreferences. Times are in ms since the
 * epoch; 0 means never.
 */
final class RatePreferences {

    /**
     * Stored values are found by these key names; renaming one resets that value to its default.
     */
    private static final String FIRST_LAUNCH_TIME = "rate_first_launch_time";
    private static final String LAUNCH_COUNT = "rate_launch_count";
    private static final String REMIND_TIME = "rate_remind_time";
    private static final String SHOW_ALLOWED = "rate_show_allowed";

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static boolean isFirstLaunch(Context context) {
        // A missing time reads back as 0, so this stays true until saveFirstLaunchTime runs.
        return getFirstLaunchTime(context) == 0;
    }

    static void saveFirstLaunchTime(Context context) {
        get(context).edit().putLong(FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }

    static long getFirstLaunchTime(Context context) {
        return get(context).getLong(FIRST_LAUNCH_TIME, 0);
    }

    static int getLaunchCount(Context context) {
        // 0 when never set.
        return get(context).getInt(LAUNCH_COUNT, 0);
    }

    /**
     * Stores the value given; counting up is left to the caller.
     */
    static void setLaunchCount(Context context, int launchCount) {
        get(context).edit().putInt(LAUNCH_COUNT, launchCount).apply();
    }

    /**
     * The time the user last chose "later".
     */
    static long getRemindTime(Context context) {
        return get(context).getLong(REMIND_TIME, 0);
    }

    static void saveRemindTime(Context context) {
        get(context).edit().putLong(REMIND_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * False once the user has rated or refused.
     */
    static boolean isShowAllowed(Context context) {
        // Defaults to true, so a fresh install may show the prompt.
        return get(context).getBoolean(SHOW_ALLOWED, true);
    }

    static void setShowAllowed(Context context, boolean showAllowed) {
        get(context).edit().putBoolean(SHOW_ALLOWED, showAllowed).apply();
    }

}
