/*
 * Mirrors followed publications into the device calendar through the CalendarContract provider.
 * syncCalendar first deletes every event recorded in the reference table, then inserts fresh
 * all-day events and records their ids. onCalendarIntegrationDisabled deletes those events and
 * clears the table. getCalendars lists the writable calendars by name and id.
 */
package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import moe.obnezo.mangamemo.MangaMemoApplication;

/**
 * The app's events in the device calendar: one all-day event per upcoming followed publication, in
 * the calendar chosen in the settings. The ids of the events written are kept in the
 * calendar_event_reference table, so only the app's own events are ever replaced or removed.
 */
public class CalendarHelper {

    /**
     * Index 0: the names of the calendars the app may write to; index 1: their ids, in the same order.
     */
    public static List<List<CharSequence>> getCalendars(Context context) {
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> ids = new ArrayList<>();
        // Only calendars where the app has at least contributor access are listed, since events
        // are inserted into them.
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI,
                new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME},
                Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        // Both lists are filled in one pass, so index i of one matches index i of the other; when
        // the query returns no cursor, both are empty.
        return Arrays.asList(names, ids);
    }

    /**
     * Replaces the app's events by those of the followed publications from today on.
     */
    public static void syncCalendar(Context context) {
        AppPreferences settings = MangaMemoApplication.getInstance().getSettings();
        ContentResolver resolver = context.getContentResolver();
        PublicationDatabase publicationDatabase = PublicationDatabase.openWritable(context);
        // Deleting the recorded events before inserting keeps one app event per publication across
        // repeated syncs.
        deleteEvents(resolver, publicationDatabase.getCalendarReferences());

        Map<Long, Long> references = new LinkedHashMap<>();
        for (Publication publication : publicationDatabase.getFollowedPublicationsByFilter(PublicationStatus.ReleaseFilter.ALL_FROM_TODAY)) {
            // midnight UTC, as the calendar provider wants for all-day events
            long start = publication.getPublicationDate().toCalendar().getTimeInMillis();
            ContentValues values = new ContentValues();
            values.put(Events.CALENDAR_ID, settings.getCalendarToUse());
            values.put(Events.TITLE, settings.getCalendarEventTitle());
            values.put(Events.EVENT_COLOR, settings.getCalendarEventColor());
            values.put(Events.ALL_DAY, 1);
            values.put(Events.EVENT_TIMEZONE, "UTC");
            values.put(Events.DTSTART, start);
            // Each all-day event spans exactly one day, ending at the next midnight UTC; e.g.
            // start 0 gives end 86400000.
            values.put(Events.DTEND, start + DateUtils.DAY_IN_MILLIS);
            // insert returns the new event's Uri; its trailing id becomes the key, and the start
            // time becomes the value.
            references.put(ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values)), start);
        }
        publicationDatabase.saveCalendarReferences(references, true);
        publicationDatabase.close();
    }

    public static void onCalendarIntegrationDisabled(Context context) {
        // Without calendar write permission, nothing is deleted and the stored references are
        // kept.
        if (PermissionHelper.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        PublicationDatabase publicationDatabase = PublicationDatabase.openWritable(context);
        deleteEvents(context.getContentResolver(), publicationDatabase.getCalendarReferences());
        publicationDatabase.saveCalendarReferences(null, true);
        publicationDatabase.close();
    }

    private static void deleteEvents(ContentResolver resolver, Map<Long, Long> references) {
        // Only the keys (event ids) are used here; the stored start times play no part.
        for (long eventId : references.keySet())
            resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
    }
}
