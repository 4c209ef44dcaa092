/*
 * Stand-in for Android's calendar provider (authority com.android.calendar, CalendarContract),
 * which a device provides and Robolectric does not. It keeps the Calendars and Events tables, with
 * the columns the app uses, in an in-memory SQLite database, and asks for the calendar permissions
 * as the device's provider does. Register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
 * calendars are added through the ContentResolver, as an account's sync adapter adds them.
 */
package host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {
    private static final int TABLE = 0, ROW = 1;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String table : new String[]{"calendars", "events"}) {
            URIS.addURI(CalendarContract.AUTHORITY, table, TABLE);
            URIS.addURI(CalendarContract.AUTHORITY, table + "/#", ROW);
        }
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER)");
        database.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events.TITLE + " TEXT, "
                + Events.EVENT_COLOR + " INTEGER, " + Events.ALL_DAY + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT NOT NULL, "
                + Events.DTSTART + " INTEGER NOT NULL, " + Events.DTEND + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(table(uri, Manifest.permission.READ_CALENDAR), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insertOrThrow(table(uri, Manifest.permission.WRITE_CALENDAR), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table(uri, Manifest.permission.WRITE_CALENDAR), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The row is removed outright here. When an app that is not the sync adapter deletes an
        // event, the device's provider only sets the event's DELETED column and drops its
        // instances and reminders.
        return database.delete(table(uri, Manifest.permission.WRITE_CALENDAR), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI here, while the device's calendar provider names a
        // type for its calendar and event URIs.
        return null;
    }

    private String table(Uri uri, String permission) {
        getContext().enforceCallingOrSelfPermission(permission, null);
        if (URIS.match(uri) == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        if (URIS.match(uri) != ROW)
            return selection;
        // A row URI's id is ANDed with any selection here, while the device's provider allows no
        // selection together with an appended id.
        return Events._ID + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (URIS.match(uri) != ROW)
            return selectionArgs;
        List<String> args = new ArrayList<>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[args.size()]);
    }
}
