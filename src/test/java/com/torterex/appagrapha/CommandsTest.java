/*
 * Drives plugin commands through host.result, which answers an action name and a JSON argument
 * array with a string that starts with "OK: " or "ERROR". The tests cover storing settings, a full
 * database purge, the newest past reminder time, and the score cache for old windows. Journal
 * entries are seeded with host.addEntry at offsets from the shared now value. The results are then
 * read back through the service's journal and scheduler and through the alarm shadow.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torterex.appagrapha.journal.EntryType;

import org.junit.Test;

public class CommandsTest extends AppTestCase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void aSettingIsStoredAndReadBack() throws Exception {
        // An unset key reads back as an empty value rather than an error.
        assertEquals("OK: ", host.result("get_setting", "[\"uuid\"]"));
        assertEquals("OK: OK", host.result("set_setting", "[\"uuid\",\"abc\"]"));
        // A second set overwrites the first, so the read gives "def".
        assertEquals("OK: OK", host.result("set_setting", "[\"uuid\",\"def\"]"));
        assertEquals("OK: def", host.result("get_setting", "[\"uuid\"]"));
        // A set with only a key, or a get with no key, is refused.
        assertTrue(host.result("set_setting", "[\"uuid\"]").startsWith("ERROR"));
        assertTrue(host.result("get_setting", "[]").startsWith("ERROR"));
    }

    @Test
    public void purgeDatabaseEmptiesJournalAndRemindersAndCancelsFutureAlarms() throws Exception {
        // The start is five days back plus one minute, so the daily schedule still has occurrences
        // after now and at least one alarm exists before the purge.
        long start = now - 5 * DAY + 60000;
        host.result("add_schedule", "[\"m1\",\"Aspirin\",\"tablet\",\"1\",\"ndc\"," + start + "," + DAY + "," + (start + 100 * DAY) + "]");
        host.result("build_schedule", "[]");
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now - DAY);
        assertTrue(host.alarms().getScheduledAlarms().size() > 0);

        assertEquals("OK: OK", host.result("purge_database", "[]"));
        assertEquals(0, host.service.getJournal().getAllEntries().length);
        assertEquals(0, host.service.getScheduler().getAllReminders().length);
        assertEquals(0, host.alarms().getScheduledAlarms().size());
    }

    @Test
    public void recentReminderTimeIsTheNewestPastDoseScheduledOfAnyMedication() throws Exception {
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 2 * 3600000);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m2", now - 3600000);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now + 3600000);
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now - 60000);
        // m2 at now − 1 hour beats m1 at now − 2 hours. The future m1 entry and the DOSE_TAKEN
        // play no part.
        assertEquals("OK: " + (now - 3600000), host.result("get_recent_reminder_time", "[]"));
    }

    @Test
    public void oldWindowsComeFromTheCacheUntilItIsPurged() throws Exception {
        host.result("set_setting", "[\"DOING_SYNC\",\"FALSE\"]");
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 10 * DAY);
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now - 10 * DAY + 60000);
        String window = "[\"m1\"," + (now - 20 * DAY) + "," + (now - 5 * DAY) + "]";
        // One scheduled and one taken dose in the window give 1.0.
        assertEquals("OK: 1.0", host.result("get_score", window));

        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 9 * DAY);
        // A second scheduled dose in the window leaves the cached answer unchanged.
        assertEquals("OK: 1.0", host.result("get_score", window));

        host.service.getJournal().getAnalyticsCalculator().invalidateCache();
        // After invalidateCache the score is recomputed: 1 taken of 2 scheduled gives 0.5.
        assertEquals("OK: 0.5", host.result("get_score", window));
    }
}
