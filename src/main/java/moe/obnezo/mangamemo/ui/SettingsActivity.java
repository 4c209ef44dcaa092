/*
 * Hosts a preference screen built from an XML resource and applies the saved settings when the
 * screen is paused. On Android M and later, the calendar integration checkbox is gated by the
 * READ_CALENDAR runtime permission. The calendar list is filled only once that permission is
 * available. Color picker results reach the activity's listener and are forwarded by fragment tag
 * to the fragment, which saves the color. On pause, settings are reloaded from the default shared
 * preferences and compared with values captured just before the reload. That comparison decides
 * whether to toggle the boot receiver, schedule or cancel updates and the daily notification
 * alarm, and react to calendar integration being switched off.
 */
package moe.obnezo.mangamemo.ui;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.danielnilsson9.colorpickerview.preference.ColorPreference;

import java.util.Calendar;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.services.NotificationPublicationsService;
import moe.obnezo.mangamemo.services.UpdateService;
import moe.obnezo.mangamemo.services.receivers.BootCompletedReceiver;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CalendarHelper;
import unnamed.ColorPickerDialogFragment;
import unnamed.FragmentPermissionRequester;
import unnamed.PermissionHelper;

public class SettingsActivity extends PreferenceActivity implements ColorPickerDialogFragment.ColorPickerListener{
    /**
     * Dialog id passed to the color picker and matched in both onDialogResult methods to recognise
     * the color result.
     */
    private static final int DIALOG_PICK_COLOR = 1;
    /**
     * Request code handed to FragmentPermissionRequester and matched again in the fragment's
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_READ_CALENDAR = 608304;

    public static class SettingsFragment extends PreferenceFragment implements ColorPickerDialogFragment.ColorPickerListener{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // Before M, permissions are granted at install time, so the calendar list is filled
            // without a runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionHelper.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED) {
                    populateCalendarList();
                }
                else {
                    // The box can still be checked from an earlier session after the permission
                    // was revoked, so it is unchecked and the user is told why.
                    if (((CheckBoxPreference) findPreference("prefEnableCalendarIntegration")).isChecked()) {
                        Toast.makeText(getActivity(),
                                getString(R.string.calendar_permission_deny_previously_allow),
                                Toast.LENGTH_LONG).show();
                        ((CheckBoxPreference) findPreference("prefEnableCalendarIntegration")).setChecked(false);
                    }
                    // The listener is installed only when permission was missing at creation time.
                    findPreference("prefEnableCalendarIntegration").setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // Returning false rejects the change. Checking the box without
                                    // permission therefore leaves it unchecked, and the permission
                                    // callback checks it after a grant. Unchecking, or checking
                                    // once permission exists, returns true and is accepted.
                                    boolean enabled = false;
                                    if ((Boolean) newValue && (PermissionHelper.checkSelfPermission(getActivity(),
                                            Manifest.permission.READ_CALENDAR) !=
                                                    PackageManager.PERMISSION_GRANTED)) {
                                        FragmentPermissionRequester.requestPermissions(
                                                SettingsFragment.this,
                                                new String[]{Manifest.permission.READ_CALENDAR},
                                                REQUEST_PERMISSION_READ_CALENDAR);
                                    }
                                    else {
                                        enabled = true;
                                    }
                                    return enabled;
                                }
                            }
                    );
                }
            } else {
                populateCalendarList();
            }

            // === Color picker ===
            ((ColorPreference) findPreference("prefCalendarEventColor")).setOnShowDialogListener(
                    new ColorPreference.OnShowDialogListener() {
                        @Override
                        public void onShowColorPickerDialog(String title, int color) {
                            // The title argument from the preference is not used; the dialog title
                            // comes from a string resource. The chosen color comes back through
                            // onDialogResult with DIALOG_PICK_COLOR.
                            ColorPickerDialogFragment.newInstance(
                                    DIALOG_PICK_COLOR,
                                    getActivity().getString(R.string.enable_calendar_integration_event_color_title),
                                    null, color, false)
                                    .show(getFragmentManager(), "pre_dialog");
                        }
                    }
            );
        }

        /**
         * getCalendars is read as two parallel lists: index 0 holds display names and index 1
         * holds calendar ids. ListPreference pairs entries with entry values by position, so the
         * i-th name shows and the i-th id is stored.
         */
        private void populateCalendarList() {
            List<List<CharSequence>> calendars = CalendarHelper.getCalendars(getActivity());
            List<CharSequence> names = calendars.get(0);
            List<CharSequence> ids = calendars.get(1);
            ListPreference prefCalendarToUse = (ListPreference) findPreference("prefCalendarToUse");
            prefCalendarToUse.setEntries(
                    names.toArray(new CharSequence[names.size()]));
            prefCalendarToUse.setEntryValues(
                    ids.toArray(new CharSequence[ids.size()]));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
            switch(requestCode) {
                case REQUEST_PERMISSION_READ_CALENDAR:
                    // An empty grantResults array means the request was cancelled, and it is
                    // handled like a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ((CheckBoxPreference) findPreference("prefEnableCalendarIntegration"))
                                .setChecked(true);
                        // The list is filled only now, because at creation time it was skipped for
                        // lack of permission.
                        populateCalendarList();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.calendar_permission_deny),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        @Override
        public void onDialogResult(int dialog, int result) {
            switch (dialog) {
                case DIALOG_PICK_COLOR:
                    ((ColorPreference) findPreference("prefCalendarEventColor")).saveValue(result);
                    break;
            }
        }

        @Override
        public void onDialogDismissed(int dialogId) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.initActivity();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The tag "SETTINGS_FRAGMENT" must match the lookup in onDialogResult below, or color
        // results can't be forwarded.
        transaction.replace(android.R.id.content, new SettingsFragment(), "SETTINGS_FRAGMENT");
        transaction.commit();
    }

    @Override
    public void onDialogResult(int dialog, int result) {
        switch(dialog){
            case DIALOG_PICK_COLOR:
                // Forwards the result to the fragment, which owns the color preference and saves
                // it.
                ColorPickerDialogFragment.ColorPickerListener settingsFragment =
                        (ColorPickerDialogFragment.ColorPickerListener) getFragmentManager().
                        findFragmentByTag("SETTINGS_FRAGMENT");
                settingsFragment.onDialogResult(dialog, result);
                break;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The notification time and calendar flag are read before load(), because load() replaces
        // them with what the preference screen wrote. The older values are needed for the
        // comparisons below.
        AppPreferences settings = MangaMemoApplication.getInstance().getSettings();
        long notificationsTime = settings.getNotificationsTime();
        boolean calendarIntegration = settings.isCalendarIntegration();
        settings.load(PreferenceManager.getDefaultSharedPreferences(this));

        // enable\disable boot completed receiver
        ComponentName bootCompletedReceiver = new ComponentName(this, BootCompletedReceiver.class);
        PackageManager pm = this.getPackageManager();
        // The boot receiver is enabled if either automatic updates or notifications are on, and
        // disabled only when both are off. DONT_KILL_APP keeps the running process alive when the
        // state changes.
        int newState = (settings.isAutoUpdates() || settings.isNotifications()) ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(
                bootCompletedReceiver,
                newState,
                PackageManager.DONT_KILL_APP);

        // switch updating on or off
        boolean updatesEnabled = UpdateService.isUpdateScheduled(this);
        // Scheduling happens only when updates are on and nothing is scheduled yet, so repeated
        // pauses don't push the next run forward.
        if(settings.isAutoUpdates() && !updatesEnabled){
            Calendar c = Calendar.getInstance();
            // The first update is set 12 hours ahead, e.g. leaving the screen at 09:00 schedules
            // it for 21:00.
            c.setTimeInMillis(c.getTimeInMillis() + 12 * DateUtils.HOUR_IN_MILLIS);
            UpdateService.scheduleUpdates(this, c.getTimeInMillis());
        }
        else if(!settings.isAutoUpdates() && updatesEnabled){
            UpdateService.cancelUpdates(this);
        }

        // apply changed in notifications
        boolean notificationsEnabled = NotificationPublicationsService.isDailyAlarmScheduled(this);
        // The alarm is rescheduled when it is missing or the time changed, e.g. moving from 8:00
        // to 20:00 replaces the alarm even though one already exists.
        if (settings.isNotifications()) {
            if(!notificationsEnabled ||
                    notificationsTime != settings.getNotificationsTime())
                NotificationPublicationsService.scheduleDailyAlarm(this);
        }
        else if (!settings.isNotifications()) {
            // The alarm is cancelled only if one is currently scheduled.
            if(notificationsEnabled)
                NotificationPublicationsService.cancelDailyAlarm(this);
        }

        // Fires only on a switch from on to off. Turning integration on needs no action here.
        if(calendarIntegration &&
                !(settings.isCalendarIntegration())) {
            CalendarHelper.onCalendarIntegrationDisabled(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // app go up
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task
                // instead of stacking a new one on top of settings.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;

            default:
                // Other menu items fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
