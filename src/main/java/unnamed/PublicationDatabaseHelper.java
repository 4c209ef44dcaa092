/*
 * Creates and upgrades the app's SQLite database at schema version 3: a publication catalogue, the
 * followed publications, news and calendar event references. Two triggers on followed_publication
 * make a series entry exclusive. Inserting a series row removes the other rows of that series, and
 * a non-series row is dropped silently while a series row for the same series exists.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PublicationDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * After a SERIES row is inserted, every non-series row with the same idSerie is deleted. For
	 * example, following a whole series clears its single-release and waiting rows.
	 */
	private static final String afterInsertTriggerSql = 
			  "CREATE TRIGGER trigger_insert_afterfollowed_publication AFTER INSERT "
			+ "ON followed_publication "
			+ "WHEN (NEW.status_code = " + PublicationStatus.FollowStatus.SERIES.getCode() + ") "
			+ "BEGIN "
			+ "DELETE FROM followed_publication "
			+ "WHERE idSerie = NEW.idSerie "
			+ "\tAND status_code <> " + PublicationStatus.FollowStatus.SERIES.getCode() + ";"
			+ "END";
	
	/**
	 * RAISE(IGNORE) abandons only the current insert without an error, so the caller's insert
	 * completes with no row written.
	 */
	private static final String beforeInsertTriggerSql = 
			  "CREATE TRIGGER trigger_insert_BEFOREfollowed_publication BEFORE INSERT "
			+ "ON followed_publication "
			+ "WHEN (NEW.status_code <> " + PublicationStatus.FollowStatus.SERIES.getCode() + ") "
			+ "BEGIN "
			+ "\tSELECT RAISE(IGNORE) "
			+ "\tWHERE EXISTS "
			+ "\t( "
			+ "\t\tSELECT 1 "
			+ "\t\tFROM followed_publication "
			+ "\t\tWHERE idSerie = NEW.idSerie "
			+ "\t\tAND status_code = " + PublicationStatus.FollowStatus.SERIES.getCode()
			+ "\t); "
			+ "END";

	public PublicationDatabaseHelper(Context context){
		// Version 3 must match the steps in onUpgrade; raising it needs a new step there as well
		// as in onCreate.
		super(context, "MangaMemo.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE publication ("
				+ "_id UNSIGNED INTEGER PRIMARY KEY NOT NULL, "
				+ "idSerie UNSIGNED INTEGER NOT NULL, "
				+ "title TEXT NOT NULL, "
				+ "original_title TEXT, "
				+ "transliterated_title TEXT, "
				+ "edition TEXT, "
				+ "sequence_value TEXT, "
				+ "publisher TEXT NOT NULL, "
				+ "publication_date DATE NOT NULL, "
				+ "publication_date_has_day BOOLEAN NOT NULL, "
				+ "writer TEXT, "
				+ "illustrator TEXT, "
				+ "description TEXT, "
				+ "image BOOLEAN NOT NULL, "
				+ "ASIN TEXT(10), "
				+ "ISBN TEXT(13), "
				+ "ISSN TEXT(13), "
				+ "ISSN_UPC_EAN_extension TEXT(5), "
				+ "price REAL, "
				+ "pages SHORT INTEGER, "
				+ "print TEXT, "
				+ "genre TEXT, "
				+ "demographic TEXT, "
				+ "size TEXT, "
				+ "matureContent BOOLEAN NOT NULL, "
				+ "complete BOOLEAN NOT NULL"
				+ ");");
		
		// A publication can be followed once per series, since the primary key pairs the
		// publication and series ids.
		db.execSQL("CREATE TABLE followed_publication ("
				+ "idPublication UNSIGNED INTEGER NOT NULL, "
				+ "idSerie UNSIGNED INTEGER NOT NULL, "
				+ "title TEXT NOT NULL, "
				+ "edition TEXT, "
				+ "sequence_value TEXT, "
				+ "publisher TEXT NOT NULL, "
				+ "status_code SHORT INTEGER NOT NULL, "
				+ "publication_date DATE, "
				+ "publication_date_has_day BOOLEAN, "
				+ "marked_to_delete BOOLEAN, "
				+ "PRIMARY KEY (idPublication, idSerie)"
				+ ");");
		
		db.execSQL("CREATE TABLE news ("
				+ "_id UNSIGNED INTEGER PRIMARY KEY NOT NULL, "
				+ "variant UNSIGNED SHORT INTEGER NOT NULL, "
				+ "summary TEXT NOT NULL, "
				+ "detail TEXT NOT NULL, "
				+ "source TEXT"
				+ ");");
		
		db.execSQL("CREATE TABLE calendar_event_reference ("
				+ "_id UNSIGNED INTEGER PRIMARY KEY NOT NULL, "
				+ "event_date DATE NOT NULL"
				+ ");");
		
		db.execSQL(afterInsertTriggerSql);
		db.execSQL(beforeInsertTriggerSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The steps apply cumulatively from the old version: a version 1 database gets both
		// tables, and a version 2 database gets only calendar_event_reference.
		if(oldVersion < 2){
			db.execSQL("CREATE TABLE news ("
					+ "_id UNSIGNED INTEGER PRIMARY KEY NOT NULL, "
					+ "variant UNSIGNED SHORT INTEGER NOT NULL, "
					+ "summary TEXT NOT NULL, "
					+ "detail TEXT NOT NULL, "
					+ "source TEXT"
					+ ");");
		}
		
		if(oldVersion < 3){
			db.execSQL("CREATE TABLE calendar_event_reference ("
					+ "_id UNSIGNED INTEGER PRIMARY KEY NOT NULL, "
					+ "event_date DATE NOT NULL"
					+ ");");
		}
	}

}
