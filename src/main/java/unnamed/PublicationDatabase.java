/*
 * Stores and queries publication records, followed publications, news items and calendar event
 * references in a local SQLite database through one SQLiteDatabase handle opened by one of two
 * static factories. Bulk writes run inside transactions. replacePublications reloads the
 * publication table and then refreshes the title, edition, publisher and date copies kept in
 * followed_publication rows. Read methods join publication with followed_publication, matching a
 * publication either by its own id or, for series-wide follows, by its series id. They turn cursor
 * rows into model objects by column position, and dates are stored as Unix seconds that SQL
 * converts to local calendar dates before comparing. Callers get an instance from openWritable or
 * openReadable and call close when done.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import moe.obnezo.mangamemo.MangaMemoApplication;

/**
 * Wraps the database handle; the private constructor makes callers use the factories, so both
 * fields are set before any query method runs.
 */
public class PublicationDatabase
{
    /**
     * Handle used by every method except close; only openWritable and openReadable assign it.
     */
    private SQLiteDatabase database;
    /**
     * Helper that produced the handle; close goes through it rather than through the handle
     * itself.
     */
    private PublicationDatabaseHelper helper;

    private PublicationDatabase()
    {
        this.database = null;
        this.helper = null;
    }

    /**
     * Creates a new helper on each call and asks it for a writable handle, which
     * replacePublications, the save and delete methods and replaceNews need.
     */
    public static PublicationDatabase openWritable (Context context)
    {
        final PublicationDatabase dataSource = new PublicationDatabase();

        dataSource.helper = new PublicationDatabaseHelper (context);
        dataSource.database = dataSource.helper.getWritableDatabase();
        return dataSource;
    }

    /**
     * Same as openWritable but asks the helper for a readable handle, for callers that only run
     * the get methods.
     */
    public static PublicationDatabase openReadable (Context context)
    {
        final PublicationDatabase dataSource = new PublicationDatabase();

        dataSource.helper = new PublicationDatabaseHelper (context);
        dataSource.database = dataSource.helper.getReadableDatabase();
        return dataSource;
    }

    /**
     * Releases the database through the helper; the database field keeps its old reference, so the
     * instance is not reused after this call.
     */
    public void close()
    {
        helper.close();
    }

    /**
     * Writes the given publications with INSERT OR REPLACE inside one transaction, so a row that
     * collides with an existing one replaces it instead of failing. With resetDb the table is
     * emptied first, so afterwards it holds only the given publications. After committing, it
     * calls updateFollowedPublications so the copies cached in followed_publication match the new
     * rows. An empty list with resetDb leaves the table empty.
     */
    public void replacePublications (List<Publication> publications, boolean resetDb)
    {
        database.beginTransaction();

        // Runs inside the transaction started above, so the delete and the inserts commit
        // together.
        if (resetDb)
            database.delete ("publication", null, null);

        // The 26 placeholders match the column list one for one. The bind calls below must follow
        // the same order, because values are bound by position. readPublication with fullDetails
        // reads the columns back in this same order.
        final SQLiteStatement statement = database.compileStatement ("INSERT OR REPLACE INTO publication (" +
            "_id, " +
            "idSerie, " +
            "title, " +
            "original_title, " +
            "transliterated_title, " +
            "edition, " +
            "sequence_value, " +
            "publisher, " +
            "publication_date," +
            "publication_date_has_day, " +
            "writer, " +
            "illustrator, " +
            "description, " +
            "image, " +
            "ASIN, " +
            "ISBN, " +
            "ISSN, " +
            "ISSN_UPC_EAN_extension, " +
            "price, " +
            "pages, " +
            "print, " +
            "genre, " +
            "demographic, " +
            "size, " +
            "matureContent, " +
            "complete)" +
                "VALUES" +
                " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
            );
        // 1-based bind index, reset for each publication. Each field below advances it exactly
        // once, whether it binds a value or NULL, which keeps every later field on its own
        // placeholder.
        int columns;
        for (Publication publication : publications)
        {
            columns = 1;
            statement.bindLong (columns++, publication.getId());
            statement.bindLong (columns++, publication.getIdSeries());
            statement.bindString (columns++, publication.getTitle());
            // Optional text fields are bound as NULL when AppUtils.isNotEmpty rejects them, so
            // empty values are stored as NULL rather than as text.
            if (AppUtils.isNotEmpty (publication.getOriginalTitle()))
                statement.bindString (columns++, publication.getOriginalTitle());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getTransliteratedTitle()))
                statement.bindString (columns++, publication.getTransliteratedTitle());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getEdition()))
                statement.bindString (columns++, publication.getEdition());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getSequenceValue()))
                statement.bindString (columns++, publication.getSequenceValue());
            else
                statement.bindNull (columns++);
            // Title and publisher are bound without the empty check, so each publication must
            // supply them; bindString throws on a null value.
            statement.bindString (columns++, publication.getPublisher());
            PublicationDate publicationDate = publication.getPublicationDate();
            // Stored in whole seconds: 1234567890123 ms becomes 1234567890, and readPublication
            // multiplies by 1000 to get 1234567890000 ms back, losing the sub-second part.
            statement.bindLong (columns++, publicationDate.getTimeInMillis() / 1000);
            // Boolean flags are stored as 1 or 0; the reading side treats only 1 as true.
            statement.bindLong (columns++, publicationDate.hasDay() ? 1 : 0);
            if (AppUtils.isNotEmpty (publication.getWriter()))
                statement.bindString (columns++, publication.getWriter());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getIllustrator()))
                statement.bindString (columns++, publication.getIllustrator());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getDescription()))
                statement.bindString (columns++, publication.getDescription());
            else
                statement.bindNull (columns++);
            // Bound as 1 or 0; getPublicationIdsWithImage selects the rows where it is nonzero.
            statement.bindLong (columns++, publication.isImage() ? 1 : 0);
            if (AppUtils.isNotEmpty (publication.getAsin()))
                statement.bindString (columns++, publication.getAsin());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getIsbn()))
                statement.bindString (columns++, publication.getIsbn());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getIssn()))
                statement.bindString (columns++, publication.getIssn());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getIssnUpcEanExtension()))
                statement.bindString (columns++, publication.getIssnUpcEanExtension());
            else
                statement.bindNull (columns++);
            // NaN marks a missing price and is stored as NULL; any other float, including 0, is
            // stored as a number.
            if (!Float.isNaN (publication.getPrice()))
                statement.bindDouble (columns++, publication.getPrice());
            else
                statement.bindNull (columns++);
            // Short.MIN_VALUE marks an unknown page count and becomes NULL.
            if (publication.getPages() != Short.MIN_VALUE)
                statement.bindLong (columns++, publication.getPages());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getPrint()))
                statement.bindString (columns++, publication.getPrint());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getGenre()))
                statement.bindString (columns++, publication.getGenre());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getDemographic()))
                statement.bindString (columns++, publication.getDemographic());
            else
                statement.bindNull (columns++);
            if (AppUtils.isNotEmpty (publication.getSize()))
                statement.bindString (columns++, publication.getSize());
            else
                statement.bindNull (columns++);
            statement.bindLong (columns++, publication.isMatureContent() ? 1 : 0);
            statement.bindLong (columns++, publication.isComplete() ? 1 : 0);

            statement.executeInsert();
            // Resets every placeholder to NULL before the next publication is bound.
            statement.clearBindings();
        }
        // Marks the work as committed; endTransaction then commits the delete and all inserts at
        // once.
        database.setTransactionSuccessful();
        database.endTransaction();

        // Runs after the transaction has ended, as a separate step that opens its own transaction
        // only when something needs updating.
        updateFollowedPublications ();
    }

    /**
     * Returns publications dated from the first day of the previous month to the last day of the
     * next month, in local time, each with its follow status if it is followed. Example: when now
     * falls in month M, the window covers all of M-1, M and M+1. The ten selected columns are
     * exactly what readPublication reads when fullDetails is false, in the same order.
     */
    public List<Publication> getUpcomingPublications()
    {
        final StringBuilder queryBuilder = new StringBuilder ()
            .append ("SELECT")
            .append (" publication._id,")
            .append (" publication.idSerie,")
            .append (" publication.title,")
            .append (" publication.edition,")
            .append (" publication.sequence_value,")
            .append (" publication.publisher,")
            .append (" publication.publication_date,")
            .append (" publication.publication_date_has_day,")
            .append (" publication.image,")
            .append (" followed_publication.status_code")
            .append (" FROM publication")
            .append (" LEFT OUTER JOIN followed_publication")
            .append (" ON (")
            .append (" \t(publication._id = followed_publication.idPublication")
            .append (" \t\tAND followed_publication.status_code <> " + PublicationStatus.FollowStatus.SERIES.getCode() + ")")
            .append (" \tOR (publication.idSerie = followed_publication.idSerie")
            .append (" \t\tAND followed_publication.status_code = " + PublicationStatus.FollowStatus.SERIES.getCode() + ")")
            .append (" )")
            .append (" WHERE DATE(publication.publication_date, 'unixepoch', 'localtime') BETWEEN DATE('now','localtime','start of month','-1 month') AND DATE('now','localtime','start of month','+2 month','-1 day')")
            .append (" ORDER BY");

        // The user setting decides where publications without an exact day go. With "after",
        // has_day DESC puts every dated row (1) before every undated one (0) across the whole
        // window, because it is the first sort key. Any other value puts undated rows first.
        // Within each group, rows are sorted by date, title, sequence value and edition.
        if ("after".equalsIgnoreCase (MangaMemoApplication.getInstance().getSettings().getImpreciseOrder()))
            queryBuilder.append (" publication.publication_date_has_day DESC,");
        else
            queryBuilder.append (" publication.publication_date_has_day ASC,");
        queryBuilder.append
        (
            " publication.publication_date," +
                " publication.title," +
                " publication.sequence_value," +
                " publication.edition;"
        );

        // readPublications closes the cursor after reading all rows.
        final Cursor cursor = database.rawQuery (queryBuilder.toString(), null);

        return readPublications (cursor);
    }

    /**
     * Looks up one publication by _id with every stored column plus its follow status; returns
     * null when no row has that id.
     */
    public Publication getPublication (long id)
    {
        // publication.* is read by position in readPublication, so the table's column order must
        // match the INSERT column list in replacePublications, with status_code right after those
        // columns.
        final StringBuilder queryBuilder = new StringBuilder ()
            .append ("SELECT publication.*,")
            .append (" followed_publication.status_code")
            .append (" FROM publication")
            .append (" LEFT OUTER JOIN followed_publication")
                .append (" ON (")
                .append (" \t(publication._id = followed_publication.idPublication")
                .append (" \t\tAND followed_publication.status_code <> " + PublicationStatus.FollowStatus.SERIES.getCode() + ")")
                .append (" \tOR (publication.idSerie = followed_publication.idSerie")
                .append (" \t\tAND followed_publication.status_code = " + PublicationStatus.FollowStatus.SERIES.getCode() + ")")
                .append (" )")
            .append (" WHERE _id = ?;");

        final Cursor cursor = database.rawQuery (
            queryBuilder.toString(),
            new String[]
            {
                String.valueOf (id)
            });
        // Stays null when the cursor has no row.
        Publication publication = null;

        // Only the first row is used; if several followed rows match the same publication, the
        // join yields several rows and the rest are not read.
        if (cursor.moveToFirst())
            publication = readPublication (cursor, true);
        cursor.close();
        return publication;
    }

    /**
     * Reads every row in summary form and closes the cursor; an empty result gives an empty list,
     * not null.
     */
    private ArrayList<Publication> readPublications (Cursor cursor)
    {
        final ArrayList<Publication> queryResult = new ArrayList<>();

        if (cursor.moveToFirst())
        {
            do
            {
                // Summary form, because these queries do not select the extra detail columns.
                queryResult.add (readPublication (cursor, false));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return queryResult;
    }

    /**
     * Reads one row by position. The summary layout is id, series id, title, edition, sequence
     * value, publisher, date, has-day flag and image flag, then the optional status. With
     * fullDetails, the extra columns are read in between, at the positions the INSERT column list
     * gives them. The counter must advance in the same order as the SELECT lists, since one
     * skipped or extra increment shifts every later field.
     */
    private Publication readPublication (Cursor cursor, boolean fullDetails)
    {
        final Publication p = new Publication();
        int column = 0;

        p.setId (cursor.getLong (column++));
        p.setIdSeries (cursor.getLong (column++));
        p.setTitle (cursor.getString (column++));
        if (fullDetails)
            p.setOriginalTitle (cursor.getString (column++));
        if (fullDetails)
            p.setTransliteratedTitle (cursor.getString (column++));
        p.setEdition (cursor.getString (column++));
        p.setSequenceValue (cursor.getString (column++));
        p.setPublisher (cursor.getString (column++));
        // currentMonth only supplies an instance; its time is overwritten from the stored seconds
        // and its has-day flag from the next column.
        final PublicationDate publicationDate = PublicationDate.currentMonth();
        publicationDate.setTimeInMillis (cursor.getLong (column++) * 1000);
        publicationDate.setHasDay (cursor.getInt (column++) == 1);
        p.setPublicationDate (publicationDate);
        if (fullDetails)
            p.setWriter (cursor.getString (column++));
        if (fullDetails)
            p.setIllustrator (cursor.getString (column++));
        if (fullDetails)
            p.setDescription (cursor.getString (column++));
        p.setImage (cursor.getInt (column++) == 1);
        if (fullDetails)
            p.setAsin (cursor.getString (column++));
        if (fullDetails)
            p.setIsbn (cursor.getString (column++));
        if (fullDetails)
            p.setIssn (cursor.getString (column++));
        if (fullDetails)
            p.setIssnUpcEanExtension (cursor.getString (column++));
        if (fullDetails)
            p.setPrice (cursor.getFloat (column++));
        if (fullDetails)
            p.setPages (cursor.getShort (column++));
        if (fullDetails)
            p.setPrint (cursor.getString (column++));
        if (fullDetails)
            p.setGenre (cursor.getString (column++));
        if (fullDetails)
            p.setDemographic (cursor.getString (column++));
        if (fullDetails)
            p.setSize (cursor.getString (column++));
        if (fullDetails)
            p.setMatureContent (cursor.getInt (column++) == 1);
        // After this point the counter sits on status_code, which every query placing it puts
        // last.
        if (fullDetails)
            p.setComplete (cursor.getInt (column++) == 1);

        // con il LEFT OUTER JOIN su followed_publication lo status_code e' nullo per le pubblicazioni non seguite
        if (! cursor.isNull (column))
            p.setFormat (statusFromCode (cursor.getShort (column++)));
        return p;
    }

    /**
     * Returns only followed publications. The comma join keeps a publication only when a followed
     * row matches it by its own id with SINGLE_RELEASE status, or by its series id with SERIES
     * status, so rows with any other status, such as WAITING, are left out. The filter then
     * narrows the rows by local date, and the result is sorted by date, title, sequence value and
     * edition.
     */
    public ArrayList<Publication> getFollowedPublicationsByFilter (PublicationStatus.ReleaseFilter filter)
    {
        final StringBuilder queryBuilder = new StringBuilder ()
            .append ("SELECT publication._id,")
            .append (" publication.idSerie,")
            .append (" publication.title,")
            .append (" publication.edition,")
            .append (" publication.sequence_value,")
            .append (" publication.publisher,")
            .append (" publication.publication_date,")
            .append (" publication.publication_date_has_day,")
            .append (" publication.image,")
            .append (" followed_publication.status_code")
            .append (" FROM publication, followed_publication")
            .append (" WHERE")
            // lista pubblicazioni seguite:
            // - per singola uscita se l'id della pubblicazione e' uguale a quello presente nella riga del db
            // - se seguita per serie se l'id della serie della pubblicazione e' uguale a quello presente nella riga del db
            .append (" \t((publication._id = followed_publication.idPublication")
            .append (" \t\tAND followed_publication.status_code = " + PublicationStatus.FollowStatus.SINGLE_RELEASE.getCode() + ")")
            .append (" \tOR (publication.idSerie = followed_publication.idSerie")
            .append (" \t\tAND followed_publication.status_code = " + PublicationStatus.FollowStatus.SERIES.getCode() + "))");
        // CURRENT_MONTH_IMPRECISE_DATES keeps rows in the current calendar month that have no
        // exact day. TODAY keeps rows whose exact day is today's local date. ALL_FROM_TODAY keeps
        // rows from today to the last day of next month, whatever their day flag. Any other filter
        // value adds no date condition.
        switch (filter)
        {
            case CURRENT_MONTH_IMPRECISE_DATES:
                queryBuilder.append (" \tAND DATE(publication.publication_date, 'unixepoch', 'localtime') BETWEEN DATE('now','localtime','start of month') AND DATE('now','localtime','start of month','+1 month','-1 day')");
                queryBuilder.append (" \tAND NOT publication.publication_date_has_day");
                break;
            case TODAY:
                queryBuilder.append (" \tAND DATE(publication.publication_date, 'unixepoch', 'localtime') = DATE('now','localtime')");
                queryBuilder.append (" \tAND publication.publication_date_has_day");
                break;
            case ALL_FROM_TODAY:
                // Example: if today is day 20 of month M, the range runs from day 20 of M to the
                // last day of M+1.
                queryBuilder.append (" \tAND DATE(publication.publication_date, 'unixepoch', 'localtime') BETWEEN DATE('now','localtime') AND DATE('now','localtime','start of month','+2 month','-1 day')");
        }
        queryBuilder.append
        (
            " ORDER BY publication.publication_date," +
                " publication.title," +
                " publication.sequence_value," +
                " publication.edition;"
        );

        final Cursor cursor = database.rawQuery (queryBuilder.toString(), null);

        return readPublications (cursor);
    }

    /**
     * Collects the ids of rows whose image flag is nonzero; the set holds no duplicates and keeps
     * the order the query returns.
     */
    public LinkedHashSet<Long> getPublicationIdsWithImage()
    {
        final LinkedHashSet<Long> publicationIds = new LinkedHashSet<>();
        final Cursor cursor = database.rawQuery
        (
            "SELECT _id" +
                " FROM publication" +
                " WHERE image;",
                null
        );
        if (cursor.moveToFirst())
        {
            do
            {
                publicationIds.add (cursor.getLong (0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return publicationIds;
    }

    /**
     * Builds a followed_publication row. A series-wide follow stores idPublication 0 and leaves
     * out the sequence value and the date, so one row stands for the whole series. Other statuses
     * store the specific publication id and its date in seconds.
     */
    private ContentValues toContentValues (FollowedPublication followedPublication)
    {
        final ContentValues values = new ContentValues();

        if (followedPublication.getStatus() == PublicationStatus.FollowStatus.SERIES)
            values.put ("idPublication", 0);
        else
            values.put ("idPublication", followedPublication.getPublicationId());
        values.put ("idSerie", followedPublication.getSerieId());
        values.put ("title", followedPublication.getTitle());
        values.put ("edition", followedPublication.getEdition());
        if (followedPublication.getStatus() != PublicationStatus.FollowStatus.SERIES)
            values.put ("sequence_value", followedPublication.getSequenceValue());
        values.put ("publisher", followedPublication.getPublisher());
        values.put ("status_code", followedPublication.getStatus().getCode());
        if (followedPublication.getStatus() != PublicationStatus.FollowStatus.SERIES)
        {
            final PublicationDate publicationDate = followedPublication.getPublicationDate();
            values.put ("publication_date", publicationDate.getTimeInMillis() / 1000L);
            values.put ("publication_date_has_day", publicationDate.hasDay());
        }
        values.put ("marked_to_delete", followedPublication.isMarkedToDelete());
        return values;
    }

    /**
     * Inserts each followed publication in one transaction with CONFLICT_REPLACE, so a row that
     * collides with an existing one on a uniqueness constraint replaces it instead of aborting the
     * batch.
     */
    public void saveFollowedPublications (List<FollowedPublication> followedPublications)
    {
        database.beginTransaction();
        for (FollowedPublication followedPublication : followedPublications)
        {
            final ContentValues values = toContentValues (followedPublication);
            database.insertWithOnConflict ("followed_publication",
                    null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns every followed row ordered by title, reading SELECT * by position. The columns are
     * taken in this order: idPublication, idSerie, title, edition, sequence_value, publisher,
     * status_code, publication_date, publication_date_has_day, marked_to_delete.
     */
    public List<FollowedPublication> getFollowedList()
    {
        final List<FollowedPublication> followedList = new ArrayList<> ();
        final Cursor cursor = database.rawQuery ("SELECT * FROM followed_publication ORDER BY title;", null);

        if (cursor.moveToFirst())
        {
            do
            {
                final FollowedPublication followedPublication = new FollowedPublication();
                int column = 0;
                followedPublication.setPublicationId (cursor.getLong (column++));
                followedPublication.setSerieId (cursor.getLong (column++));
                followedPublication.setTitle (cursor.getString (column++));
                followedPublication.setEdition (cursor.getString (column++));
                // Empty text read back becomes null, so callers see one value for a missing
                // edition whether the row held NULL or an empty string.
                if (! AppUtils.isNotEmpty (followedPublication.getEdition()))
                    followedPublication.setEdition (null);
                followedPublication.setSequenceValue (cursor.getString (column++));
                if (! AppUtils.isNotEmpty (followedPublication.getSequenceValue()))
                    followedPublication.setSequenceValue (null);
                followedPublication.setPublisher (cursor.getString (column++));
                followedPublication.setStatus (statusFromCode (cursor.getShort (column++)));
                // Series rows carry no date, so column += 2 skips the two date columns and keeps
                // marked_to_delete at the right index; no PublicationDate is set on those objects.
                if (followedPublication.getStatus() != PublicationStatus.FollowStatus.SERIES)
                {
                    final PublicationDate publicationDate = PublicationDate.currentMonth();
                    publicationDate.setTimeInMillis(cursor.getLong (column++) * 1000L);
                    publicationDate.setHasDay(cursor.getInt(column++) == 1);
                    followedPublication.setPublicationDate(publicationDate);
                }
                else
                    column += 2;
                followedPublication.setMarkedToDelete (cursor.getInt (column++) == 1);
                followedList.add (followedPublication);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return followedList;
    }

    /**
     * Deletes each row that matches both ids, in one transaction. For a series follow the stored
     * idPublication is 0 (see toContentValues), so the object must carry 0, as those returned by
     * getFollowedList do. An id pair with no row deletes nothing.
     */
    public void deleteFollowedPublications (List<FollowedPublication> followedPublications)
    {
        database.beginTransaction();
        for (FollowedPublication followedPublication : followedPublications)
        {
            database.delete ("followed_publication",
                "idPublication = ?" +
                " AND idSerie = ?",
                new String[]
                {
                    String.valueOf (followedPublication.getPublicationId()),
                    String.valueOf (followedPublication.getSerieId())
                });
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Refreshes the cached copies in followed_publication after a publication reload. The inner
     * query pairs each followed row with its publication by both ids, or with every publication in
     * its series when the row is a series follow. It keeps only pairs whose title, edition or
     * publisher differ, or, for non-series rows, whose sequence value, date or has-day flag
     * differ. GROUP BY collapses these pairs to one per followed row, so a changed series follow
     * is updated once, with values SQLite takes from one of the grouped rows.
     */
    private void updateFollowedPublications()
    {
        final String followedTable = "followed_publication fp";
        final String publicationTable = "publication p";
        final String cIdPublication = "idPublication";
        final String cIdSerie = "idSerie";
        final String cTitle = "title";
        final String cEdition = "edition";
        final String cSequenceValue = "sequence_value";
        final String cPublisher = "publisher";
        final String cStatus = "status_code";
        final String cPublicationDate = "publication_date";
        final String cPublicationHasDay = "publication_date_has_day";
        // Used inside the change test so the sequence value and date are compared only for
        // non-series rows, which are the only rows that cache them.
        final String statusCondition = "fp." + cStatus + " <> " + PublicationStatus.FollowStatus.SERIES.getCode();
        // For series follows, the CASE expressions return NULL for the sequence value and date,
        // matching how toContentValues leaves them out. ifnull maps NULL to an empty string before
        // edition and sequence value are compared, because in SQL NULL <> 'x' yields NULL and
        // would not count as a change. A NULL on one side and an empty string on the other
        // therefore count as equal.
        final Cursor cursor = database.rawQuery
        (
            "SELECT * FROM (" +
                " \tSELECT" +
                " \t\tfp." + cIdPublication + ", fp." + cIdSerie + ", p." + cTitle + ", p." + cEdition + "," +
                " \t\tCASE WHEN fp." + cStatus + " = " + PublicationStatus.FollowStatus.SERIES.getCode() + " THEN NULL ELSE p." + cSequenceValue + " END as " + cSequenceValue + "," +
                " \t\tp." + cPublisher + "," +
                " \t\tCASE WHEN fp." + cStatus + " = " + PublicationStatus.FollowStatus.SERIES.getCode() + " THEN NULL ELSE p." + cPublicationDate + " END as " + cPublicationDate + "," +
                " \t\tCASE WHEN fp." + cStatus + " = " + PublicationStatus.FollowStatus.SERIES.getCode() + " THEN NULL ELSE p." + cPublicationHasDay + " END as " + cPublicationHasDay +
                " \tFROM " + followedTable + ", " + publicationTable +
                " \tWHERE" +
                " \t\t((fp." + cIdPublication + " = p._id AND fp." + cIdSerie + " = p." + cIdSerie + ") OR (fp." + cIdSerie + " = p." + cIdSerie + " AND fp." + cStatus + " = " + PublicationStatus.FollowStatus.SERIES.getCode() + "))" +
                " \t\tAND (" +
                " \t\t\tfp." + cTitle + " <> p." + cTitle +
                " \t\t\tOR ifnull(fp." + cEdition + ", \"\") <> ifnull(p." + cEdition + ", \"\")" +
                " \t\t\tOR fp." + cPublisher + " <> p." + cPublisher +
                " \t\t\tOR (" +
                " \t\t\t\t" + statusCondition +
                " \t\t\t\tAND (" +
                " \t\t\t\t\tifnull(fp." + cSequenceValue + ", \"\") <> ifnull(p." + cSequenceValue + ", \"\")" +
                " \t\t\t\t\tOR fp." + cPublicationDate + " <> p." + cPublicationDate +
                " \t\t\t\t\tOR fp." + cPublicationHasDay + " <> p." + cPublicationHasDay +
                " \t\t\t\t)" +
                " \t\t\t)" +
                " \t\t)" +
                " ) GROUP BY idPublication, idSerie;", null);

        // The transaction opens only when at least one row needs updating, and all the updates
        // commit together.
        if (cursor.moveToFirst())
        {
            database.beginTransaction();
            do
            {
                final ContentValues values = new ContentValues();
                int column = 0;
                // These two ids only select the followed row to update; they are not written back.
                final long idPublication = cursor.getLong (column++);
                final long idSerie = cursor.getLong (column++);

                values.put (cTitle, cursor.getString (column++));
                values.put (cEdition, cursor.getString (column++));
                values.put (cSequenceValue, cursor.getString (column++));
                values.put (cPublisher, cursor.getString (column++));
                // For series rows these columns come back NULL from the CASE expressions and are
                // written as NULL.
                values.put (cPublicationDate, cursor.isNull (column) ? null : cursor.getLong (column++));
                values.put (cPublicationHasDay, cursor.isNull (column) ? null : (cursor.getInt (column++) == 1));
                database.update
                (
                    "followed_publication", values,
                    cIdPublication + " = ?" +
                    " AND " + cIdSerie + " = ?",
                    new String[]
                    {
                        String.valueOf (idPublication),
                        String.valueOf (idSerie)
                    }
                );
            } while (cursor.moveToNext());
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        cursor.close();
    }

    /**
     * Replaces the whole news table inside one transaction: old rows are deleted first, then each
     * item is inserted. If the list repeats an id, INSERT OR REPLACE keeps the last one. An empty
     * list leaves the table empty.
     */
    public void replaceNews (List<News> newsList)
    {
        database.beginTransaction();
        database.delete ("news", null, null);
        final SQLiteStatement statement = database.compileStatement ("INSERT OR REPLACE INTO news (" +
                "_id, " +
                "variant, " +
                "summary, " +
                "detail, " +
                "source)" +
            " VALUES" +
                " (?,?,?,?,?);"
        );
        for (News news : newsList)
        {
            // The fixed indexes match the five placeholders. Summary and detail must be non-null,
            // since bindString rejects null, while an empty source is stored as NULL.
            statement.bindLong (1, news.getId());
            statement.bindLong (2, news.getVariant());
            statement.bindString (3, news.getSummary());
            statement.bindString (4, news.getDetail());
            if (AppUtils.isNotEmpty (news.getSource()))
                statement.bindString (5, news.getSource());
            else
                statement.bindNull (5);
            statement.executeInsert();
            statement.clearBindings();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Compares incoming news with the stored table, without writing anything, and returns the
     * items that are new or revised. The query yields 1 when no stored row has the same id with a
     * variant at least as high, and 0 otherwise. Example: with id 5 stored at variant 2, an
     * incoming id 5 at variant 3 finds no row with variant >= 3 and is returned; at variant 2 it
     * finds the stored row and is skipped. An id that is not stored is always returned. Input
     * order is kept.
     */
    public ArrayList<News> getNewerNews (List<News> newsList)
    {
        final ArrayList<News> newerNews = new ArrayList<>();
        final String queryStatement = "SELECT CASE WHEN COUNT(_id) <> 0 THEN 0 ELSE 1 END" +
            " FROM news" +
            " WHERE _id = ? AND variant >= ?;";
        for (News news : newsList)
        {
            // One query per item; the COUNT aggregate returns exactly one row, so moveToFirst
            // succeeds even when nothing matches.
            final Cursor cursor = database.rawQuery (
                queryStatement,
                new String[]
                {
                    Long.toString (news.getId()),
                    Short.toString (news.getVariant())
                });
            if (cursor.moveToFirst())
            {
                if (cursor.getInt (0) == 1)
                    newerNews.add (news);
            }
            cursor.close();
        }
        return newerNews;
    }

    /**
     * For each month of the three-month local window (previous, current, next), returns the number
     * of publications and the sum of their prices, keyed by month. SUBSTR(..., 1, 7) cuts the
     * local date to its year-month prefix, which serves as the grouping key and is the string
     * queryMonthlyTotals parses. SUM skips NULL prices, so publications without a price add to the
     * count but not to the total.
     */
    public Map<PublicationDate, Pair<Short, Float>> getMonthlyPriceTotals()
    {
        final StringBuilder queryBuilder = new StringBuilder ()
            .append ("SELECT SUBSTR(DATE(publication.publication_date, 'unixepoch', 'localtime'), 1, 7), count(*), SUM(publication.price)")
            .append (" FROM publication")
            .append (" WHERE DATE(publication.publication_date, 'unixepoch', 'localtime') BETWEEN DATE('now','localtime','start of month','-1 month') AND DATE('now','localtime','start of month','+2 month','-1 day')")
            .append (" GROUP BY SUBSTR(DATE(publication.publication_date, 'unixepoch', 'localtime'), 1, 7)")
            .append (" ORDER BY publication.publication_date;");

        return queryMonthlyTotals (queryBuilder.toString());
    }

    /**
     * Starts every FollowStatus at zero, so statuses with no rows still appear, in enum
     * declaration order. The grouped counts from followed_publication then overwrite those zeros.
     */
    public Map<PublicationStatus.FollowStatus, Short> getStatusCounts()
    {
        final Map<PublicationStatus.FollowStatus, Short> statusCounts = new LinkedHashMap<>();

        for (PublicationStatus.FollowStatus statusCode : PublicationStatus.FollowStatus.values())
            statusCounts.put (statusCode, (short) 0);
        final StringBuilder queryBuilder = new StringBuilder ()
            .append ("SELECT status_code, COUNT(*)")
            .append (" FROM followed_publication")
            .append (" GROUP BY status_code;");
        final Cursor cursor = database.rawQuery (queryBuilder.toString(), null);

        if (cursor.moveToFirst())
        {
            do
            {
                final short code = cursor.getShort (0);
                final PublicationStatus.FollowStatus status;

                // Unknown codes are logged and skipped; continue inside the do-while jumps to the
                // moveToNext condition, so the loop goes on with the next row. Unlike
                // statusFromCode, nothing falls back to SERIES here.
                if (code == PublicationStatus.FollowStatus.WAITING.getCode())
                    status = PublicationStatus.FollowStatus.WAITING;
                else if (code == PublicationStatus.FollowStatus.SINGLE_RELEASE.getCode())
                    status = PublicationStatus.FollowStatus.SINGLE_RELEASE;
                else if (code == PublicationStatus.FollowStatus.SERIES.getCode())
                    status = PublicationStatus.FollowStatus.SERIES;
                else
                {
                    Log.e ("MangaMemo", "Il valore letto dal db \"" + code + "\" non e' valido per l'enum FollowStatus");
                    continue;
                }
                statusCounts.put (status, cursor.getShort (1));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return statusCounts;
    }

    /**
     * Same monthly count and price sum as getMonthlyPriceTotals, but over followed publications
     * only and with no date window, so every month with a followed release appears. AND binds
     * tighter than OR, so the WHERE clause reads as (own id matches and status is not SERIES) or
     * (series id matches and status is SERIES).
     */
    public Map<PublicationDate, Pair<Short, Float>> getMonthlyFollowedTotals()
    {
        final String statusCondition = " \t\tAND followed_publication.status_code ";
        final String query = "SELECT SUBSTR(DATE(publication.publication_date, 'unixepoch', 'localtime'), 1, 7), count(*), SUM(publication.price)" +
        " FROM publication, followed_publication" +
        " WHERE" +
            " \tpublication._id = followed_publication.idPublication" +
            statusCondition + "<> " + PublicationStatus.FollowStatus.SERIES.getCode() +
            " \tOR publication.idSerie = followed_publication.idSerie" +
            statusCondition + "= " + PublicationStatus.FollowStatus.SERIES.getCode() +
        " GROUP BY SUBSTR(DATE(publication.publication_date, 'unixepoch', 'localtime'), 1, 7)" +
            " ORDER BY publication.publication_date;";

        return queryMonthlyTotals (query);
    }

    /**
     * Splits each key into year and month and pairs it with the row count and the price sum; the
     * LinkedHashMap keeps the query's order.
     */
    private Map<PublicationDate, Pair<Short, Float>> queryMonthlyTotals (String query)
    {
        final Map<PublicationDate, Pair<Short, Float>> monthlyTotals = new LinkedHashMap<>();
        final Cursor cursor = database.rawQuery (query, null);

        if (cursor.moveToFirst())
        {
            do
            {
                // la prima colonna e' nel formato "yyyy-MM"
                final String[] dateFragments = cursor.getString (0).split ("-");
                // The month part is reduced by one before it reaches the constructor, so a key
                // whose month is 07 passes 6.
                final PublicationDate monthDate = new PublicationDate (Integer.parseInt (dateFragments[0]), Integer.parseInt (dateFragments[1]) - 1);
                monthlyTotals.put (monthDate, new Pair<> (cursor.getShort (1), cursor.getFloat (2)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return monthlyTotals;
    }

    /**
     * Counts followed publications per publisher for one month, most issues first. yearAndMonth
     * must be "yyyy-MM": appending "-01" gives the first day, and that value plus one month minus
     * one day gives the last, so both ends of the month are included. A month with no followed
     * releases gives an empty map.
     */
    public Map<String, Short> getPublisherCountsForFollowedMonth (String yearAndMonth)
    {
        final Map<String, Short> publisherCounts = new LinkedHashMap<>();

        final String query =
        "SELECT * FROM (" +
            " \tSELECT publication.publisher, COUNT(*) AS issues" +
            " \tFROM publication, followed_publication" +
            " \tWHERE " +
            " \t\t((publication._id = followed_publication.idPublication" +
            " \t\t\tAND followed_publication.status_code <> " + PublicationStatus.FollowStatus.SERIES.getCode() + ")" +
            " \t\tOR (publication.idSerie = followed_publication.idSerie" +
            " \t\t\tAND followed_publication.status_code = " + PublicationStatus.FollowStatus.SERIES.getCode() + "))" +
            " \t\tAND DATE(publication.publication_date, 'unixepoch', 'localtime') BETWEEN DATE(?) AND DATE(?,'+1 month','-1 day')" +
            " \tGROUP BY publication.publisher" +
        " ) ORDER BY issues DESC;";

        // Both parameters are the same first-of-month string, because the SQL derives the end of
        // the month from it.
        final Cursor cursor = database.rawQuery (query, new String[]
            {
                yearAndMonth + "-01",
                yearAndMonth + "-01"
            });

        if (cursor.moveToFirst())
        {
            do
            {
                publisherCounts.put (cursor.getString (0), cursor.getShort (1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return publisherCounts;
    }

    /**
     * Same per-publisher count as getPublisherCountsForFollowedMonth, but over every publication
     * in the month, followed or not.
     */
    public Map<String, Short> getPublisherCountsForMonth (String yearAndMonth)
    {
        final Map<String, Short> publisherCounts = new LinkedHashMap<>();

        final String query =
        "SELECT * FROM (" +
            " \tSELECT publisher, COUNT(*) AS issues" +
            " \tFROM publication" +
            " \tWHERE DATE(publication_date, 'unixepoch', 'localtime') BETWEEN DATE(?) AND DATE(?,'+1 month','-1 day')" +
            " \tGROUP BY publisher" +
            " ) ORDER BY issues DESC;";

        final Cursor cursor = database.rawQuery (query, new String[]
            {
                yearAndMonth + "-01",
                yearAndMonth + "-01"
            });

        if (cursor.moveToFirst())
        {
            do
            {
                publisherCounts.put (cursor.getString (0), cursor.getShort (1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return publisherCounts;
    }

    /**
     * Stores calendar event references, each an _id with an event date, in one transaction. With
     * resetDb the table is cleared first, so a null map then leaves it empty; a null map without
     * resetDb changes nothing.
     */
    public void saveCalendarReferences (Map<Long, Long> calendarReferences, boolean resetDb)
    {
        database.beginTransaction();
        if (resetDb)
            database.delete ("calendar_event_reference", null, null);
        if (calendarReferences != null)
        {
            final SQLiteStatement statement = database.compileStatement
            (
                "INSERT INTO calendar_event_reference (" +
                    "_id, " +
                    "event_date)" +
                " VALUES" + " (?, ?);"
            );
            for (Map.Entry<Long, Long> calendarReference : calendarReferences.entrySet())
            {
                // Keys and values are unboxed for binding, so a null key or value in the map
                // throws a NullPointerException before the insert.
                statement.bindLong (1, calendarReference.getKey());
                statement.bindLong (2, calendarReference.getValue());
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns every stored reference as _id mapped to event_date, in the order the query returns
     * the rows.
     */
    public Map<Long, Long> getCalendarReferences()
    {
        final Map<Long, Long> calendarReferences = new LinkedHashMap<>();
        final Cursor cursor = database.rawQuery
        (
            "SELECT _id, event_date" +
                " FROM calendar_event_reference;", null
        );

        if (cursor.moveToFirst())
        {
            do
            {
                calendarReferences.put (cursor.getLong (0), cursor.getLong (1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return calendarReferences;
    }

    /**
     * Maps a stored code to its status. Any code that is neither WAITING nor SINGLE_RELEASE,
     * unknown ones included, becomes SERIES, unlike getStatusCounts, which logs and skips such
     * codes.
     */
    private PublicationStatus.FollowStatus statusFromCode (short code)
    {
        return (code == PublicationStatus.FollowStatus.WAITING.getCode()
            ? PublicationStatus.FollowStatus.WAITING
            : (code == PublicationStatus.FollowStatus.SINGLE_RELEASE.getCode()
                ? PublicationStatus.FollowStatus.SINGLE_RELEASE
                : PublicationStatus.FollowStatus.SERIES));
    }
}
