/*
 * Checks that a boot broadcast brings the alarms back according to the two saved settings. boot
 * writes both preferences, reloads them into the application's settings, removes the existing
 * daily alarm and asserts that no alarm is left. It then sends the broadcast and collects the new
 * alarms by the class of the receiver each one targets. The first test also fires the update alarm
 * to see that it starts UpdateService.
 */
package moe.obnezo.mangamemo.services.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.services.NotificationPublicationsService;
import moe.obnezo.mangamemo.services.UpdateService;

/** After a reboot the alarms come back as the settings say. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Reboots (alarms lost) with the two settings, returns the alarms set by receiver name. */
    private Map<String, ShadowAlarmManager.ScheduledAlarm> boot(boolean autoUpdates, boolean notifications) {
        // commit writes synchronously, so the load on the next line reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefEnableAutoUpdates", autoUpdates)
                .putBoolean("prefEnableNotifications", notifications).commit();
        MangaMemoApplication.getInstance().getSettings().load(PreferenceManager.getDefaultSharedPreferences(app));
        NotificationPublicationsService.cancelDailyAlarm(app);
        // Cancelling the daily notification alarm must leave no alarm at all, so every alarm
        // counted afterwards comes from the boot broadcast.
        assertEquals(0, alarms.getScheduledAlarms().size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the work that the broadcast queued on the main looper, including the receiver
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, ShadowAlarmManager.ScheduledAlarm> set = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            set.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
        return set;
    }

    @Test
    public void bootSetsTheUpdateAndNotificationAlarms() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> set = boot(true, true);
        assertEquals(2, set.size());
        assertTrue(set.containsKey(NotificationPublicationsServiceReceiver.class.getName()));
        ShadowAlarmManager.ScheduledAlarm update = set.get(UpdateServiceReceiver.class.getName());
        long inTwelveHours = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY;
        // The first run is due twelve hours from now, with up to one minute of slack for the time
        // the test takes.
        assertTrue(Math.abs(update.triggerAtTime - inTwelveHours) < 60000);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, update.interval);

        // the update alarm starts the update
        alarms.fireAlarm(update);
        // The fired alarm reaches its receiver only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootSetsNoAlarmWithBothOff() {
        assertEquals(0, boot(false, false).size());
    }
}
