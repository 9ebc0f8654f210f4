package com.torterex.appagrapha.journal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.torterex.appagrapha.DatabaseConnection;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * All access to the database or logical structure of the journal should occur
 * through this class. The journal is a collection of DB records that
 * represent "log entries" such as scheduled, taken, skipped or snoozed doses.
 */
public class Journal implements JournalInterface, Iterable<JournalEntry> {
  final String TAG = "Journal";
  private final boolean DEBUG = true;
  private JournalDatabaseHelper databaseHelper;
  private AppagraphaService appagraphaService;
  // the below class will be created by the journal and stored in the analytics cache directory.
  private AnalyticsCalculator analyticsCalculator;

  public Journal(AppagraphaService appagraphaService) {
    super();
    this.appagraphaService = appagraphaService;
    // The helper is taken from the shared connection for the service's current mode, so journals
    // created for the same mode share one helper.
    this.databaseHelper = DatabaseConnection.getConnection(getAppagraphaService().getApplicationContext(), getAppagraphaService().getMode()).getJournalDatabaseHelper();
    String cacheDirectoryString = appagraphaService.getApplicationContext().getFilesDir() + File.separator
        + "analytics.cache";
    File cacheDirectory = new File(cacheDirectoryString);
    cacheDirectory.mkdir();
    // The calculator is created last because it receives this journal. The result of mkdir is
    // ignored, so an existing directory is simply reused.
    this.setAnalyticsCalculator(new AnalyticsCalculator(cacheDirectory, this, appagraphaService));
  }

  public boolean hasEntry(JournalEntry entry) {
    String type = Short.toString(entry.getType().getValue());
    // Timestamps are compared as UTC epoch milliseconds, the same unit they are stored in.
    long timeInMillis = entry.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"));
    String medicationId = entry.getMedicationId();
    long rangeStart, rangeEnd;
    // look within 20 seconds either side of the entry's timestamp.
    rangeStart = timeInMillis - 20000;
    rangeEnd = timeInMillis + 20000;
    Log.v(TAG, "Checking for journal entries for " + medicationId + " of type " + type + " between " + rangeStart + " and " + rangeEnd);
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Cursor entryCursor = database.query("JOURNAL_ENTRIES", null,
        "MEDICATION_ID = ? AND TIMESTAMP >= ? AND TIMESTAMP <= ? AND TYPE = ?",
        new String[] {
            medicationId,
            Long.toString(rangeStart),
            Long.toString(rangeEnd),
            type}, null, null, null);
    entryCursor.moveToFirst();
    boolean result = !entryCursor.isAfterLast();
    entryCursor.close();
    return result;
  }

  public synchronized JournalEntry[] addEntries(JournalEntry[] entries) throws DuplicateJournalEntryException {
    SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
    Log.v(TAG, "Inserting this many entries to the DB: " + entries.length);
    // All entries are written in one transaction. The first duplicate stops the loop, the
    // exception reaches the caller, and none of the batch is kept.
    database.beginTransaction();
    ArrayList<JournalEntry> newJournalEntries = new ArrayList<>();
    try {
      for (JournalEntry entry : entries) {
        newJournalEntries.add(this.writeJournalEntry(entry, database));
      }
      database.setTransactionSuccessful();
    } catch (DuplicateJournalEntryException e) {
      Log.v(TAG, "Error writing journal entries: " + e.getMessage());
      throw e;
    } finally {
      database.endTransaction();
    }
    // The returned entries are the rows read back from the database, in input order.
    return newJournalEntries.toArray(new JournalEntry[newJournalEntries.size()]);
  }

  @Override
  public synchronized JournalEntry addEntry(JournalEntry entry) throws DuplicateJournalEntryException {
    // Wrap insertion in a DB transaction
    SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
    Log.v(TAG, "Before insert: " + ReflectionToStringBuilder.toString(entry));
    database.beginTransaction();
    try {
      return this.writeJournalEntry(entry, database);
    } catch (DuplicateJournalEntryException ex) {
      Log.v(TAG, "Error inserting journal entry: " + ex.getMessage());
      throw ex;
    } finally {
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  /**
   * Runs inside the caller's transaction on the database handed in. addEntry and addEntries
   * already hold this object's monitor, so the synchronized here simply re-enters it.
   */
  private synchronized JournalEntry writeJournalEntry(JournalEntry entry, SQLiteDatabase database) throws DuplicateJournalEntryException {
    ContentValues values = new ContentValues();
    values.put("MEDICATION_NAME", entry.medicationName);
    values.put("MEDICATION_ID", entry.medicationId);
    values.put("FEELING", entry.feeling);
    values.put("TYPE", entry.type.getValue());
    values.put("NDC", entry.getNdc());
    values.put("TIMESTAMP", entry.timestamp.getMilliseconds(TimeZone.getTimeZone("UTC")));
      // The related timestamp is optional, so only record it when present.
      if (entry.getRelatedTimestamp() != null) {
        values.put("RELATED_TIMESTAMP", entry.getRelatedTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")));
      }
    // Reasons are only recorded for Dose Skipped entries.
    if (entry.type == EntryType.DOSE_SKIPPED) {
      values.put("REASON", entry.reason);
    }
    values.put("DOSAGE", entry.dosage);
    values.put("FORM", entry.form);
    // An entryID of -1 leaves ID out, so the database assigns one. Any other value is written as
    // given, and CONFLICT_REPLACE then replaces a row that clashes with it instead of failing.
    if (entry.entryID != -1) {
      values.put("ID", entry.entryID);
    }
    // check to make sure a duplicate hasn't been entered already.
    if (checkForDuplicateJournalEvent(database, entry)) {
      throw new DuplicateJournalEntryException("Already had a journal event that matches: " + ReflectionToStringBuilder.toString(entry));
    }
    long rowID = database.insertWithOnConflict("JOURNAL_ENTRIES", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    String rowIDStr = Long.toString(rowID);
    Log.v(TAG, "Inserted ROWID: " + rowID);
    // Reads the row back by ROWID so the caller receives the entry as stored, including the
    // database-assigned ID, rather than the object it passed in.
    Cursor entryCursor = database.query(true, "JOURNAL_ENTRIES", null, "ROWID = ?", new String[] { rowIDStr }, null, null, null, null);
    entryCursor.moveToFirst();
    JournalEntry result = Journal.cursorToEntry(entryCursor);
    Log.v(TAG, "Read back from database the following: " + ReflectionToStringBuilder.toString(result));
    entryCursor.close();
    return result;
  }

  private boolean checkForDuplicateJournalEvent(SQLiteDatabase database, JournalEntry entry) {
    Cursor entryCursor = database.rawQuery("SELECT * FROM JOURNAL_ENTRIES WHERE TIMESTAMP = ? AND MEDICATION_ID = ? AND TYPE = ?", new String[] {
        Long.toString(entry.timestamp.getMilliseconds(TimeZone.getTimeZone("UTC"))),
        entry.medicationId,
        Short.toString(entry.type.getValue())});
    boolean result = entryCursor.getCount() > 0;
    entryCursor.close();
    return result;
  }

  /**
   * Expects every JOURNAL_ENTRIES column in the cursor, looked up by name. Timestamps are rebuilt
   * from stored UTC milliseconds; a missing related timestamp stays null.
   */
  private static JournalEntry cursorToEntry(Cursor entryCursor) {
    JournalEntry entry = new JournalEntry();
    entry.entryID = entryCursor.getInt(entryCursor.getColumnIndex("ID"));
    entry.medicationName = entryCursor.getString(entryCursor.getColumnIndex("MEDICATION_NAME"));
    entry.medicationId = entryCursor.getString((entryCursor.getColumnIndex("MEDICATION_ID")));
    entry.feeling = entryCursor.getString((entryCursor.getColumnIndex("FEELING")));
    entry.timestamp = DateTime.forInstant(entryCursor.getLong((entryCursor.getColumnIndex("TIMESTAMP"))), TimeZone.getTimeZone("UTC"));
    entry.type = EntryType.fromShort(entryCursor.getShort(entryCursor.getColumnIndex("TYPE")));
    entry.reason = entryCursor.getString(entryCursor.getColumnIndex("REASON"));
    entry.dosage = entryCursor.getString(entryCursor.getColumnIndex("DOSAGE"));
    entry.form = entryCursor.getString(entryCursor.getColumnIndex("FORM"));
    entry.ndc = entryCursor.getString((entryCursor.getColumnIndex("NDC")));
    entry.relatedTimestamp = entryCursor.isNull(entryCursor.getColumnIndex("RELATED_TIMESTAMP")) ? null : DateTime.forInstant(entryCursor.getLong((entryCursor.getColumnIndex("RELATED_TIMESTAMP"))), TimeZone.getTimeZone("UTC"));
    return entry;
  }

  /**
   * Returns all entries in the journal between two dates, inclusive of those dates.
   *
   * @param startTime The earliest point of time to look at.
   * @param endTime   The latest point of time to look at.
   * @return All journal entries between the two times.
   */
  @Override
  public JournalEntry[] getEntriesBetween(DateTime startTime, DateTime endTime) {
    SQLiteDatabase dbh = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    // Both bounds are inclusive and are read as UTC wall-clock times.
    Cursor entryCursor = dbh.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TIMESTAMP >= ? AND TIMESTAMP <= ?",
        new String[] {
            String.valueOf(startTime.getMilliseconds(TimeZone.getTimeZone("UTC"))),
            String.valueOf(endTime.getMilliseconds(TimeZone.getTimeZone("UTC")))},
        null,
        null,
        null,
        null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  private long getTotalFeelingBetween(DateTime startTime, DateTime endTime) {
    SQLiteDatabase dbh = this.databaseHelper.getReadableDatabase();
    String startTimeStr = String.valueOf(startTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
    String endTimeStr = String.valueOf(endTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
    // Inclusive bounds, read as UTC, the same window that countEntriesWithFeelingBetween counts.
    Cursor feelingSumCursor = dbh.rawQuery("SELECT SUM(FEELING) FROM JOURNAL_ENTRIES WHERE TIMESTAMP >= ? AND TIMESTAMP <= ?", new String[] { startTimeStr,
        endTimeStr });
    feelingSumCursor.moveToFirst();
    long totalFeeling = feelingSumCursor.getLong(0);
    feelingSumCursor.close();
    return totalFeeling;
  }

  public float getAverageFeelingBetween(DateTime startTime, DateTime endTime) {
    float averageFeeling = 0.0f;
    long totalFeeling = getTotalFeelingBetween(startTime, endTime);
    // A zero total short-circuits to 0 without counting. Otherwise, a total feeling of 12 over 4
    // entries with a feeling gives 3.0. The sum and the count use the same inclusive bounds.
    if (totalFeeling != 0) {
      long numberOfEntries = countEntriesWithFeelingBetween(startTime, endTime);
      if (numberOfEntries != 0) {
        averageFeeling = (float) totalFeeling / numberOfEntries;
      }
    }
    return averageFeeling;
  }

  public JournalEntry[] getAllEntries() {
    SQLiteDatabase dbh = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    Cursor entryCursor = dbh.query(true, "JOURNAL_ENTRIES", null, null, null, null, null, null, null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  public JournalEntry[] getEntriesOfTypeAt(EntryType type, DateTime instant) {
    // Start and end are the same instant, so only entries at that exact millisecond match.
    return getEntriesOfTypeBetween(type, instant, instant);
  }

  public JournalEntry[] getEntriesOfTypeAtWithFuzz(EntryType type, DateTime instant, long fuzz) {
    long startTime = instant.getMilliseconds(TimeZone.getTimeZone("UTC"));
    long endTime = instant.getMilliseconds(TimeZone.getTimeZone("UTC"));
    // fuzz is in milliseconds and widens both sides. An instant of 60,000 ms with a fuzz of 5,000
    // searches 55,000 to 65,000 ms inclusive.
    startTime -= fuzz;
    endTime += fuzz;
    DateTime startInstant = DateTime.forInstant(startTime, TimeZone.getTimeZone("UTC"));
    DateTime endInstant = DateTime.forInstant(endTime, TimeZone.getTimeZone("UTC"));
    return getEntriesOfTypeBetween(type, startInstant, endInstant);
  }

  public ArrayList<JournalEntry> getRelatedEntries(DateTime time) {
    ArrayList<JournalEntry> entries = new ArrayList<>();
    // collect the snoozed and scheduled events recorded at the same moment.
    JournalEntry[] entriesOfTypeAt = this.getEntriesOfTypeAt(EntryType.SNOOZED_ALARM, time);
    for (JournalEntry entry : entriesOfTypeAt) {
      entries.add(entry);
    }
    entriesOfTypeAt = this.getEntriesOfTypeAt(EntryType.DOSE_SCHEDULED, time);
    for (JournalEntry entry : entriesOfTypeAt) {
      entries.add(entry);
    }
    return entries;
  }

  // Returns the time of the earliest dose taken, or now if no dose was taken yet.
  public DateTime getTimeOfEarliestDoseTaken(String medicationID) {
    JournalEntry earliestDoseTakenForMedication = this.getEarliestDoseTakenForMedication(medicationID);
    if (earliestDoseTakenForMedication != null) {
      return earliestDoseTakenForMedication.timestamp;
    } else {
      // The fallback "now" is in UTC, like the stored timestamps.
      return DateTime.now(TimeZone.getTimeZone("UTC"));
    }
  }

  @SuppressLint("NewApi")
  public JournalEntry getEarliestJournalEntryForMedicationIdOfType(String medicationID, EntryType entryType) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "MEDICATION_ID = ? AND TYPE = ?",
        new String[] { medicationID,
            String.valueOf(entryType.getValue())
        },
        null,
        null,
        "TIMESTAMP ASC",
        "1");
    entryCursor.moveToFirst();
    JournalEntry earliestEntry = null;
    while (!entryCursor.isAfterLast()) {
      Log.v(TAG, "GetEarliestJournalEntryForMedicationIdOfType found one under dose scheduled!");
      earliestEntry = Journal.cursorToEntry(entryCursor);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    if (earliestEntry != null) {
      Log.v(TAG, "GetEarliestJournalEntryForMedicationIdOfType says the earliest dose was: " + ReflectionToStringBuilder.toString(earliestEntry));
    }
    return earliestEntry;
  }

  /**
   * Gets the earliest dose scheduled event from the DB.
   *
   * @param medicationID - the medicationID to check for.
   * @return the earliest JournalEntry for a dose schedule for the given medication ID.
   */
  public JournalEntry getEarliestDoseScheduledForMedication(String medicationID) {
    return this.getEarliestJournalEntryForMedicationIdOfType(medicationID, EntryType.DOSE_SCHEDULED);
  }

  /**
   * Gets the earliest dose taken event from the DB.
   *
   * @param medicationID - the medicationID to check for.
   * @return the earliest JournalEntry for a dose taken for the given medication ID.
   */
  public JournalEntry getEarliestDoseTakenForMedication(String medicationID) {
    return this.getEarliestJournalEntryForMedicationIdOfType(medicationID, EntryType.DOSE_TAKEN);
  }

  /**
   * Returns all entries with a specific type between the startTime and endTime inclusive.
   *
   * @param type      The type of journal event.
   * @param startTime The first timeslice.
   * @param endTime   The last timeslice.
   * @return All entries with a specific type between the startTime and endTime inclusive.
   */
  public JournalEntry[] getEntriesOfTypeBetween(EntryType type, DateTime startTime, DateTime endTime) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ? AND TIMESTAMP >= ? AND TIMESTAMP <= ?",
        new String[] {
            String.valueOf(type.getValue()),
            String.valueOf(startTime.getMilliseconds(TimeZone.getTimeZone("UTC"))),
            String.valueOf(endTime.getMilliseconds(TimeZone.getTimeZone("UTC")))},
        null,
        null,
        null,
        null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  public JournalEntry[] getEntriesAfter(DateTime startTime) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    // The upper bound is the current time and is exclusive, so entries scheduled in the future are
    // left out.
    String endTime = String.valueOf(DateTime.now(TimeZone.getTimeZone("UTC"))
        .getMilliseconds(TimeZone.getTimeZone("UTC")));
    Cursor entryCursor = database.query(
        true,
        "JOURNAL_ENTRIES",
        null,
        "TIMESTAMP >= ? AND TIMESTAMP < ?",
        new String[] {
            String.valueOf(startTime.getMilliseconds(TimeZone.getTimeZone("UTC"))),
            endTime
        },
        null,
        null,
        null,
        null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  public JournalEntry[] getEntriesOfTypeAfter(EntryType type, DateTime startTime) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    // There is no upper bound, so future entries of this type are included.
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ? AND TIMESTAMP >= ?",
        new String[] {
            String.valueOf(type.getValue()),
            String.valueOf(startTime.getMilliseconds(TimeZone.getTimeZone("UTC")))
        },
        null,
        null,
        null,
        null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  /**
   * Deletes the given entries in a single transaction.
   *
   * @param entriesToDelete
   * @return the number of entries it attempted to delete.
   */
  private int batchDelete(List<JournalEntry> entriesToDelete) {
    SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
    String sql = "DELETE FROM JOURNAL_ENTRIES WHERE ID = ";
    database.beginTransaction();
    for (JournalEntry entry : entriesToDelete) {
      // The ID is escaped as a quoted SQL literal. All deletes share one transaction, and the
      // returned count is the list size, not the number of rows actually removed.
      String innerQuery = sql + DatabaseUtils.sqlEscapeString(String.valueOf(entry.entryID));
      database.execSQL(innerQuery);
    }
    database.setTransactionSuccessful();
    database.endTransaction();
    return entriesToDelete.size();
  }

  /**
   * Deletes all journal entries of a specified type and between the specified times.
   *
   * @param type      The type of entry to delete.
   * @param startTime The start time for journal entries to delete (inclusive).
   * @param endTime   The end time for journal entries to delete (inclusive).
   * @return The number of entries it attempted to delete.
   */
  public long deleteEntriesOfTypeBetween(EntryType type, DateTime startTime, DateTime endTime) {
    List<JournalEntry> entriesToDelete = new ArrayList<>();
    // Matching entries are fetched first so they can be deleted by ID, using the same inclusive
    // bounds as getEntriesOfTypeBetween.
    JournalEntry[] orig = getEntriesOfTypeBetween(type, startTime, endTime);
    for (JournalEntry entry : orig) {
      entriesToDelete.add(entry);
    }
    return this.batchDelete(entriesToDelete);
  }

  /**
   * Deletes all journal entries between the specified times.
   *
   * @param startTime The start time for entries to delete (inclusive).
   * @param endTime   The end time for entries to delete (inclusive).
   * @return The number of entries it attempted to delete.
   */
  @Override
  public long deleteEntriesBetween(DateTime startTime, DateTime endTime) {
    List<JournalEntry> entriesToDelete = new ArrayList<>();
    // Selects with getEntriesBetween's inclusive bounds, then deletes by ID.
    JournalEntry[] orig = getEntriesBetween(startTime, endTime);
    for (JournalEntry entry : orig) {
      entriesToDelete.add(entry);
    }
    return this.batchDelete(entriesToDelete);
  }

  @Override
  public synchronized void deleteEntry(JournalEntry entry) {
    SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
    String sql = "DELETE FROM JOURNAL_ENTRIES WHERE ID = ";
    database.beginTransaction();
    String innerQuery = sql + DatabaseUtils.sqlEscapeString(String.valueOf(entry.entryID));
    database.execSQL(innerQuery);
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  public AppagraphaService getAppagraphaService() {
    return appagraphaService;
  }

  public void setAppagraphaService(AppagraphaService appagraphaService) {
    this.appagraphaService = appagraphaService;
  }

  /**
   * Resets the journal database and invalidates the analytics cache.
   */
  public synchronized void resetDatabase() {
    this.databaseHelper.resetDatabase();
    // The cache is cleared after the reset so analytics do not keep serving counts from the old
    // data.
    this.analyticsCalculator.invalidateCache();
  }

  /**
   * Returns the score for the given medication ID between the start time and end time.
   * The score is a ratio of doses taken over doses scheduled.
   *
   * @param medicationID The given medication ID.
   * @param startTime    The starting time.
   * @param endTime      The ending time.
   * @return The adherence score for the given medication.
   */
  @Override
  public float getScoreForMedicationBetween(String medicationID, DateTime startTime, DateTime endTime) {
    // With no scheduled dose at all, or a period that starts before the first scheduled dose, the
    // score is fixed at 1.0. Counting is skipped in that case.
    JournalEntry earliestDoseScheduled = this.getEarliestDoseScheduledForMedication(medicationID);
    float score = 0.0f;
    boolean shouldFuzzToOneHundredPercent = earliestDoseScheduled == null
        || startTime.lt(earliestDoseScheduled.getTimestamp());
    if (!shouldFuzzToOneHundredPercent) {
      // Counts come through the analytics calculator rather than a direct query on this journal.
      long dosesTaken = this.analyticsCalculator.countEntriesWithTypeAndMedicationIdBetween(
          EntryType.DOSE_TAKEN,
          medicationID,
          startTime,
          endTime);
      Log.v(TAG, "We took this many doses: " + dosesTaken);
      long dosesScheduled = this.analyticsCalculator.countEntriesWithTypeAndMedicationIdBetween(
          EntryType.DOSE_SCHEDULED,
          medicationID,
          startTime,
          endTime);
      Log.v(TAG, "We scheduled this many doses: " + dosesScheduled);
      Log.v(TAG, "Getting score for medication " + medicationID + " Doses Taken: " + dosesTaken + " and doses scheduled " + dosesScheduled);
      // Both zero checks return early, so a period with no scheduled doses scores 0 rather than
      // dividing by zero.
      if (dosesScheduled == 0) {
        Log.v(TAG, "We scheduled! 0 doses... score is 0!");
        return 0.0f;
      }
      if (dosesTaken == 0) {
        Log.v(TAG, "We took 0 doses... score is 0!");
        return 0.0f;
      }
      // For example, 3 doses taken of 4 scheduled gives 0.75. More taken than scheduled gives a
      // score above 1.0, since nothing caps it.
      score = (float) dosesTaken / dosesScheduled;
      Log.v(TAG, "Calculated score was: " + score);
    } else {
      Log.v(TAG, "We are fuzzing the number to 100%...");
      score = 1.0f;
    }
    return score;
  }

  /**
   * @param startTime The start of the period to measure inclusive of this date.
   * @param endTime   The end of the period to measure inclusive of this date.
   * @return The number of journal entries that have a non-empty feeling.
   */
  public long countEntriesWithFeelingBetween(DateTime startTime, DateTime endTime) {
    long startTimeInUTC, endTimeInUTC;
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    // The bounds are UTC wall-clock times, like the stored timestamps. Rows with a NULL or empty
    // FEELING are not counted.
    startTimeInUTC = startTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
    endTimeInUTC = endTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
    Log.v(TAG, "CountEntriesWithFeeling is being called with startTime: " + startTime + " and endTime " + endTime);
    Cursor countCursor = database.rawQuery("select count(*) from journal_entries where FEELING NOT NULL AND FEELING != '' AND TIMESTAMP >= ? AND TIMESTAMP <= ?",
        new String[] { String.valueOf(startTimeInUTC), String.valueOf(endTimeInUTC) });
    countCursor.moveToFirst();
    long returnValue = countCursor.getLong(0);
    countCursor.close();
    return returnValue;
  }

  /**
   * @param type      The type of journal entry to find.
   * @param startTime The start of the period to measure inclusive of this date.
   * @param endTime   The end of the period to measure inclusive of this date.
   * @return The number of journal entries with the specified type between the two times.
   */
  @SuppressLint("NewApi")
  public synchronized long countEntriesWithTypeAndMedicationIdBetween(EntryType type, String medicationID, DateTime startTime, DateTime endTime) {
    long startTimeInUTC, endTimeInUTC;
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    // The bounds are read directly as UTC wall-clock times, with no conversion from the default
    // zone.
    startTimeInUTC = startTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
    endTimeInUTC = endTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
    Log.v(TAG, "CountEntriesWithType and MedicationId is being called with startTime: " + startTimeInUTC + " and endTime " + endTimeInUTC + " and type " + type.getValue() + " and medicationID: " + medicationID);
    Log.v(TAG, "SQL QUERY: select count(*) from journal_entries where TYPE = " + String.valueOf(type.getValue())
        + " AND TIMESTAMP >= " + startTimeInUTC + " AND TIMESTAMP <= " + endTimeInUTC
        + "  AND MEDICATION_ID = " + medicationID);
    Cursor countCursor = database.rawQuery("select count(*) from journal_entries where TYPE = ? AND TIMESTAMP >= ? AND TIMESTAMP <= ? AND MEDICATION_ID = ?",
        new String[] { String.valueOf(type.getValue()), String.valueOf(startTimeInUTC), String.valueOf(endTimeInUTC), medicationID });
    countCursor.moveToFirst();
    long result = countCursor.getLong(0);
    countCursor.close();
    return result;
  }

  /**
   * @param type
   * @param medicationID
   * @param startTime
   * @param endTime
   * @return An array of journal entries with the specified type between the two times.
   */
  public JournalEntry[] getEntriesWithTypeAndMedicationIdBetween(EntryType type, String medicationID, DateTime startTime, DateTime endTime) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    long startTimeInUTC, endTimeInUTC;
    // As in countEntriesWithFeelingBetween, the bounds are read directly as UTC wall-clock times.
    startTimeInUTC = startTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
    endTimeInUTC = endTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
    Log.v(TAG, "GetEntriesWithType and MedicationId is being called with startTime: " + startTime + " and endTime " + endTime + " and type " + type.getValue() + " and medicationID: " + medicationID);
    Log.v(TAG, "Checking for entries between " + startTimeInUTC + " and " + endTimeInUTC);
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null, "TYPE = ? AND TIMESTAMP >= ? AND TIMESTAMP <= ? AND MEDICATION_ID = ?",
        new String[] {
            String.valueOf(type.getValue()),
            String.valueOf(startTimeInUTC),
            String.valueOf(endTimeInUTC),
            medicationID },
        null,
        null,
        null,
        null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  public JournalEntry[] getEntriesOfType(EntryType type) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    List<JournalEntry> entries = new ArrayList<>();
    String typeStr = String.valueOf(type.getValue());
    Log.v(TAG, "getEntriesOfType: " + typeStr);
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ?",
        new String[] { typeStr },
        null,
        null,
        null,
        null);
    entryCursor.moveToFirst();
    while (!entryCursor.isAfterLast()) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entries.toArray(new JournalEntry[entries.size()]);
  }

  // just remove all entries from the table.
  public synchronized void purgeJournal() {
    SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
    database.beginTransaction();
    database.execSQL("DELETE FROM JOURNAL_ENTRIES");
    database.setTransactionSuccessful();
    database.endTransaction();
    // The analytics cache is invalidated only after the delete commits, so cached counts never
    // outlive the rows they came from.
    this.analyticsCalculator.invalidateCache();
  }

  /**
   * @param id
   * @return return a JournalEntry AS IT APPEARS IN THE DB at the time it is called.
   */
  public JournalEntry getEntryById(long id) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "ID = ?",
        new String[] { String.valueOf(id) },
        null,
        null,
        null,
        "1");
    // ID lookup with a limit of 1. Returns null when no row has this ID.
    entryCursor.moveToFirst();
    JournalEntry entry = null;
    while (!entryCursor.isAfterLast()) {
      entry = Journal.cursorToEntry(entryCursor);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entry;
  }

  public JournalEntry getSecondMostRecentEntryOfType(EntryType type) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ?",
        new String[] { String.valueOf(type.getValue()) },
        null,
        null,
        "timestamp DESC",
        "2");
    entryCursor.moveToFirst();
    JournalEntry entry = null;
    // Skips the newest row so the loop can only land on the second one. With fewer than two
    // matching rows, this returns null.
    entryCursor.moveToNext();
    while (!entryCursor.isAfterLast()) {
      entry = Journal.cursorToEntry(entryCursor);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entry;
  }

  public JournalEntry getMostRecentEntryOfTypeFor(EntryType type, String medicationId) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // Calendar.getTimeInMillis is epoch milliseconds whatever zone the calendar uses, so this
    // compares directly with the stored UTC timestamps.
    long timeInMillis = cal.getTimeInMillis();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ? AND TIMESTAMP <= ? AND MEDICATION_ID = ?",
        new String[] {
            String.valueOf(type.getValue()),
            String.valueOf(timeInMillis),
            medicationId },
        null,
        null,
        "timestamp DESC",
        "1");
    entryCursor.moveToFirst();
    JournalEntry entry = null;
    while (!entryCursor.isAfterLast()) {
      entry = Journal.cursorToEntry(entryCursor);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entry;
  }

  public JournalEntry getMostRecentEntryOfType(EntryType type) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    long timeInMillis = cal.getTimeInMillis();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ? AND TIMESTAMP <= ?",
        new String[] { String.valueOf(type.getValue()), String.valueOf(timeInMillis) },
        null,
        null,
        "timestamp DESC",
        "1");
    entryCursor.moveToFirst();
    JournalEntry entry = null;
    while (!entryCursor.isAfterLast()) {
      entry = Journal.cursorToEntry(entryCursor);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    return entry;
  }

  public AnalyticsCalculator getAnalyticsCalculator() {
    return this.analyticsCalculator;
  }

  void setAnalyticsCalculator(AnalyticsCalculator analyticsCalculator) {
    this.analyticsCalculator = analyticsCalculator;
  }

  public JournalEntry[] getRecentEntriesOfType(int limit, EntryType entryType) {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    Cursor entryCursor = database.query(true,
        "JOURNAL_ENTRIES",
        null,
        "TYPE = ?",
        new String[] { String.valueOf(entryType.getValue()) },
        null,
        null,
        "TIMESTAMP DESC",
        String.valueOf(limit));
    entryCursor.moveToFirst();
    ArrayList<JournalEntry> entries = new ArrayList<>();
    int numberRetrieved = 0;
    // The SQL LIMIT already caps the rows. The post-increment counter also stops the loop after
    // limit entries.
    while (!entryCursor.isAfterLast() && numberRetrieved++ < limit) {
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entries.add(entry);
      Log.v(TAG, "We read this many recent entries: " + numberRetrieved);
      entryCursor.moveToNext();
    }
    entryCursor.close();
    JournalEntry[] returnValue = new JournalEntry[entries.size()];
    entries.toArray(returnValue);
    return returnValue;
  }

  public void purgeFutureJournalEvents() {
    SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
    // Deletes every entry at or after the current instant, including one stamped exactly now.
    SQLiteStatement statement = database.compileStatement("DELETE FROM JOURNAL_ENTRIES WHERE TIMESTAMP >= ?");
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    long timeInMillis = cal.getTimeInMillis();
    statement.bindLong(1, timeInMillis);
    statement.execute();
    statement.close();
  }

  /**
   * Walks every journal row through one open cursor. The caller must stop when hasNext is false,
   * or call close to release the cursor early.
   */
  public static class JournalEntryIterator implements Iterator<JournalEntry> {
    Cursor entryCursor;
    SQLiteDatabase database;

    public JournalEntryIterator(SQLiteDatabase database) {
      this.database = database;
      entryCursor = database.query(true,
          "JOURNAL_ENTRIES",
          null, null,
          null,
          null,
          null,
          null,
          null);
      entryCursor.moveToFirst();
      if (entryCursor.isAfterLast()) {
        entryCursor.close();
      }
    }

    @Override
    public boolean hasNext() {
      return !entryCursor.isAfterLast();
    }

    @Override
    public JournalEntry next() {
      // Closes the cursor as soon as the last row is consumed. On an empty table the constructor
      // has closed it already.
      JournalEntry entry = Journal.cursorToEntry(entryCursor);
      entryCursor.moveToNext();
      if (entryCursor.isAfterLast()) {
        entryCursor.close();
      }
      return entry;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    public void close() {
      entryCursor.close();
    }
  }

  @Override
  public Iterator<JournalEntry> iterator() {
    // Each call opens a new cursor over the whole table.
    return new JournalEntryIterator(this.databaseHelper.getReadableDatabase());
  }
}
