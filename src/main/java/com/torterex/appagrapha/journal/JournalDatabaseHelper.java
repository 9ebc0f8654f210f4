/*
 * Opens and versions a per-mode SQLite journal database and hands table creation and upgrades to
 * JournalTable.
 */
package com.torterex.appagrapha.journal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class JournalDatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 2;
	private File databaseFile;
	
	public JournalDatabaseHelper(Context context, String mode) {
		// The file name is appagrapha_journal_ plus the mode; version 2 makes the framework call
		// onUpgrade for databases still at version 1.
		super(context, "appagrapha_journal_"+mode+".db", null, DATABASE_VERSION);
		String filename = "appagrapha_journal_"+mode+".db";
		databaseFile = context.getDatabasePath(filename);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		JournalTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		JournalTable.onUpgrade(database, oldVersion, newVersion);
	}

	/**
	 * Deletes every journal row in one transaction while keeping the table and its indexes;
	 * synchronized so resets on this helper don't interleave.
	 */
	public synchronized void resetDatabase() {
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		database.execSQL("DELETE FROM JOURNAL_ENTRIES");
		database.setTransactionSuccessful();
		database.endTransaction();	
	}

}
