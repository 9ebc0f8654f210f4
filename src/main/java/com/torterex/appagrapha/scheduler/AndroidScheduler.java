package com.torterex.appagrapha.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class AndroidScheduler {
	final String TAG = "AndroidScheduler";
	final boolean DEBUG = true;

	public static final String BROADCAST_INTENT_RECEIVER = "com.torterex.appagrapha.AppagraphaService$AppagraphaBroadcastReceiver";
	
	private Scheduler scheduler = null;
	
	public AndroidScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	public void scheduleEntry(JournalEntry entry) {
		// Drops any alarm already set for this entry ID first, so rescheduling replaces the alarm
		// instead of adding a second one.
		cancelEntry(entry);
		
		Log.v(TAG, "Scheduling reminder " + ReflectionToStringBuilder.toString(entry));
		AlarmManager alarmManager = (AlarmManager) scheduler.appagraphaService.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	
		PendingIntent alarmIntent = entryToIntent(entry);

		DateTime alarmTime = entry.getTimestamp();
		
		// The entry timestamp is held in UTC. Shifting it to the device zone and reading it back
		// in that zone keeps the instant: 14:00 UTC becomes 09:00 at UTC-5, with the same epoch
		// milliseconds.
		alarmTime = alarmTime.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault());

		Log.v(TAG, "We will fire this alarm at local time: " + alarmTime);

		// Wake up the device to fire a one time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getMilliseconds(TimeZone.getDefault()), alarmIntent);

		Log.v(TAG, "OK, pushed to alarm manager...");
	}

	public void cancelEntry(JournalEntry entry) {
		Log.v(TAG, "Cancelling reminder " + ReflectionToStringBuilder.toString(entry));

		AlarmManager alarmManager = (AlarmManager) scheduler.appagraphaService.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		PendingIntent alarmIntent = entryToIntent(entry);
		alarmManager.cancel(alarmIntent);
	}

	/**
	 * Identity comes from the entry ID, narrowed to int, as the request code, plus the action.
	 * Extras are not part of PendingIntent matching, so cancel finds the alarm by ID alone. Any
	 * type other than DOSE_SCHEDULED or SNOOZED_ALARM throws.
	 */
	private PendingIntent entryToIntent(JournalEntry entry) {
		Intent alarmIntent = new Intent();

		// Reminder ID
		alarmIntent.putExtra("JOURNAL_ENTRY_ID", (int) entry.getEntryID());
		alarmIntent.putExtra("REMINDER_TYPE", "REMINDER");
		alarmIntent.putExtra("MEDICATION_NAME", entry.getMedicationName());
		alarmIntent.putExtra("MEDICATION_ID", entry.getMedicationId());
		
		// Alarm time - for DOSE_SCHEDULED, this is when the alarm should be presented.  For SNOOZED_ALARM, this is the previous time the alarm was
		// supposed to fire off.
		if (entry.getType() == EntryType.DOSE_SCHEDULED) {
			alarmIntent.putExtra("TIMESTAMP", entry.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")));
		}
		else if (entry.getType() == EntryType.SNOOZED_ALARM) {
			alarmIntent.putExtra("TIMESTAMP", entry.getRelatedTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")));
		}
		else {
			throw new RuntimeException("Entry to intent, can't handle event type: " + entry.getType());
		}

		alarmIntent.setAction(BROADCAST_INTENT_RECEIVER);

		// Android Alarm ID
		int alarmId = (int) entry.getEntryID();
		Log.v(TAG, "Scheduled an alarm with ID: " + alarmId);

		// With FLAG_ONE_SHOT, this PendingIntent can be sent only once. FLAG_UPDATE_CURRENT puts this
		// entry's extras into a PendingIntent that already exists for the same ID.
		return PendingIntent.getBroadcast(scheduler.getAppagraphaService().getApplicationContext(), alarmId, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
