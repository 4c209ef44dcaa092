/*
 * Covers the notification paths by running them as the system would. The daily alarm is fired from
 * the shadow alarm manager, and the service its receiver started is run on its own looper. The
 * posted notifications and their tap intents are then inspected and opened as activities.
 * Publications are dated against today's day of month, and the news test reads a backend data file
 * through the update service.
 */
package moe.obnezo.mangamemo.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.*;

import host.BackendServer;
import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.ui.*;
import unnamed.News;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.PublicationStatus.FollowStatus;
import unnamed.PublicationStatus.ReleaseFilter;

/** Daily release notification (alarm, receiver, service, tap) and news notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Day of month used both to date publications and to predict what counts as today.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /** Runs an IntentService as Android does: create, start command, its worker thread. */
    private void runService(Intent intent) throws Exception {
        // The service class comes from the intent's own component, so any started intent can be
        // run.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // startCommand(0, 1) delivers the intent with no flags and start id 1; an IntentService
        // only queues it for its worker looper.
        IntentService service = (IntentService) Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The worker looper is a private field of IntentService, read by reflection. Idling it
        // runs onHandleIntent, then the main looper runs what the service posted back.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The daily alarm fires: its receiver starts the service, which is run. */
    private List<Notification> fireDailyAlarm() throws Exception {
        // Fires the earliest scheduled alarm; idling the main looper delivers its broadcast to the
        // receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The first service the receiver started must be the notification service.
        assertEquals(NotificationPublicationsService.class.getName(), started.getComponent().getClassName());
        runService(started);
        // Returns everything posted so far, not only by this run.
        return shadowOf(manager).getAllNotifications();
    }

    private void setImpreciseDates(String when) {
        // commit writes synchronously, and load makes the app's settings read the new value;
        // without it, the next run would use the old one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefNotificationsImpreciseDates", when).commit();
        MangaMemoApplication.getInstance().getSettings().load(PreferenceManager.getDefaultSharedPreferences(app));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void alarmNotifiesTodaysFollowedReleasesAndTapOpensTheirList() throws Exception {
        // Alpha and Beta are today's followed releases. Gamma has day 0, a month-only date. Delta
        // is dated today but never followed.
        List<Publication> p = TestData.savePublications(app,
                TestData.publicationJson(1, 10, "Alpha", "Pub", 0, today, "\"sequenceValue\":\"3\""),
                TestData.publicationJson(2, 20, "Beta", "Pub", 0, today),
                TestData.publicationJson(3, 30, "Gamma", "Pub", 0, 0),
                TestData.publicationJson(4, 40, "Delta", "Pub", 0, today));
        TestData.follow(app, p.get(0), FollowStatus.SINGLE_RELEASE);
        TestData.follow(app, p.get(1), FollowStatus.SERIES);
        TestData.follow(app, p.get(2), FollowStatus.SERIES);
        // With month-only dates never notified, only Alpha and Beta remain.
        setImpreciseDates("never");

        List<Notification> sent = fireDailyAlarm();
        assertEquals(1, sent.size());
        // Alpha's sequence value 3 follows its title and Beta has none; both share one
        // notification.
        assertEquals("Alpha 3, Beta", text(sent.get(0)));
        // The service finishing must have let go of the wake lock taken when the alarm started it.
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent tap = shadowOf(sent.get(0).contentIntent).getSavedIntent();
        Activity list = Robolectric.buildActivity(NotificationPublicationsDetailsActivity.class, tap).setup().get();
        // Plural chosen for 2, the number of releases in the notification.
        assertEquals(app.getResources().getQuantityString(R.plurals.today_available_message, 2), text(list, R.id.notificationDetailsDescriptiveMessage));
        ListView rows = (ListView) list.findViewById(R.id.notificationDetailsPublicationsList);
        // populateItems turns the adapter's rows into children so they can be counted and read.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        // Row 1 is Beta, so Alpha comes first.
        assertEquals("Beta", ((TextView) rows.getChildAt(1).findViewById(R.id.publicationTitle)).getText().toString());

        // set again for the next time the set hour (default 17:45) comes
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarms.peekNextScheduledAlarm().triggerAtTime, wait = at - System.currentTimeMillis();
        // Strictly after now and at most one day ahead.
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        // %tR formats the trigger as 24-hour HH:MM in the default time zone.
        assertEquals("17:45", String.format("%tR", new Date(at)));
    }

    @Test
    public void monthOnlyReleasesAreNotifiedOnTheDayTheSettingNames() throws Exception {
        List<Publication> p = TestData.savePublications(app,
                TestData.publicationJson(5, 50, "Epsilon", "Pub", 0, today),
                TestData.publicationJson(6, 60, "Zeta", "Pub", 0, 0));
        TestData.follow(app, p.get(0), FollowStatus.SINGLE_RELEASE);
        TestData.follow(app, p.get(1), FollowStatus.SERIES);
        for (String when : new String[]{"first", "last", "never"}) {
            // Each pass clears notifications, so getNotification only finds what this pass posted.
            manager.cancelAll();
            setImpreciseDates(when);
            fireDailyAlarm();
            // one release today: the tap opens its details
            Intent tap = shadowOf(shadowOf(manager).getNotification(ReleaseFilter.TODAY.getCode()).contentIntent).getSavedIntent();
            assertEquals(PublicationDetailsActivity.class.getName(), tap.getComponent().getClassName());
            // The extra carries Epsilon's id, 5; -1 would mean it is missing.
            assertEquals(5L, tap.getLongExtra("PUBLICATION_REFERENCE", -1));
            // the clock can't be set: the rule is checked against today's date
            boolean due = "first".equals(when) && today == 1
                    || "last".equals(when) && today == Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
            // On the first of a month only the first pass expects the month-only notification, and
            // on the last day only the last pass. On any other day none of the three does.
            Notification monthOnly = shadowOf(manager).getNotification(ReleaseFilter.CURRENT_MONTH_IMPRECISE_DATES.getCode());
            // The setting name is the assertion message, so a failure shows which pass broke.
            assertEquals(when, due, monthOnly != null);
            // Zeta is the only followed month-only release.
            if (due) assertEquals("Zeta", text(monthOnly));
        }
    }

    @Test
    public void menuTestNotificationRunsTheService() throws Exception {
        TestData.follow(app, TestData.savePublications(app, TestData.publicationJson(7, 70, "Eta", "Pub", 0, today)).get(0), FollowStatus.SINGLE_RELEASE);
        // setup runs the full create-to-resume cycle before the menu item is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_action_test_notification);
        Intent started;
        // Other services started by the main screen come first, so started intents are drained
        // until the notification service's one turns up.
        do started = shadowOf(app).getNextStartedService();
        while (!NotificationPublicationsService.class.getName().equals(started.getComponent().getClassName()));
        runService(started);
        // Eta, a followed single release today, is the notification's whole text.
        assertEquals("Eta", text(shadowOf(manager).getAllNotifications().get(0)));
    }

    @Test
    public void updateNotifiesNewNewsOnceAndTapShowsIt() throws Exception {
        File data = folder.newFile();
        // News 7 has a source padded with spaces and news 8 has none. The one publication is not
        // followed.
        Files.write(data.toPath(), ("{\"publicationsList\":[" + TestData.publicationJson(1, 1, "Alpha", "Pub", 0, 1)
                + "],\"newsList\":[{\"id\":7,\"variant\":1,\"summary\":\"New series\",\"detail\":\"Out in May\",\"source\":\" Press \"},"
                + "{\"id\":8,\"variant\":1,\"summary\":\"Delay\",\"detail\":\"June\"}]}").getBytes("UTF-8"));
        BackendServer server = new BackendServer(data).useAsProxy();
        try {
            runService(new Intent(app, UpdateService.class));
            // One notification per news item.
            assertEquals(2, shadowOf(manager).getAllNotifications().size());
            // News notifications are posted under the news id.
            Notification first = shadowOf(manager).getNotification(7);
            assertEquals("New series", text(first));

            // each notification opens its own news
            Activity other = Robolectric.buildActivity(NewsDetailsActivity.class, shadowOf(shadowOf(manager).getNotification(8).contentIntent).getSavedIntent()).setup().get();
            assertEquals("Delay", text(other, R.id.newsSummary));
            // News 8 was opened first, so news 7 showing its own text here shows each tap carries
            // its own item.
            Activity details = Robolectric.buildActivity(NewsDetailsActivity.class, shadowOf(first.contentIntent).getSavedIntent()).setup().get();
            assertEquals("New series", text(details, R.id.newsSummary));
            assertEquals("Out in May", text(details, R.id.newsDetail));
            // The source is shown trimmed.
            assertEquals("Press", text(details, R.id.newsSource));
            // With a source present, its container is visible.
            assertEquals(View.VISIBLE, details.findViewById(R.id.newsSourceContainer).getVisibility());

            manager.cancelAll();
            // The same news a second time is not new, so nothing is posted.
            runService(new Intent(app, UpdateService.class));
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            server.stop();
        }
    }

    private static News news(long id, int variant) throws Exception {
        // Minimal news with placeholder summary and detail; only id and variant matter below.
        return new News(new JsonReader(new StringReader("{\"id\":" + id + ",\"variant\":" + variant + ",\"summary\":\"s\",\"detail\":\"d\"}")));
    }

    @Test
    public void onlyUnknownNewsOrAHigherVariantIsNew() throws Exception {
        PublicationDatabase database = PublicationDatabase.openWritable(app);
        database.replaceNews(Arrays.asList(news(7, 2), news(8, 5)));
        List<String> newer = new ArrayList<>();
        // Stored are 7/2 and 8/5. 7/1 and 7/2 are not above 2, 7/3 is, 8/4 is below 5, and 9 is
        // unknown, so 7/3 and 9/1 come back in input order.
        for (News n : database.getNewerNews(Arrays.asList(news(7, 1), news(7, 2), news(7, 3), news(8, 4), news(9, 1))))
            newer.add(n.getId() + "/" + n.getVariant());
        database.close();
        assertEquals(Arrays.asList("7/3", "9/1"), newer);
    }
}
