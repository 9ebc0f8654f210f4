/*
 * Stores medication reminder rules in a SQLite table and turns them into dated DOSE_SCHEDULED
 * journal entries, each handed to the AndroidScheduler as an alarm. buildSchedule and
 * buildScheduleFor compute a window from now to the end of the day two days ahead. They pass it to
 * scheduleBetween or scheduleBetweenForMedicationId, which clear scheduled entries already in that
 * window, step each reminder forward from its start time, and add the future occurrences to the
 * journal before setting their alarms. The purge methods cancel alarms and delete future scheduled
 * entries before removing reminder rows. The constructor takes only the database connection from
 * its argument, so setAppagraphaService must be called before any method that reaches the journal.
 */
package com.torterex.appagrapha.scheduler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torterex.appagrapha.DatabaseConnection;
import com.torterex.appagrapha.journal.DuplicateJournalEntryException;
import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class Scheduler {
	/**
	 * Assigned only by setAppagraphaService; every journal read, add and delete goes through it.
	 */
	AppagraphaService appagraphaService;
	AndroidScheduler androidScheduler;
	SchedulerDatabaseHelper databaseHelper;
	final String TAG = "Scheduler";
	final boolean DEBUG = true;
	/**
	 * Window length in days after today; the window ends at 23:59:59 local time on the last of
	 * these days.
	 */
	final int DAYS_TO_SCHEDULE = 2;
	/**
	 * The int product is 86,400,000, which fits in an int before it is widened to long.
	 */
	final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * The service supplies the context and mode that pick the database, but it is not stored here.
	 */
	public Scheduler(AppagraphaService service) {
		databaseHelper = DatabaseConnection.getConnection(service.getApplicationContext(), service.getMode()).getSchedulerDatabaseHelper();
		this.androidScheduler = new AndroidScheduler(this);
	}

	public synchronized ScheduledReminder addReminder(ScheduledReminder reminder) throws DuplicateReminderException {
		return updateReminder(reminder);
	}
	
	public synchronized ScheduledReminder updateReminder(ScheduledReminder reminder) throws DuplicateReminderException {
		
		// A match on medication ID and start instant raises the exception before anything is
		// written.
		if(checkForDuplicates(reminder)) {
			throw new DuplicateReminderException("Tried to schedule a duplicate reminder for: " + reminder.medicationName + " at " + reminder.startTime);
		}
		
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		// The transaction covers both the insert and the read-back below; without
		// setTransactionSuccessful, endTransaction would roll the insert back.
		database.beginTransaction();

		ContentValues values = new ContentValues();
		values.put("MEDICATION_ID", reminder.medicationID);
		values.put("MEDICATION_NAME", reminder.medicationName);
		values.put("FORM", reminder.form);
		values.put("NDC", reminder.ndc);
		values.put("DOSAGE", reminder.dosage);
		// Start and end are stored as epoch milliseconds, with the DateTime fields read as UTC.
		values.put("START_TIME", reminder.startTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
		values.put("END_TIME", reminder.endTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
		values.put("INTERVAL", reminder.interval);
		values.put("TIMEZONE", reminder.timeZone);
		
		// CONFLICT_REPLACE overwrites a row that clashes on the UNIQUE(MEDICATION_ID, START_TIME,
		// INTERVAL) constraint; the returned row ID locates the stored row.
		long rowID = database.insertWithOnConflict("SCHEDULED_REMINDERS", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		String rowIDStr = Long.toString(rowID);
		// The stored row is read back so that the returned reminder carries its database-assigned
		// ID and the values as saved.
		Cursor reminderCursor = database.query(true, "SCHEDULED_REMINDERS", null, "ROWID = ?", new String[] { rowIDStr }, null, null, null, null);
		reminderCursor.moveToFirst();
		ScheduledReminder savedReminder = ScheduledReminder.cursorToReminder(reminderCursor);
		reminderCursor.close();
		
		database.setTransactionSuccessful();
		database.endTransaction();
		return savedReminder;
	}

	private boolean checkForDuplicates(ScheduledReminder reminder) {
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		long startTime = reminder.startTime.getMilliseconds(TimeZone.getTimeZone("UTC"));
		
		// The start time is converted exactly as when it was stored. Interval is not compared, so
		// the same medication and start with a different interval still counts as a duplicate.
		Cursor reminderCursor = database.rawQuery("SELECT * FROM SCHEDULED_REMINDERS WHERE START_TIME = ? and MEDICATION_ID = ?", new String[] { Long.toString(startTime), reminder.medicationID});		
		
		reminderCursor.moveToFirst();
		int count = reminderCursor.getCount();
		reminderCursor.close();
		return count > 0;
	}

	public ScheduledReminder[] getAllReminders() {
		List<ScheduledReminder> reminderList = new ArrayList<ScheduledReminder>();
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		// On an empty table, isAfterLast is true at once and an empty array is returned.
		Cursor reminderCursor = database.query("SCHEDULED_REMINDERS", null, null, null, null, null, null);
		reminderCursor.moveToFirst();

		while (!reminderCursor.isAfterLast()) {
			ScheduledReminder reminder = ScheduledReminder.cursorToReminder(reminderCursor);
			reminderList.add(reminder);
			reminderCursor.moveToNext();
		}

		reminderCursor.close();
		return reminderList.toArray(new ScheduledReminder[reminderList.size()]);
	}

	/**
	 * Reads every reminder row and scans for the first matching medication ID.
	 */
	public boolean isMedicationScheduled(String medicationID) {
		for(ScheduledReminder reminder : getAllReminders()) {
			if(reminder.medicationID.equals(medicationID)) {
				return true;
			}
		}
		return false;
	}

	// Adds whole days in the given time zone (so DST changes keep the local clock time).
	private final DateTime addDaysTo(int amount, DateTime date, TimeZone timeZone) {
		// Sets Joda's process-wide default zone to the reminder's zone, and it stays set after
		// this method returns.
		DateTimeZone.setDefault(DateTimeZone.forID(timeZone.getID()));
		org.joda.time.DateTime dateTime = new org.joda.time.DateTime(date.getMilliseconds(TimeZone.getDefault()));
		org.joda.time.DateTime laterDate = dateTime.plus(Period.days(amount));
		return DateTime.forInstant(laterDate.getMillis(), TimeZone.getDefault());
	}

	// The next occurrence: whole days for an interval of a day or more, else the interval itself.
	private DateTime nextReminderTime(int days, long interval, DateTime date, TimeZone timeZone) {
		// days comes from integer division, so a 36-hour interval (129,600,000 ms) gives days = 1
		// and steps one calendar day. An 8-hour interval (28,800,000 ms) gives days = 0, so
		// 28,800,000 ms are added to the instant.
		if (days > 0) {
			return addDaysTo(days, date, timeZone);
		}
		return DateTime.forInstant(date.getMilliseconds(timeZone) + interval, timeZone);
	}

	public void scheduleEntry(JournalEntry entry) {
		androidScheduler.scheduleEntry(entry);
	}

	public synchronized void scheduleBetweenForMedicationId(DateTime startTime, DateTime endTime, String medicationId) {
		// First off, cancel and delete anything already scheduled for this medication between these times
		JournalEntry[] entries = appagraphaService.getJournal().getEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_SCHEDULED, medicationId, startTime, endTime);
		for(JournalEntry entry : entries) {
			androidScheduler.cancelEntry(entry);
			appagraphaService.getJournal().deleteEntry(entry);
		}
		
		
		List<JournalEntry> entriesToAdd = new ArrayList<JournalEntry>();
		for (ScheduledReminder reminder : getAllReminders()) {
			TimeZone timeZone = reminder.getTimeZoneObject();
			// The UTC window bounds are moved into the reminder's zone so that they compare on the
			// same clock as reminderTime.
			DateTime localStartTime = startTime.changeTimeZone(TimeZone.getTimeZone("UTC"), timeZone);
			DateTime localEndTime = endTime.changeTimeZone(TimeZone.getTimeZone("UTC"), timeZone);
			DateTime now = DateTime.now(TimeZone.getTimeZone("UTC")); //TODO: Worried that this should maybe be SYSTEM time
			if (reminder.medicationID.equals(medicationId)) {
				// Find the next time it should begin.
				DateTime reminderTime = reminder.startTime.changeTimeZone(TimeZone.getTimeZone("UTC"), timeZone);
				Log.v(TAG, "During scheduling our interval is: " + reminder.interval);
				// Convert that to days
				int days = (int) (reminder.interval / MILLISECONDS_PER_DAY);
				Log.v(TAG, "This means we will fire every " + days + " days.");
				// Advances until strictly after the window start. For a daily 08:00 reminder and a
				// window starting at 10:00 on day 1, the first candidate is 08:00 on day 2.
				while (reminderTime.lteq(localStartTime)) {
					reminderTime = nextReminderTime(days, reminder.interval, reminderTime, timeZone);
				}
				
				// Stops at whichever comes first, the window end or the reminder's own end time.
				while (reminderTime.lteq(localEndTime) && reminderTime.lteq(reminder.getLocalEndTime())) {
					// Journal timestamps are kept in UTC, so the local occurrence is converted
					// back before the entry is built.
					JournalEntry entry = buildJournalEntryFor(reminder, reminderTime.changeTimeZone(timeZone, TimeZone.getTimeZone("UTC")));
					if (entry.getTimestamp().gt(now)) { // Only schedule entries in the future.
						entriesToAdd.add(entry);
						Log.v(TAG, "We will be scheduling: " + entry.toString());
					}
					else {
						Log.v(TAG, "We won't bother scheduling a DOSE_SCHEDULED in the past!");
					}
					reminderTime = nextReminderTime(days, reminder.interval, reminderTime, timeZone);
				}
			}
		}

		JournalEntry[] entriesScheduled;
		try {
			// All entries are added in one call. If it throws, no alarm is set for any of them;
			// otherwise the entries it returns are the ones given alarms.
			entriesScheduled = appagraphaService.getJournal().addEntries(entriesToAdd.toArray(new JournalEntry[entriesToAdd.size()]));
			for (JournalEntry entry : entriesScheduled) {
				scheduleEntry(entry);
			}
		} catch (DuplicateJournalEntryException e) {
			Log.v(TAG, "Unable to build schedule: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public synchronized void scheduleBetween(DateTime startTime, DateTime endTime) {
		Log.v(TAG, "OK, scheduling between " + startTime + " and " + endTime);
		Log.v(TAG, "Local Time is: " + startTime.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault()) + " to " + endTime.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault()));
		// Only purge what is scheduled within the window we are about to fill.
		purgeScheduledBetween(startTime, endTime);
		
		List<JournalEntry> entriesToAdd = new ArrayList<JournalEntry>();
		// Unlike the per-medication version, every reminder contributes, and purgeScheduledBetween
		// has already cleared scheduled entries of all medications in the window.
		for (ScheduledReminder reminder : getAllReminders()) {
			TimeZone timeZone = reminder.getTimeZoneObject();
			DateTime localStartTime = startTime.changeTimeZone(TimeZone.getTimeZone("UTC"), timeZone);
			DateTime localEndTime = endTime.changeTimeZone(TimeZone.getTimeZone("UTC"), timeZone);
			DateTime now = DateTime.now(TimeZone.getTimeZone("UTC")); //TODO: Worried that this should maybe be SYSTEM time
			// Find the next time it should begin.
			DateTime reminderTime = reminder.startTime.changeTimeZone(TimeZone.getTimeZone("UTC"), timeZone);

			if(DEBUG) Log.v(TAG, "OK, we want to schedule: " + ReflectionToStringBuilder.toString(reminder));
			if(DEBUG) Log.v(TAG, "During scheduling our interval is: " + reminder.interval);
			// Convert that to days
			int days = (int) (reminder.interval / MILLISECONDS_PER_DAY);
			if(DEBUG) Log.v(TAG, "This means we will fire every " + days + " days.");
			// Same stepping rule as in scheduleBetweenForMedicationId: the first occurrence is the
			// first one strictly after the window start.
			while (reminderTime.lteq(localStartTime)) {
				reminderTime = nextReminderTime(days, reminder.interval, reminderTime, timeZone);
			}
			if(DEBUG) Log.v(TAG, "Starting reminders at: " + startTime);
			while (reminderTime.lteq(localEndTime) && reminderTime.lteq(reminder.getLocalEndTime())) {
				JournalEntry entry = buildJournalEntryFor(reminder, reminderTime.changeTimeZone(timeZone, TimeZone.getTimeZone("UTC")));
				// Occurrences already in the past within the window are dropped, so a window
				// starting now never yields an alarm for a time already gone.
				if (entry.getTimestamp().gt(now)) { // Only schedule entries in the future.
					entriesToAdd.add(entry);
					if(DEBUG) Log.v(TAG, "We will be scheduling: " + ReflectionToStringBuilder.toString(entry));
				}
				else {
					if(DEBUG) Log.v(TAG, "We won't bother scheduling a DOSE_SCHEDULED in the past!");
				}
				reminderTime = nextReminderTime(days, reminder.interval, reminderTime, timeZone);
			}
		}

		JournalEntry[] entriesScheduled;
		try {
			entriesScheduled = appagraphaService.getJournal().addEntries(entriesToAdd.toArray(new JournalEntry[entriesToAdd.size()]));
			for (JournalEntry entry : entriesScheduled) {
				scheduleEntry(entry);
			}
		} catch (DuplicateJournalEntryException e) {
			// This should never happen, unless we messed up the purging
			// of old entries. Let's at least give a message saying it happened.
			e.printStackTrace();
			Log.v(TAG, "Unable to build schedule: " + e.getMessage());
		}
	}

	/**
	 * Builds an unsaved DOSE_SCHEDULED entry copying the reminder's medication fields; the caller
	 * decides whether to add it.
	 */
	private JournalEntry buildJournalEntryFor(ScheduledReminder reminder, DateTime dateTime) {
		JournalEntry entry = new JournalEntry();
		entry.setType(EntryType.DOSE_SCHEDULED);
		entry.setMedicationId(reminder.medicationID);
		entry.setMedicationName(reminder.medicationName);
		entry.setTimestamp(dateTime);
		entry.setNdc(reminder.ndc);
		entry.setDosage(reminder.dosage);
		entry.setForm(reminder.form);
		if(DEBUG) Log.v(TAG, "Built journal entry: " + ReflectionToStringBuilder.toString(entry));
		return entry;
	}

	/**
	 * Alarms are cancelled entry by entry while the entries still exist, and only then are the
	 * journal rows deleted in one call.
	 */
	private synchronized void purgeScheduledBetween(DateTime startTime, DateTime endTime) {
		for (JournalEntry entry : appagraphaService.getJournal().getEntriesOfTypeBetween(EntryType.DOSE_SCHEDULED, startTime, endTime)) {
			androidScheduler.cancelEntry(entry);
		}
		appagraphaService.getJournal().deleteEntriesOfTypeBetween(EntryType.DOSE_SCHEDULED, startTime, endTime);
	}

	public void setAppagraphaService(AppagraphaService appagraphaService) {
		this.appagraphaService = appagraphaService;
	}

	public AppagraphaService getAppagraphaService() {
		return appagraphaService;
	}

	public synchronized void purgeSchedule() {
		// Besides clearing the scheduled reminders, we also cancel every future
		// alarm, so no alarm is left for something that is no longer
		// part of the schedule.
		Log.v(TAG,"Cancelling any android alarms!");
		
		// Cancel any alarms that were found to be scheduled.
		for(JournalEntry futureEntry : appagraphaService.getJournal().getEntriesOfTypeAfter(EntryType.DOSE_SCHEDULED, DateTime.now(TimeZone.getTimeZone("UTC")))) {
			androidScheduler.cancelEntry(futureEntry);
			appagraphaService.getJournal().deleteEntry(futureEntry);
		}
				
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		database.beginTransaction();
		// Removes every reminder row, so a later buildSchedule adds nothing until reminders are
		// added again.
		database.execSQL("DELETE FROM SCHEDULED_REMINDERS");
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	public synchronized void purgeScheduleFor(String medicationId) {
		// Besides clearing the scheduled reminders for this medication, we also
		// cancel its future alarms, so no alarm is left for something that is
		// no longer part of the schedule.
		Log.v(TAG, "Cancelling any android alarms!");

		// Cancel any alarms that were found to be scheduled.
		for (JournalEntry futureEntry : appagraphaService.getJournal().getEntriesOfTypeAfter(EntryType.DOSE_SCHEDULED, DateTime.now(TimeZone.getTimeZone("UTC")))) {
			// TODO: Modify journal to include ScheduledReminder IDs
			if (futureEntry.getMedicationId().equals(medicationId)) {
				androidScheduler.cancelEntry(futureEntry);
				appagraphaService.getJournal().deleteEntry(futureEntry);
			}
		}

		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		database.beginTransaction();
		// The medication ID is bound as a parameter, and only that medication's reminder rows are
		// removed.
		database.execSQL("DELETE FROM SCHEDULED_REMINDERS WHERE MEDICATION_ID = ?", new Object[] { medicationId });
		database.setTransactionSuccessful();
		database.endTransaction();
		Log.v(TAG, "All alarms deleted for: " + medicationId);
	}

	public synchronized void buildScheduleFor(String medicationID) {
		// The window starts at the current instant. The end is built from a calendar in the
		// default zone, set to 23:59:59.000 today and then moved forward two days.
		long todayDateAsLong = Calendar.getInstance().getTime().getTime();
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		// Called on Monday at 14:00, the window runs from Monday 14:00 to Wednesday 23:59:59 local
		// time.
		calendar.add(Calendar.DATE, DAYS_TO_SCHEDULE);
		long endDateAsLong = calendar.getTime().getTime();

		// Both bounds become UTC DateTimes, the form that the scheduling methods convert into each
		// reminder's zone.
		DateTime startDate = DateTime.forInstant(todayDateAsLong, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
		DateTime endDate = DateTime.forInstant(endDateAsLong, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

		scheduleBetweenForMedicationId(startDate, endDate, medicationID);
	}
	
	public synchronized void buildSchedule() {
		long todayDateAsLong = Calendar.getInstance().getTime().getTime();
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, DAYS_TO_SCHEDULE);
		long endDateAsLong = calendar.getTime().getTime();

		DateTime startDate = DateTime.forInstant(todayDateAsLong, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
		DateTime endDate = DateTime.forInstant(endDateAsLong, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

		// Fills the same window as buildScheduleFor, but for every reminder.
		scheduleBetween(startDate, endDate);
	}

	/**
	 * Cancels the alarms of future scheduled entries but leaves those journal entries in place,
	 * then empties the reminder table through the helper.
	 */
	public void resetDatabase() {
		DateTime now = DateTime.now(TimeZone.getTimeZone("UTC"));
		
		for(JournalEntry futureEntry : appagraphaService.getJournal().getEntriesOfTypeAfter(EntryType.DOSE_SCHEDULED, now)) {
			androidScheduler.cancelEntry(futureEntry);
		}
		
		databaseHelper.resetDatabase();
	}

	public void cancelEntry(JournalEntry entry) {
		androidScheduler.cancelEntry(entry);
	}
}
