/*
 * Opens the per-mode scheduler database, delegates schema creation and upgrades to SchedulerTable,
 * and can clear all reminder rows.
 */
package com.torterex.appagrapha.scheduler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SchedulerDatabaseHelper extends
SQLiteOpenHelper {
	private File databaseFile;

	/**
	 * Raising this makes Android call onUpgrade on an existing database with the old and new
	 * numbers.
	 */
	private static final int DATABASE_VERSION = 3;

	public SchedulerDatabaseHelper(Context context, String mode) {
		// The mode is part of the file name, so each mode gets its own separate database file.
		super(context, "appagrapha_scheduler_"+mode+".db", null, DATABASE_VERSION);
		
		String databaseName = "appagrapha_scheduler_"+mode+".db";
		databaseFile = context.getDatabasePath(databaseName);
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		SchedulerTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			int oldVersion, int newVersion) {
		SchedulerTable.onUpgrade(database, oldVersion, newVersion);
	}
	
	/**
	 * Deletes only the reminder rows; the table, its indexes and ANDROID_ALARMS are kept.
	 */
	public synchronized void resetDatabase() {
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();		
		database.execSQL("DELETE FROM SCHEDULED_REMINDERS");
		database.setTransactionSuccessful();
		database.endTransaction();
	}
}
