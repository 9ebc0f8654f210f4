/*
 * Tests the journal through plugin commands and through direct addEntry calls. It covers recording
 * taken and skipped doses and refusing duplicates, both singly and in a batch. It also checks that
 * ids keep their leading zeros and that JOURNAL_ENTRIES has its indexes. The query commands are
 * tested too: recent doses, counts in a window, reminders near a time, and the latest past and
 * earliest scheduled times. Times are offsets from now in whole hours. The last test sends every
 * command too few arguments and checks that the journal stays empty.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.torterex.appagrapha.journal.DuplicateJournalEntryException;
import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;

public class JournalTest extends AppTestCase {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    static final long HOUR = 60L * 60 * 1000;

    /**
     * Builds an add_dose argument array dated one hour before now. medicationId fills both the
     * name ("Name m1") and the id, taken chooses taken or skipped, and reason is the last element.
     */
    String dose(String medicationId, boolean taken, String reason) {
        return "[\"0\",\"Name " + medicationId + "\",\"" + medicationId + "\",0,\"3\"," + taken + ",\"ndc\",\"tablet\",\"5mg\"," + (now - HOUR) + ",\"" + reason + "\"]";
    }

    @Test
    public void addDoseRecordsATakenOrSkippedDose() throws Exception {
        assertEquals("OK: OK", host.result("add_dose", dose("m1", true, "vacation")));
        assertEquals("OK: OK", host.result("add_dose", dose("m2", false, "financial")));
        JournalEntry taken = host.service.getJournal().getEntriesOfType(EntryType.DOSE_TAKEN)[0];
        assertEquals("m1", taken.getMedicationId());
        assertEquals("3", taken.getFeeling());
        // The taken dose stores no reason even though "vacation" was passed; only the skipped dose
        // keeps its reason.
        assertEquals(null, taken.getReason());
        // The related timestamp is the dose time from the arguments. The entry's own timestamp is
        // the time of recording, within a minute of now.
        assertEquals(now - HOUR, taken.getRelatedTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")));
        assertTrue(Math.abs(taken.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")) - now) < 60000);
        JournalEntry skipped = host.service.getJournal().getEntriesOfType(EntryType.DOSE_SKIPPED)[0];
        assertEquals("m2", skipped.getMedicationId());
        assertEquals("financial", skipped.getReason());
        // An entry added directly with no related time has none.
        assertNull(host.addEntry(EntryType.DOSE_SCHEDULED, "m3", now).getRelatedTimestamp());
    }

    @Test
    public void aDuplicateEntryIsRefused() throws Exception {
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now);
        // The same medication and time with a different type, or a different medication, is not a
        // duplicate. Only the repeated DOSE_TAKEN for m1 at now is refused.
        host.addEntry(EntryType.DOSE_SKIPPED, "m1", now);
        host.addEntry(EntryType.DOSE_TAKEN, "m2", now);
        try {
            host.addEntry(EntryType.DOSE_TAKEN, "m1", now);
            fail("duplicate accepted");
        } catch (DuplicateJournalEntryException expected) {
        }
        assertEquals(3, host.service.getJournal().getAllEntries().length);

        // A batch that meets a duplicate keeps none of its entries.
        JournalEntry fresh = new JournalEntry();
        fresh.setType(EntryType.DOSE_SCHEDULED);
        fresh.setMedicationId("m3");
        fresh.setTimestamp(DateTime.forInstant(now, TimeZone.getTimeZone("UTC")));
        // again is an entry read back from the journal, so the batch pairs one new entry with one
        // already stored.
        JournalEntry again = host.service.getJournal().getEntriesOfType(EntryType.DOSE_SKIPPED)[0];
        try {
            host.service.getJournal().addEntries(new JournalEntry[] { fresh, again });
            fail("duplicate accepted");
        } catch (DuplicateJournalEntryException expected) {
        }
        // The count stays at 3, which shows that fresh was not kept either.
        assertEquals(3, host.service.getJournal().getAllEntries().length);
    }

    @Test
    public void idsKeepTheirLeadingZerosAndTheJournalHasItsIndexes() throws Exception {
        // The id and NDC are passed as the strings "007" and "0123". Reading them back unchanged
        // shows they were not turned into numbers.
        assertEquals("OK: OK", host.result("add_dose", "[\"0\",\"Name\",\"007\",0,\"3\",true,\"0123\",\"tablet\",\"5mg\"," + now + ",\"\"]"));
        JournalEntry taken = host.service.getJournal().getEntriesOfType(EntryType.DOSE_TAKEN)[0];
        assertEquals("007", taken.getMedicationId());
        assertEquals("0123", taken.getNdc());
        long start = now - 10 * 24 * HOUR + 60000;
        host.result("add_schedule", "[\"008\",\"Name\",\"tablet\",\"1\",\"0456\"," + start + "," + 24 * HOUR + "," + (start + 100 * 24 * HOUR) + "]");
        // build_schedule_for copies the schedule's id and NDC onto the DOSE_SCHEDULED entries it
        // creates.
        host.result("build_schedule_for", "[\"008\"]");
        JournalEntry scheduled = host.service.getJournal().getEntriesOfType(EntryType.DOSE_SCHEDULED)[0];
        assertEquals("008", scheduled.getMedicationId());
        assertEquals("0456", scheduled.getNdc());
        // A setting value with a leading zero also comes back unchanged.
        host.result("set_setting", "[\"uuid\",\"0042\"]");
        assertEquals("OK: 0042", host.result("get_setting", "[\"uuid\"]"));

        // Opens the "production" database directly and lists the indexes on JOURNAL_ENTRIES whose
        // names start with JOURNAL_. Four are expected.
        Cursor indexes = DatabaseConnection.getConnection(host.app, "production").getJournalDatabaseHelper().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'JOURNAL_ENTRIES' AND name LIKE 'JOURNAL_%'", null);
        assertEquals(4, indexes.getCount());
        indexes.close();
    }

    @Test
    public void recentDosesTakenAreTheNewestFirst() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // Adds m1 at now − 1 h through m4 at now − 4 h. The newer DOSE_SKIPPED for m0 must be
            // left out, so a limit of 2 gives m1 then m2.
            host.addEntry(EntryType.DOSE_TAKEN, "m" + i, now - i * HOUR);
        }
        host.addEntry(EntryType.DOSE_SKIPPED, "m0", now);
        // The JSON array is the message of the first result of host.call.
        JSONArray doses = new JSONArray(host.call("get_recent_doses_taken", "[2]", 5).get(0).getMessage());
        assertEquals(2, doses.length());
        assertEquals("Name of m1", doses.getJSONObject(0).getString("name"));
        assertEquals("Name of m2", doses.getJSONObject(1).getString("name"));
        assertEquals("DOSE_TAKEN", doses.getJSONObject(0).getString("type"));
    }

    @Test
    public void doseCountsIncludeBothEndsOfTheWindow() throws Exception {
        long start = now - 10 * HOUR;
        long end = now - 2 * HOUR;
        // Adds entries 1 ms before start, at start, in the middle, at end and 1 ms after end. Both
        // ends count, so 3 doses are taken. The extra scheduled dose at now − 4 h makes 4
        // scheduled, and the m2 dose is ignored.
        for (long t : new long[] { start - 1, start, now - 5 * HOUR, end, end + 1 }) {
            host.addEntry(EntryType.DOSE_TAKEN, "m1", t);
            host.addEntry(EntryType.DOSE_SCHEDULED, "m1", t);
        }
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 4 * HOUR);
        host.addEntry(EntryType.DOSE_TAKEN, "m2", now - 5 * HOUR);
        assertEquals("OK: 3", host.result("get_doses_taken", "[\"m1\"," + start + "," + end + "]"));
        assertEquals("OK: 4", host.result("get_doses_scheduled", "[\"m1\"," + start + "," + end + "]"));
    }

    @Test
    public void remindersAtFindTheMedicationsScheduledWithinFiftySeconds() throws Exception {
        long at = now + HOUR;
        // at − 50000 and at + 50000 fall inside the range and at + 50001 falls outside. The
        // DOSE_TAKEN for m4 does not count.
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", at - 50000);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m2", at + 50000);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m2", at);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m3", at + 50001);
        host.addEntry(EntryType.DOSE_TAKEN, "m4", at);
        // substring(4) strips the "OK: " prefix.
        JSONArray ids = new JSONArray(host.result("get_reminders_at", "[" + at + "]").substring(4));
        // m2 matches twice but is listed once, so two ids come back.
        assertEquals(2, ids.length());
        assertTrue(ids.toString().contains("\"m1\"") && ids.toString().contains("\"m2\""));
    }

    @Test
    public void recentReminderTimeForIsTheNewestPastDoseScheduledOfThatMedication() throws Exception {
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 3 * HOUR);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 2 * HOUR);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now + HOUR);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m2", now - HOUR);
        // m1's newest past entry is now − 2 h. Its future entry and m2's entry are ignored.
        assertEquals("OK: " + (now - 2 * HOUR), host.result("get_recent_reminder_time_for", "[\"m1\"]"));
    }

    @Test
    public void earliestScheduledDoseIsTheFirstOrZero() throws Exception {
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now + HOUR);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 3 * HOUR);
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now - 4 * HOUR);
        // The earliest scheduled dose is now − 3 h. The earlier DOSE_TAKEN does not count, and a
        // medication with no scheduled dose answers 0.
        assertEquals("OK: " + (now - 3 * HOUR), host.result("get_earliest_scheduled_dose", "[\"m1\"]"));
        assertEquals("OK: 0", host.result("get_earliest_scheduled_dose", "[\"m2\"]"));
    }

    @Test
    public void aMissingArgumentIsAnsweredWithAnError() throws Exception {
        // Each argument array is shorter than its command reads.
        String[][] calls = {
            { "add_dose", "[\"0\",\"Name\",\"m1\",0,\"3\",true]" },
            { "build_schedule_for", "[]" },
            { "purge_schedule_for", "[]" },
            { "get_doses_taken", "[\"m1\"]" },
            { "get_doses_scheduled", "[\"m1\",0]" },
            { "get_recent_reminder_time_for", "[]" },
            { "get_earliest_scheduled_dose", "[]" },
            { "get_score", "[\"m1\"]" },
            { "get_feeling_between", "[0]" },
            { "get_reasons", "[\"m1\"]" },
            { "get_reminders_at", "[]" },
            { "snooze", "[0]" },
            { "echo", "[]" },
        };
        for (String[] call : calls) {
            // The command name is the failure message, so a failing call names itself.
            assertTrue(call[0], host.result(call[0], call[1]).startsWith("ERROR"));
        }
        // The partial add_dose must not have written anything.
        assertEquals(0, host.service.getJournal().getAllEntries().length);
    }
}
