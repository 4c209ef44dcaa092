/*
 * Notifies the user once per daily alarm about followed publications released today. On the first
 * or last day of the month, as the preferences choose, it also notifies about publications that
 * have only an imprecise date in the current month. scheduleDailyAlarm works out the next fire
 * time from the stored time of day. On KitKat and later that alarm fires once, so every run
 * schedules the next one. The cancel and query methods rebuild an equal broadcast PendingIntent
 * with request code 0 so that they find the same alarm.
 */
package moe.obnezo.mangamemo.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.services.receivers.NotificationPublicationsServiceReceiver;
import moe.obnezo.mangamemo.ui.NotificationPublicationsDetailsActivity;

import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.PublicationStatus;

public class NotificationPublicationsService extends IntentService {

    public NotificationPublicationsService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //in Android 4.4, the AlarmManager only schedules alarms that cause little or no drain on battery
        //i forced the alarm to be an exact one, so i need to manually reschedule it here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Rescheduling comes first, so the next day's alarm is set even if the database work
            // below throws.
            scheduleDailyAlarm(this);
        }

        PublicationDatabase publicationDatabase = PublicationDatabase.openReadable(this);

        ArrayList<Publication> releasedToday = publicationDatabase.getFollowedPublicationsByFilter(PublicationStatus.ReleaseFilter.TODAY);
        if (!releasedToday.isEmpty()) {

            //send notification for every new manga available without user intervention
            NotificationPublicationsDetailsActivity.showNotification(this, releasedToday, PublicationStatus.ReleaseFilter.TODAY);

        }

        String impreciseDates = MangaMemoApplication.getInstance().getSettings().getNotificationsImpreciseDates();
        // Only "first" and "last" can pass the day test below; any other value except "never"
        // reaches it but matches neither branch.
        if (!"never".equalsIgnoreCase(impreciseDates)) {

            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            //filter current month followed imprecise dates, depending on user preferences
            if (day == 1 && "first".equalsIgnoreCase(impreciseDates) || (day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH) && "last".equalsIgnoreCase(impreciseDates))) {

                ArrayList<Publication> followedPublicationsWithCurrentMonthImpreciseDate = publicationDatabase.getFollowedPublicationsByFilter(PublicationStatus.ReleaseFilter.CURRENT_MONTH_IMPRECISE_DATES);
                if (!followedPublicationsWithCurrentMonthImpreciseDate.isEmpty()) {

                    //send notification for every new manga available without user intervention
                    NotificationPublicationsDetailsActivity.showNotification(this, followedPublicationsWithCurrentMonthImpreciseDate, PublicationStatus.ReleaseFilter.CURRENT_MONTH_IMPRECISE_DATES);

                }

            }

        }

        publicationDatabase.close();

        // This releases the wake lock taken by the receiver's startWakefulService, so it has to be
        // the last step.
        NotificationPublicationsServiceReceiver.completeWakefulIntent(intent);

    }

    /*
    Set the alarm here.
    */
    public static void scheduleDailyAlarm(Context context) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NotificationPublicationsServiceReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The stored value is added as milliseconds after midnight: 30600000 gives 08:30 today.
        // Any value up to one day (86400000) fits the int cast.
        calendar.add(Calendar.MILLISECOND, (int)MangaMemoApplication.getInstance().getSettings().getNotificationsTime());

        // If that time has already passed today, the alarm moves to tomorrow. At 09:00 with a
        // setting of 08:30, it fires the next day at 08:30.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {

            calendar.add(Calendar.DAY_OF_MONTH, 1);

        }

        // Before KitKat, setRepeating fires again every day by itself. setExact fires only once,
        // which is why onHandleIntent schedules again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmPendingIntent);

        } else {

            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);

        }

    }

    /*
    Cancel a previously set alarm here.
    */
    public static void cancelDailyAlarm(Context context) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NotificationPublicationsServiceReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(alarmPendingIntent);
        // Cancelling the PendingIntent too makes isDailyAlarmScheduled report false afterwards.
        alarmPendingIntent.cancel();

    }

    /*
    Returns whether the alarm is set.
    */
    public static boolean isDailyAlarmScheduled(Context context) {

        Intent alarmIntent = new Intent(context, NotificationPublicationsServiceReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one
        // exists.
        return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null;

    }

}
