/*
 * Holds the SQL that creates, drops and upgrades the SCHEDULED_REMINDERS and ANDROID_ALARMS
 * tables, called from SchedulerDatabaseHelper's create and upgrade hooks.
 */
package com.torterex.appagrapha.scheduler;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SchedulerTable {
	public static void onCreate(SQLiteDatabase database) {
		// A fresh database gets the version-3 layout directly, END_TIME and TIMEZONE included, so
		// onUpgrade never runs for it. The UNIQUE clause is the constraint that Scheduler's
		// CONFLICT_REPLACE insert resolves against.
		database.execSQL("CREATE TABLE IF NOT EXISTS SCHEDULED_REMINDERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, MEDICATION_ID TEXT, MEDICATION_NAME STRING, NDC TEXT, FORM STRING, DOSAGE STRING, START_TIME INTEGER , INTERVAL INTEGER, ANDROID_TIMER_ID INTEGER, ANDROID_TIMER_SET INTEGER, END_TIME INTEGER, TIMEZONE TEXT, UNIQUE(MEDICATION_ID, START_TIME, INTERVAL))");
		database.execSQL("CREATE TABLE IF NOT EXISTS ANDROID_ALARMS (ID INTEGER PRIMARY KEY AUTOINCREMENT, JOURNAL_ENTRY_ID INTEGER, ANDROID_TIMER_ID INTEGER, TIMESTAMP INTEGER)");
		// Indexes on medication ID serve the lookups by MEDICATION_ID in Scheduler's duplicate
		// check and per-medication delete.
		database.execSQL("CREATE INDEX SCHEDULED_REMINDERS_MED_ID ON SCHEDULED_REMINDERS(MEDICATION_ID);");
		database.execSQL("CREATE INDEX SCHEDULED_REMINDERS_MED_NAME ON SCHEDULED_REMINDERS(MEDICATION_NAME);");
	}

	/**
	 * Drops both tables, so all reminder and alarm rows are lost.
	 */
	public static void onDrop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE SCHEDULED_REMINDERS");
		database.execSQL("DROP TABLE ANDROID_ALARMS");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// Each branch handles one version step, and an older database takes every step after it.
		if (oldVersion < 2 && newVersion >= 2) {
			Log.v("SchedulerTable", "Adding end_time column...");
			database.execSQL("ALTER TABLE SCHEDULED_REMINDERS ADD COLUMN END_TIME INTEGER");
			Log.v("SchedulerTable", "Adding end time column...");
		}
		if (oldVersion < 3 && newVersion >= 3) {
			database.execSQL("ALTER TABLE SCHEDULED_REMINDERS ADD COLUMN TIMEZONE TEXT");
		}
	}
}
