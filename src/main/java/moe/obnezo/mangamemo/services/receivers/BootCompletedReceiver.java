/*
 * Re-arms the app's alarms after a restart. On the boot broadcast it reads the settings from the
 * application object. It schedules the automatic update half a day from now when auto-updates are
 * on and UpdateService reports none pending, and it schedules the daily notification alarm when
 * notifications are on.
 */
package moe.obnezo.mangamemo.services.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.services.NotificationPublicationsService;
import moe.obnezo.mangamemo.services.UpdateService;

import unnamed.AppPreferences;

/**
 * Alarms do not survive a reboot: sets them again as the settings say.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered here is ignored, so the alarms are only set again on boot.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        AppPreferences settings = MangaMemoApplication.getInstance().getSettings();

        //next update in 12h, as from the settings
        if (settings.isAutoUpdates() && !UpdateService.isUpdateScheduled(context)) {
            UpdateService.scheduleUpdates(context, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY);
        }

        if (settings.isNotifications()) {
            NotificationPublicationsService.scheduleDailyAlarm(context);
        }

    }

}
