package moe.obnezo.mangamemo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.services.receivers.NotificationPublicationsServiceReceiver;
import moe.obnezo.mangamemo.ui.MainActivity;
import moe.obnezo.mangamemo.ui.NotificationPublicationsDetailsActivity;
import moe.obnezo.mangamemo.ui.PublicationDetailsActivity;
import unnamed.Publication;
import unnamed.PublicationStatus.FollowStatus;
import unnamed.PublicationStatus.ReleaseFilter;

/** Daily release notification: alarm, receiver, service, notification, tap. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /** Runs an IntentService as Android does: create, start command, its worker thread. */
    static void runService(Class<? extends IntentService> serviceClass, Intent intent) {
        IntentService service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The daily alarm fires: its receiver starts the service, which is run. */
    private List<Notification> fireDailyAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(NotificationPublicationsServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationPublicationsService.class.getName(), started.getComponent().getClassName());
        runService(NotificationPublicationsService.class, started);
        return shadowOf(notificationManager).getAllNotifications();
    }

    private void setImpreciseDates(String when) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefNotificationsImpreciseDates", when).commit();
        MangaMemoApplication.getInstance().getSettings().load(PreferenceManager.getDefaultSharedPreferences(app));
    }

    @Test
    public void alarmNotifiesTodaysFollowedReleasesAndTapOpensTheirList() throws Exception {
        List<Publication> p = TestData.savePublications(app,
                TestData.publicationJson(1, 10, "Alpha", "Pub", 0, today, "\"sequenceValue\":\"3\""),
                TestData.publicationJson(2, 20, "Beta", "Pub", 0, today),
                TestData.publicationJson(3, 30, "Gamma", "Pub", 0, 0),
                TestData.publicationJson(4, 40, "Delta", "Pub", 0, today));
        TestData.follow(app, p.get(0), FollowStatus.SINGLE_RELEASE);
        TestData.follow(app, p.get(1), FollowStatus.SERIES);
        TestData.follow(app, p.get(2), FollowStatus.SERIES);
        setImpreciseDates("never");

        List<Notification> sent = fireDailyAlarm();
        assertEquals(1, sent.size());
        assertEquals("Alpha 3, Beta", sent.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent tap = shadowOf(sent.get(0).contentIntent).getSavedIntent();
        NotificationPublicationsDetailsActivity list = Robolectric.buildActivity(NotificationPublicationsDetailsActivity.class, tap).setup().get();
        assertEquals(app.getResources().getQuantityString(R.plurals.today_available_message, 2),
                ((TextView) list.findViewById(R.id.notificationDetailsDescriptiveMessage)).getText().toString());
        ListView rows = (ListView) list.findViewById(R.id.notificationDetailsPublicationsList);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        assertEquals("Beta", ((TextView) rows.getChildAt(1).findViewById(R.id.publicationTitle)).getText().toString());

        // set again for the next time the set hour comes (default 17:45)
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(at);
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(17 * 60 + 45, when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE));
    }

    @Test
    public void monthOnlyReleasesAreNotifiedOnTheDayTheSettingNames() throws Exception {
        List<Publication> p = TestData.savePublications(app,
                TestData.publicationJson(5, 50, "Epsilon", "Pub", 0, today),
                TestData.publicationJson(6, 60, "Zeta", "Pub", 0, 0));
        TestData.follow(app, p.get(0), FollowStatus.SINGLE_RELEASE);
        TestData.follow(app, p.get(1), FollowStatus.SERIES);
        Calendar now = Calendar.getInstance();
        for (String when : new String[]{"first", "last", "never"}) {
            notificationManager.cancelAll();
            setImpreciseDates(when);
            fireDailyAlarm();
            // one release today: the tap opens its details
            Notification todays = shadowOf(notificationManager).getNotification(ReleaseFilter.TODAY.getCode());
            Intent tap = shadowOf(todays.contentIntent).getSavedIntent();
            assertEquals(PublicationDetailsActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(5L, tap.getLongExtra("PUBLICATION_REFERENCE", -1));
            // the clock can't be set: the rule is checked against today's date
            boolean due = "first".equals(when) && today == 1
                    || "last".equals(when) && today == now.getActualMaximum(Calendar.DAY_OF_MONTH);
            Notification monthOnly = shadowOf(notificationManager).getNotification(ReleaseFilter.CURRENT_MONTH_IMPRECISE_DATES.getCode());
            assertEquals(when, due, monthOnly != null);
            if (due)
                assertEquals("Zeta", monthOnly.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void menuTestNotificationRunsTheService() throws Exception {
        List<Publication> p = TestData.savePublications(app, TestData.publicationJson(7, 70, "Eta", "Pub", 0, today));
        TestData.follow(app, p.get(0), FollowStatus.SINGLE_RELEASE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_action_test_notification);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!NotificationPublicationsService.class.getName().equals(started.getComponent().getClassName()));
        runService(NotificationPublicationsService.class, started);
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }
}
