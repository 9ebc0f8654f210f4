/*
 * Converts the current row of a dosage query cursor into a DosageEvent by reading each column by
 * name.
 */
package com.torterex.appagrapha.plugin.database;

import android.database.Cursor;

public class AppagraphaDatabaseUtils {

  /**
   * Reads the row the cursor is on now, so the caller must first move it to a valid row.
   * getColumnIndex returns -1 for an absent column, so the query must select all nine columns
   * named here.
   */
  public static DosageEvent cursorToDosageEvent(Cursor dosageCursor) {
    DosageEvent event = new DosageEvent();
    event.medication = dosageCursor.getString(dosageCursor.getColumnIndex("MEDICATION"));
    event.medication_id = dosageCursor.getString(dosageCursor.getColumnIndex(
        "MEDICATION_ID"));
    event.dosageAt = dosageCursor.getLong(dosageCursor.getColumnIndex("DOSAGE_AT"));
    event.feeling = dosageCursor.getString(dosageCursor.getColumnIndex("FEELING"));
    event.utcTimestamp = dosageCursor.getLong(dosageCursor.getColumnIndex(
        "UTC_TIMESTAMP"));
    event.ndcs = dosageCursor.getString(dosageCursor.getColumnIndex("NDCS"));
    event.dosage = dosageCursor.getString(dosageCursor.getColumnIndex("DOSAGE"));
    event.form = dosageCursor.getString(dosageCursor.getColumnIndex("FORM"));

    // SQLite stores this flag as an integer: 0 becomes false and any other value becomes true, so
    // 1 gives true.
    int doseTakenInt = dosageCursor.getInt(dosageCursor.getColumnIndex("DOSE_TAKEN"));
    event.doseTaken = doseTakenInt != 0;

    return event;
  }
}
