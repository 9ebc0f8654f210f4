/*
 * Tests the snooze command, which takes a reminder time and a number of minutes. It records a
 * SNOOZED_ALARM due that many minutes after now, with an alarm at that time, and a PRESSED_SNOOZE
 * at now. Both entries are related to the pressed reminder. Snoozing an earlier snooze keeps the
 * new alarm pointing at the first scheduled dose. A time that matches only a taken dose adds
 * nothing.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;

import java.util.TimeZone;

import org.junit.Test;

public class SnoozeTest extends AppTestCase {
    /**
     * One minute in milliseconds: 60,000.
     */
    static final long MINUTE = 60L * 1000;

    static long millis(hirondelle.date4j.DateTime time) {
        // Epoch milliseconds of a date4j time read as UTC.
        return time.getMilliseconds(TimeZone.getTimeZone("UTC"));
    }

    JournalEntry only(EntryType type) {
        JournalEntry[] entries = host.service.getJournal().getEntriesOfType(type);
        // Fails with the type's name unless there is exactly one entry of that type.
        assertEquals(type.name(), 1, entries.length);
        return entries[0];
    }

    @Test
    public void snoozingAScheduledDoseAddsASnoozedAlarmAndThePress() throws Exception {
        long scheduled = now - 5 * MINUTE;
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", scheduled);
        assertEquals("OK: OK", host.result("snooze", "[" + scheduled + ",10]"));

        JournalEntry snoozed = only(EntryType.SNOOZED_ALARM);
        assertEquals("m1", snoozed.getMedicationId());
        assertEquals(scheduled, millis(snoozed.getRelatedTimestamp()));
        // The snooze falls ten minutes after now, allowing a minute of slack for the command
        // reading the clock itself.
        assertTrue(Math.abs(millis(snoozed.getTimestamp()) - (now + 10 * MINUTE)) < MINUTE);
        // The next alarm fires at the snoozed entry's time.
        assertEquals(millis(snoozed.getTimestamp()), host.alarms().getNextScheduledAlarm().getTriggerAtMs());

        JournalEntry pressed = only(EntryType.PRESSED_SNOOZE);
        assertEquals("m1", pressed.getMedicationId());
        assertEquals(scheduled, millis(pressed.getRelatedTimestamp()));
        assertTrue(Math.abs(millis(pressed.getTimestamp()) - now) < MINUTE);
    }

    @Test
    public void snoozingASnoozeKeepsPointingAtTheScheduledDose() throws Exception {
        long scheduled = now - 5 * MINUTE;
        JournalEntry snoozed = new JournalEntry();
        snoozed.setType(EntryType.SNOOZED_ALARM);
        snoozed.setMedicationId("m1");
        snoozed.setTimestamp(hirondelle.date4j.DateTime.forInstant(now - MINUTE, TimeZone.getTimeZone("UTC")));
        snoozed.setRelatedTimestamp(hirondelle.date4j.DateTime.forInstant(scheduled, TimeZone.getTimeZone("UTC")));
        host.service.getJournal().addEntry(snoozed);

        // Snoozes for 5 minutes at the earlier snooze's time, now − 1 minute.
        assertEquals("OK: OK", host.result("snooze", "[" + (now - MINUTE) + ",5]"));
        // Only snoozes after now are fetched, which leaves out the hand-added one at now − 1
        // minute.
        JournalEntry[] snoozes = host.service.getJournal().getEntriesOfTypeAfter(EntryType.SNOOZED_ALARM, hirondelle.date4j.DateTime.forInstant(now, TimeZone.getTimeZone("UTC")));
        assertEquals(1, snoozes.length);
        // The new snooze still relates to the scheduled dose, not to the snooze that was pressed.
        assertEquals(scheduled, millis(snoozes[0].getRelatedTimestamp()));
        // The press itself relates to the time that was pressed.
        assertEquals(now - MINUTE, millis(only(EntryType.PRESSED_SNOOZE).getRelatedTimestamp()));
    }

    @Test
    public void snoozingWithoutARelatedEntryDoesNothing() throws Exception {
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - 5 * MINUTE);
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now - 4 * MINUTE);
        // The time matches a DOSE_TAKEN rather than a scheduled dose or a snooze. The journal
        // keeps its two entries and no alarm is set, though the answer is still OK.
        assertEquals("OK: OK", host.result("snooze", "[" + (now - 4 * MINUTE) + ",10]"));
        assertEquals(2, host.service.getJournal().getAllEntries().length);
        assertEquals(0, host.alarms().getScheduledAlarms().size());
    }
}
