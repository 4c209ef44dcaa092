/*
 * Decides when to ask the user to rate the app and shows the dialog. onLaunch must run on each
 * launch to record the first-launch time and count launches in RatePreferences. shouldShow then
 * requires prompting to be allowed, enough launches, enough days since the first launch, and the
 * remind interval to have passed. Defaults are 10 launches, 10 days and 1 day, each changeable
 * through a chained setter.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

public final class RateManager {

    private static RateManager instance = null;

    private final Context appContext;
    private final RateDialogOptions dialogOptions = new RateDialogOptions();

    private int daysUntilPrompt = 10;
    private int launchesUntilPrompt = 10;
    private int remindIntervalDays = 1;
    private boolean disabled = false;

    private RateManager(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        appContext = context.getApplicationContext();
    }

    public static RateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RateManager.class) {
                if (instance == null) {
                    instance = new RateManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Static and reads instance directly, so getInstance must have been called first or this
     * throws NullPointerException.
     */
    public static boolean showIfNeeded(Activity activity) {
        boolean shouldShow = instance.disabled || instance.shouldShow();
        if (shouldShow) {
            instance.showDialog(activity);
        }
        return shouldShow;
    }

    private static boolean hasDaysElapsed(long firstTime, int requiredDays) {
        // Example: a first launch 11 days ago gives about 950,400,000 ms, which is at least the
        // 864,000,000 needed for 10 days, so the result is true.
        long millisDiff = new Date().getTime() - firstTime;
        // A day is 86,400,000 ms. Because millisPerDay is a long, the product is computed in long,
        // so 10 days is 864,000,000 ms.
        long millisPerDay = 24 * 60 * 60 * 1000;
        return (millisDiff >= requiredDays * millisPerDay);
    }

    public RateManager setLaunchesUntilPrompt(int launchesUntilPrompt) {
        this.launchesUntilPrompt = launchesUntilPrompt;
        return this;
    }

    public RateManager setDaysUntilPrompt(int daysUntilPrompt) {
        this.daysUntilPrompt = daysUntilPrompt;
        return this;
    }

    public RateManager setRemindIntervalDays(int remindIntervalDays) {
        this.remindIntervalDays = remindIntervalDays;
        return this;
    }

    public void onLaunch() {
        if (RatePreferences.isFirstLaunch(appContext)) {
            RatePreferences.saveFirstLaunchTime(appContext);
        }
        RatePreferences.setLaunchCount(appContext, RatePreferences.getLaunchCount(appContext) + 1);
    }

    public void showDialog(Activity activity) {
        // Skips a finishing Activity, where showing a dialog would fail.
        if (!activity.isFinishing()) {
            RateDialogFactory.createRateDialog(activity, dialogOptions).show();
        }
    }

    /**
     * Checks run in order and stop at the first false, so later preferences are read only when
     * needed.
     */
    public boolean shouldShow() {
        return RatePreferences.isShowAllowed(appContext) &&
                hasEnoughLaunches() &&
                hasEnoughDays() &&
                remindIntervalPassed();
    }

    private boolean hasEnoughLaunches() {
        return RatePreferences.getLaunchCount(appContext) >= launchesUntilPrompt;
    }

    private boolean hasEnoughDays() {
        return hasDaysElapsed(RatePreferences.getFirstLaunchTime(appContext), daysUntilPrompt);
    }

    private boolean remindIntervalPassed() {
        return hasDaysElapsed(RatePreferences.getRemindTime(appContext), remindIntervalDays);
    }
}
