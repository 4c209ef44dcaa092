/*
 * Builds publication JSON and stores it through the app's own parser and database, so tests start
 * from data shaped like a real download. Each database call opens and closes its own writable
 * handle.
 */
package moe.obnezo.mangamemo;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.FollowedPublication;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.PublicationStatus;

/** Publications in the backend's JSON form, dated around today, stored as the app stores them. */
public final class TestData {

    private TestData() {
    }

    public static String publicationJson(long id, long idSerie, String title, String publisher, int monthOffset, int day) {
        return publicationJson(id, idSerie, title, publisher, monthOffset, day, null);
    }

    public static String publicationJson(long id, long idSerie, String title, String publisher, int monthOffset, int day,
                                         String extraFields) {
        // Only year and month come from the calendar. With monthOffset 1 in December, the month
        // wraps to January of the next year. MONTH is zero-based, hence the +1 below.
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, monthOffset);
        String date = String.format(Locale.ROOT, "%04d-%02d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day);
        // day is written unchecked, so 0 gives a -00 date. Strings are not escaped, so titles must
        // hold no quote or backslash. extraFields is raw JSON members, appended after a comma.
        return "{\"id\":" + id + ",\"idSerie\":" + idSerie + ",\"title\":\"" + title + "\",\"publisher\":\"" + publisher
                + "\",\"publicationDate\":\"" + date + "\"" + (extraFields == null ? "" : "," + extraFields) + "}";
    }

    public static List<Publication> savePublications(Context ctx, String... jsonObjects) throws IOException {
        List<Publication> publications = new ArrayList<>();
        for (String json : jsonObjects)
            publications.add(new Publication(new JsonReader(new StringReader(json))));
        PublicationDatabase db = PublicationDatabase.openWritable(ctx);
        db.replacePublications(publications, true);
        db.close();
        return publications;
    }

    public static void follow(Context ctx, Publication p, PublicationStatus.FollowStatus status) {
        // The status is set on the publication before it is wrapped.
        p.setFormat(status);
        FollowedPublication followed = new FollowedPublication(p);
        PublicationDatabase db = PublicationDatabase.openWritable(ctx);
        db.saveFollowedPublications(Collections.singletonList(followed));
        db.close();
    }
}
