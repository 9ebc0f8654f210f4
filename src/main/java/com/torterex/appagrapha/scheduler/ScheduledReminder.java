/*
 * Holds one medication reminder's schedule: UTC start and end times, an interval, and an optional
 * zone name used to present those times locally. Instances come from a database row through
 * cursorToReminder or from arguments through buildReminder. Neither factory sets oneTime or the
 * Android timer fields, which keep their defaults. getLocalStartTime and getLocalEndTime convert
 * the stored UTC times into the reminder's zone, using the device default when no zone name is
 * set.
 */
package com.torterex.appagrapha.scheduler;

import android.database.Cursor;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class ScheduledReminder {
	public Integer id;
	public String medicationID;
	public String medicationName;
	public String form;
	public String dosage;
	public String ndc;
	public String timeZone;
	public DateTime startTime;
	public DateTime endTime;
	public long interval;
	public boolean oneTime = false;
	
	public Integer androidTimerId = -1;
	public boolean androidTimerSet = false;

	/**
	 * A null name falls back to the device zone, while an unrecognized name yields GMT under
	 * TimeZone.getTimeZone.
	 */
	public TimeZone getTimeZoneObject() {
		return timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
	}

	public DateTime getLocalStartTime() {
		// Treats startTime's fields as UTC and shifts them, so 12:00 UTC in a zone five hours
		// behind becomes 07:00; a null startTime throws.
		return startTime.changeTimeZone(TimeZone.getTimeZone("UTC"), getTimeZoneObject());
	}
	
	public DateTime getLocalEndTime() {
		return endTime.changeTimeZone(TimeZone.getTimeZone("UTC"), getTimeZoneObject());
	}
	
	public static ScheduledReminder cursorToReminder(Cursor reminderCursor) {
		ScheduledReminder scheduledReminder = new ScheduledReminder();
		// getColumnIndex returns -1 for an absent column, so every name read here must be in the
		// query's projection.
		scheduledReminder.id = reminderCursor.getInt(reminderCursor.getColumnIndex("ID"));
		scheduledReminder.medicationID = reminderCursor.getString(reminderCursor.getColumnIndex("MEDICATION_ID"));
		scheduledReminder.medicationName = reminderCursor.getString(reminderCursor.getColumnIndex("MEDICATION_NAME"));
		scheduledReminder.form = reminderCursor.getString(reminderCursor.getColumnIndex("FORM"));
		scheduledReminder.dosage = reminderCursor.getString(reminderCursor.getColumnIndex("DOSAGE"));
		scheduledReminder.ndc = reminderCursor.getString(reminderCursor.getColumnIndex("NDC"));
		scheduledReminder.timeZone = reminderCursor.getString(reminderCursor.getColumnIndex("TIMEZONE"));
		// The column holds epoch milliseconds; forInstant turns them into UTC fields, so 3600000
		// reads as 01:00.
		scheduledReminder.startTime = DateTime.forInstant(reminderCursor.getLong(reminderCursor.getColumnIndex("START_TIME")), TimeZone.getTimeZone("UTC"));
		scheduledReminder.endTime = DateTime.forInstant(reminderCursor.getLong(reminderCursor.getColumnIndex("END_TIME")), TimeZone.getTimeZone("UTC"));
		scheduledReminder.interval = reminderCursor.getLong(reminderCursor.getColumnIndex("INTERVAL"));   
		return scheduledReminder;
	}

	/**
	 * Leaves id null; startTime and endTime must already hold UTC fields for the local getters to
	 * convert them correctly.
	 */
	public static ScheduledReminder buildReminder(String medicationID, String medicationName, String form, String dosage, String ndc, DateTime startTime, long interval, DateTime endTime, String timeZone) {
		ScheduledReminder reminder = new ScheduledReminder();
		reminder.medicationID = medicationID;
		reminder.medicationName = medicationName;
		reminder.form = form;
		reminder.ndc = ndc;
		reminder.dosage = dosage;
		reminder.startTime = startTime;
		reminder.interval = interval;
		reminder.endTime = endTime;
		reminder.timeZone = timeZone;
		return reminder;
	}
	
	@Override
	public String toString() {
		StringBuffer objStr = new StringBuffer("ScheduledReminder[");
		objStr.append("medicationId=" + medicationID + ",");
		objStr.append("medicationName=" + medicationName + ",");
		objStr.append("startTime=" + startTime + ",");
		objStr.append("endTime=" + endTime + ",");
		objStr.append("interval=" + interval + ",");
		objStr.append("timezone=" + timeZone + ",");
		objStr.append("androidTimerId=" + androidTimerId + "]");
		return objStr.toString();
	}
}
