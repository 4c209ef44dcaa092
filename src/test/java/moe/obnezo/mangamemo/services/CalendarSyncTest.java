/*
 * Drives calendar integration end to end. A calendar provider and two calendars are set up, and
 * two followed releases next month plus one past release are stored and served. Settings switches
 * the feature on and picks calendar, title and colour. The update service then runs twice and the
 * events are checked, and switching off must delete them.
 */
package moe.obnezo.mangamemo.services;

import static moe.obnezo.mangamemo.ui.SettingsTest.click;
import static moe.obnezo.mangamemo.ui.SettingsTest.clickPositive;
import static moe.obnezo.mangamemo.ui.SettingsTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import host.BackendServer;
import host.CalendarProviderStandIn;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.ui.SettingsActivity;
import unnamed.Publication;
import unnamed.PublicationStatus.FollowStatus;

/** Calendar integration: chosen in Settings, filled by the update, emptied when switched off. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    private BackendServer backend;

    @After
    public void stop() {
        if (backend != null)
            backend.stop();
        // The proxy properties are JVM-wide and outlive the test, so they are cleared even when no
        // backend was started.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static long addCalendar(ContentResolver resolver, String name, int accessLevel) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        // The new calendar's id is the last segment of the URI the insert returns.
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
    }

    private static void update() {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // onHandleIntent is called directly, so the update runs to completion on the test thread
        // before the next line.
        service.onHandleIntent(new Intent(service, UpdateService.class));
    }

    @Test
    public void upcomingFollowedPublicationsGoToTheChosenCalendarUntilSwitchedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider class under the calendar authority, so the resolver calls below
        // reach it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentResolver resolver = app.getContentResolver();
        long personal = addCalendar(resolver, "Personal", Calendars.CAL_ACCESS_OWNER);
        // A read-only calendar, present to show that Settings leaves it out.
        addCalendar(resolver, "Holidays", Calendars.CAL_ACCESS_READ);

        String single = TestData.publicationJson(1, 5, "Single", "Pub", 1, 10);
        String series = TestData.publicationJson(2, 7, "Series 2", "Pub", 1, 20);
        // Same series as the followed one but a month back; it never shows up among the events.
        String past = TestData.publicationJson(3, 7, "Series 1", "Pub", -1, 5);
        File data = File.createTempFile("checklist", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{\"publicationsList\":[" + single + "," + series + "," + past + "],\"newsList\":[]}")
                .getBytes(StandardCharsets.UTF_8));
        backend = new BackendServer(data).useAsProxy();
        List<Publication> publications = TestData.savePublications(app, single, series, past);
        // The list follows argument order: 0 is Single, 1 is Series 2.
        TestData.follow(app, publications.get(0), FollowStatus.SINGLE_RELEASE);
        TestData.follow(app, publications.get(1), FollowStatus.SERIES);

        // Settings: switch on, choose the calendar (only writable ones are offered), title, colour
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();
        click(activity, "prefEnableCalendarIntegration");
        // Only Personal is listed, since Holidays has read access only.
        assertArrayEquals(new CharSequence[]{"Personal"}, ((ListPreference) find(activity, "prefCalendarToUse")).getEntries());
        click(activity, "prefCalendarToUse");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Runs what the click posted to the main thread before the next preference is touched.
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, "prefCalendarEventTitle");
        ((EditTextPreference) find(activity, "prefCalendarEventTitle")).getEditText().setText("New volume");
        // The typed title only counts once the dialog's positive button is pressed.
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        click(activity, "prefCalendarEventColor");
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("pre_dialog")).getDialog();
        // The picker's content is the first child of the custom frame. Its children are the
        // sliders, with 1 taken as red and 3 as blue.
        ViewGroup sliders = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        // starts at the default yellow; red off and blue on give cyan
        ((SeekBar) sliders.getChildAt(1)).setProgress(0);
        ((SeekBar) sliders.getChildAt(3)).setProgress(255);
        clickPositive(picker);
        // Paused before updating, as when the user leaves Settings.
        settings.pause();

        // a second update replaces the events: no duplicates
        update();
        update();
        Cursor events = resolver.query(Events.CONTENT_URI,
                new String[]{Events.CALENDAR_ID, Events.TITLE, Events.EVENT_COLOR, Events.ALL_DAY, Events.DTSTART},
                null, null, Events.DTSTART);
        // Two, not four, after two runs. Sorted by DTSTART, so the day-10 event comes before the
        // day-20 one.
        assertEquals(2, events.getCount());
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int day : new int[]{10, 20}) {
            events.moveToNext();
            assertEquals(personal, events.getLong(0));
            assertEquals("New volume", events.getString(1));
            // Yellow (255, 255, 0) with red set to 0 and blue to 255 gives (0, 255, 255), which is
            // Color.CYAN.
            assertEquals(Color.CYAN, events.getInt(2));
            assertEquals(1, events.getInt(3));
            start.setTimeInMillis(events.getLong(4));
            assertEquals(day, start.get(Calendar.DAY_OF_MONTH));
            // All-day events start at UTC midnight, which is why the calendar reading them uses
            // UTC.
            assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        }
        events.close();

        settings.resume();
        // The same switch turns integration back off; the pause after it is where the events are
        // expected to be gone.
        click(activity, "prefEnableCalendarIntegration");
        settings.pause();
        events = resolver.query(Events.CONTENT_URI, null, null, null, null);
        // No selection, so this counts events in every calendar.
        assertEquals(0, events.getCount());
        events.close();
    }
}
