/*
 * Exercises SettingsActivity through Robolectric's ActivityController, where pausing the activity
 * applies the chosen settings. The pause sets or cancels the update alarm and the daily
 * notification alarm, and enables or disables BootCompletedReceiver. Preferences are toggled by
 * clicking their rows in the fragment's list, as a user would, so the fragment's own click
 * handling runs. Alarms are read back from ShadowAlarmManager by matching the receiver class named
 * in each pending intent. The calendar test seeds preferences, Settings and a stored calendar
 * reference before the activity opens, then answers the permission request by hand.
 */
package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

import host.CalendarProviderStandIn;
import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.services.receivers.BootCompletedReceiver;
import moe.obnezo.mangamemo.services.receivers.NotificationPublicationsServiceReceiver;
import moe.obnezo.mangamemo.services.receivers.UpdateServiceReceiver;
import unnamed.PublicationDatabase;

/** Settings: what leaving the screen applies, and the calendar permission. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Assumes the fragment was added with the SETTINGS_FRAGMENT tag; if it was not, the lookup
     * fails with an exception.
     */
    public static Preference find(SettingsActivity activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT")).findPreference(key);
    }

    /** Taps the preference in the settings list, as the user does. */
    public static void click(SettingsActivity activity, String key) {
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT")).getPreferenceScreen();
        // Looks for the row holding the very same Preference object (compared by identity) and
        // clicks that position; an unknown key clicks nothing and does not fail.
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == find(activity, key))
                screen.onItemClick(null, null, i, i);
        // Idling lets work posted by the click, such as showing a dialog, run before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the trigger time of the first scheduled alarm whose pending intent targets the given
     * receiver class, or null when none is set; the boxed Long is what allows null.
     */
    private static Long alarmAt(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm.triggerAtTime;
        return null;
    }

    private static int bootReceiverState() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class));
    }

    @Test
    public void leavingAppliesUpdatesNotificationsAndBootReceiver() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Nothing is scheduled until the first pause applies the settings.
        assertNull(alarmAt(UpdateServiceReceiver.class));
        settings.pause();
        // auto updates are on by default: leaving sets the update alarm 12 hours ahead
        long delay = alarmAt(UpdateServiceReceiver.class) - System.currentTimeMillis();
        // One minute of slack covers the time that passes between scheduling and this read.
        assertTrue(Math.abs(delay - 12 * DateUtils.HOUR_IN_MILLIS) < DateUtils.MINUTE_IN_MILLIS);
        assertNotNull(alarmAt(NotificationPublicationsServiceReceiver.class));

        settings.resume();
        // Each click flips the preference; with both turned off, the pause cancels both alarms and
        // disables the boot receiver.
        click(settings.get(), "prefEnableAutoUpdates");
        click(settings.get(), "prefEnableNotifications");
        settings.pause();
        assertNull(alarmAt(UpdateServiceReceiver.class));
        assertNull(alarmAt(NotificationPublicationsServiceReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        settings.resume();
        // Notifications back on with auto updates still off: the notification alarm returns and
        // the boot receiver is enabled again.
        click(settings.get(), "prefEnableNotifications");
        settings.pause();
        assertNotNull(alarmAt(NotificationPublicationsServiceReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void newNotificationTimeMovesTheDailyAlarm() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarmAt(NotificationPublicationsServiceReceiver.class));
        // By default the daily alarm is set for 17:45 local time.
        assertEquals(17, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, alarm.get(Calendar.MINUTE));

        click(settings.get(), "prefNotificationsTime");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The time picker is read as the first child of the dialog's custom view container.
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        // Accepting the dialog stores the new time; the alarm is read after the pause, which
        // applies it.
        clickPositive(dialog);
        settings.pause();

        alarm.setTimeInMillis(alarmAt(NotificationPublicationsServiceReceiver.class));
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
    }

    @Test
    public void withoutCalendarPermissionIntegrationStaysOff() {
        // switched on earlier with an event written, permission taken back since: switched off on opening
        Application app = RuntimeEnvironment.getApplication();
        // Registers a content provider under the calendar authority, so calendar content calls
        // resolve under Robolectric.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefEnableCalendarIntegration", true).commit();
        // Reloads Settings from preferences, so the in-memory flag already reads true before the
        // activity opens.
        MangaMemoApplication.getInstance().getSettings().load(PreferenceManager.getDefaultSharedPreferences(app));
        PublicationDatabase db = PublicationDatabase.openWritable(app);
        // One stored calendar reference, so the end of the test can check that it survives.
        db.saveCalendarReferences(Collections.singletonMap(1L, 0L), true);
        db.close();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();
        CheckBoxPreference integration = (CheckBoxPreference) find(activity, "prefEnableCalendarIntegration");
        assertFalse(integration.isChecked());
        // Opening without READ_CALENDAR unchecks the box and shows the previously-allowed toast.
        assertEquals(activity.getString(R.string.calendar_permission_deny_previously_allow), ShadowToast.getTextOfLatestToast());

        // switching it on asks for the permission; refused, it stays off
        click(activity, "prefEnableCalendarIntegration");
        assertFalse(integration.isChecked());
        // The permission request shows up as an activity started for result, and its extra lists
        // the permissions asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.READ_CALENDAR, asked[0]);
        // The result is passed straight to the fragment, because no system permission dialog runs
        // here.
        activity.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT")
                .onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(integration.isChecked());
        assertEquals(activity.getString(R.string.calendar_permission_deny), ShadowToast.getTextOfLatestToast());
        // leaving can't delete the events: they and their references stay
        settings.pause();
        assertFalse(MangaMemoApplication.getInstance().getSettings().isCalendarIntegration());
        db = PublicationDatabase.openReadable(app);
        // The reference is still stored after the pause.
        assertEquals(1, db.getCalendarReferences().size());
        db.close();
    }
}
