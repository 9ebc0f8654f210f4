/*
 * Snoozes a reminder. It looks up the journal entries related to a given instant. For each one it
 * writes a SNOOZED_ALARM entry due a set number of minutes from now, hands that entry to the
 * scheduler, then records a PRESSED_SNOOZE entry. Times are shifted to UTC before they go into the
 * journal. The snoozed entry points back to the original scheduled dose, so snoozing a snooze
 * still refers to that dose.
 */
package com.torterex.appagrapha.plugin;

import android.content.Context;
import android.util.Log;

import com.torterex.appagrapha.journal.DuplicateJournalEntryException;
import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Snoozer {
    static final String TAG = "Snoozer";

    /**
     * timeToSnooze is epoch milliseconds read as device-local wall time and then shifted to UTC,
     * so on a device at UTC+2 a local 09:00 becomes 07:00. A DuplicateJournalEntryException from
     * adding a snoozed entry reaches the caller, and entries added in earlier iterations stay in
     * place.
     */
    public static void doSnooze(Context context, AppagraphaService service, long timeToSnooze,
                                int numberOfMinutes) throws DuplicateJournalEntryException {

        // Find any related journal entry
        DateTime timeRelatedToSnooze = DateTime.forInstant(timeToSnooze, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

        ArrayList<JournalEntry> entries = service.getJournal().getRelatedEntries(timeRelatedToSnooze);
        int relatedEntries = entries.size();
        // With no related entries nothing is written or scheduled; only the log line marks the
        // skip.
        if (relatedEntries == 0) {
            Log.v(TAG, "Didn't bother tossing a notification since we had no related entries! Supressing notification!");
        } else {
            Log.v(TAG, "Snoozer: We had this many related entries: " + relatedEntries + " for " + timeRelatedToSnooze);
            for (JournalEntry relatedEntry : entries) {
                Log.v(TAG, "We will snooze for " + numberOfMinutes + " minutes.");
                // The snooze end counts from the current clock, not from timeToSnooze, so 10
                // minutes gives now plus 600000 ms. The product is computed in int arithmetic, so
                // it stays exact only up to 35791 minutes.
                long timeToEnd = System.currentTimeMillis() + (60 * 1000 * numberOfMinutes);

                DateTime snoozeEnd = DateTime.forInstant(timeToEnd, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                // localSnoozeEnd feeds only the log line below; the journal entry gets the UTC
                // value.
                DateTime localSnoozeEnd = snoozeEnd.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
                Log.v(TAG, "Will snooze until: " + snoozeEnd);
                Log.v(TAG, "Snoozing until local time: " + localSnoozeEnd);

                Log.v(TAG, "Related to snooze is this entry: " + ReflectionToStringBuilder.toString(relatedEntry));

                JournalEntry entry = new JournalEntry();

                // A DOSE_SCHEDULED entry is itself the original dose, so its own timestamp is
                // used. A SNOOZED_ALARM already points at that dose through its related timestamp.
                // Any other type leaves the related timestamp unset.
                if (relatedEntry.getType() == EntryType.DOSE_SCHEDULED) {
                    entry.setRelatedTimestamp(relatedEntry.getTimestamp());
                    Log.v(TAG, "Setting related time for a DOSE_SCHEDULED type.");
                } else if (relatedEntry.getType() == EntryType.SNOOZED_ALARM) {
                    entry.setRelatedTimestamp(relatedEntry.getRelatedTimestamp());
                    Log.v(TAG, "Setting related time for a SNOOZED_ALARM type.");
                }

                entry.setTimestamp(snoozeEnd);
                entry.setMedicationName(relatedEntry.getMedicationName());
                entry.setMedicationId(relatedEntry.getMedicationId());
                entry.setDosage(relatedEntry.getDosage());
                entry.setNdc(relatedEntry.getNdc());
                entry.setForm(relatedEntry.getForm());
                entry.setType(EntryType.SNOOZED_ALARM);

                // The object returned by addEntry replaces the local one, and the scheduler
                // receives that returned object.
                entry = service.getJournal().addEntry(entry);

                service.getScheduler().scheduleEntry(entry);

                // Runs once per related entry, only after the snoozed entry has been stored and
                // scheduled.
                recordSnoozeEvent(context, service, relatedEntry);

                Log.v(TAG, "Adding the following to the journal: " + ReflectionToStringBuilder.toString(entry));
            }
        }
    }

    /**
     * Adds a PRESSED_SNOOZE entry stamped now in UTC and related to relatedEntry's own timestamp.
     * A duplicate is logged and swallowed, so the snooze already scheduled stands.
     */
    private static void recordSnoozeEvent(Context context, AppagraphaService service, JournalEntry relatedEntry) {
        Log.v(TAG, "Related to snooze is this entry: " + ReflectionToStringBuilder.toString(relatedEntry));
        JournalEntry snoozeEvent = new JournalEntry();
        snoozeEvent.setRelatedTimestamp(relatedEntry.getTimestamp());
        snoozeEvent.setType(EntryType.PRESSED_SNOOZE);
        snoozeEvent.setMedicationId(relatedEntry.getMedicationId());
        snoozeEvent.setMedicationName(relatedEntry.getMedicationName());
        snoozeEvent.setDosage(relatedEntry.getDosage());
        snoozeEvent.setForm(relatedEntry.getForm());
        snoozeEvent.setNdc(relatedEntry.getNdc());
        snoozeEvent.setTimestamp(DateTime.now(TimeZone.getTimeZone("UTC")));
        try {
            service.getJournal().addEntry(snoozeEvent);
        } catch (DuplicateJournalEntryException e) {
            e.printStackTrace();
            Log.v(TAG, "Error recording a snooze event: " + e.getMessage());
        }
    }
}
