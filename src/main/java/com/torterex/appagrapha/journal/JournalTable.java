package com.torterex.appagrapha.journal;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JournalTable {
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS JOURNAL_ENTRIES (" +
								"ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
								"TYPE INTEGER, " +
								"TIMESTAMP INTEGER, " + 
								"FEELING STRING, " +
								"RELATED_ENTRY INTEGER, " +
								"MEDICATION_NAME STRING, " +
								"MEDICATION_ID TEXT, " +
								"RELATED_TIMESTAMP INTEGER, " +
								"FORM STRING, " + 
								"DOSAGE STRING, " +
								"REASON STRING, " +
								"NDC TEXT" +
						")");
		// A new database is created at the current version, so it gets the version 2 indexes here.
		onUpgrade(database, 1, 2);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// If we're upgrading from 1 to 2, create indexes on the timestamp, medication id, medication name and type fields
		if(oldVersion==1&&newVersion==2) {
			Log.v("JournalTable", "Creating indexes...");
			// Plain CREATE INDEX fails if the index already exists, so this step must run only
			// once per database.
			database.execSQL("CREATE INDEX JOURNAL_TIMESTAMP_IDX ON JOURNAL_ENTRIES(TIMESTAMP);");
			database.execSQL("CREATE INDEX JOURNAL_MED_ID ON JOURNAL_ENTRIES(MEDICATION_ID);");
			database.execSQL("CREATE INDEX JOURNAL_MED_NAME ON JOURNAL_ENTRIES(MEDICATION_NAME);");
			database.execSQL("CREATE INDEX JOURNAL_TYPE ON JOURNAL_ENTRIES(TYPE);");
			Log.v("JournalTable", "Done creating indexes!");
		}
	}
	
	/**
	 * Removes the table and all its rows. Without IF EXISTS, it fails when the table is absent.
	 */
	public static void onDrop(SQLiteDatabase database) {
		database.execSQL( "DROP TABLE JOURNAL_ENTRIES" );
	}
}
