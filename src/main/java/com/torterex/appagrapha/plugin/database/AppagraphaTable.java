/*
 * Holds the schema statements that SQLiteOpenHelper runs: creating the SETTINGS table with an
 * index on NAME, and adding indexes when upgrading.
 */
package com.torterex.appagrapha.plugin.database;

import android.database.sqlite.SQLiteDatabase;

public class AppagraphaTable {

  public static void onCreate(SQLiteDatabase db) {

    // UNIQUE(NAME) allows only one row per setting name, and inserting a duplicate name violates
    // that constraint.
    db.execSQL("CREATE TABLE IF NOT EXISTS SETTINGS ("
                   + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "NAME STRING, "
                   + "VALUE TEXT, "
                   + "UNIQUE(NAME))");
    db.execSQL("CREATE INDEX SETTINGS_NAME ON SETTINGS(NAME);");

  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Version 2 added support for indexes on SCHEDULED_REMINDERS and SETTINGS
    if (oldVersion == 1 && newVersion == 2) {
      database.execSQL("CREATE INDEX SCHEDULED_REMINDERS_MED_ID ON SCHEDULED_REMINDERS"
                           + "(MEDICATION_ID);");
      database.execSQL("CREATE INDEX SCHEDULED_REMINDERS_MED_NAME ON SCHEDULED_REMINDERS"
                           + "(MEDICATION);");
      database.execSQL("CREATE INDEX SETTINGS_NAME ON SETTINGS(NAME);");
    }
  }

}
