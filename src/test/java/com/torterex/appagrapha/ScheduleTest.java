/*
 * Tests adding, building and purging schedules. It compares the DOSE_SCHEDULED entries and the
 * shadow AlarmManager's alarms with occurrence times computed separately by expected. scheduled
 * and alarmTimes turn both sides into sorted millisecond arrays for assertArrayEquals. Schedules
 * start days in the past, offset by minutes or an hour, so the window holds only occurrences after
 * now. Both the whole-schedule and per-medication commands are tested.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.scheduler.ScheduledReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ScheduleTest extends AppTestCase {
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Adds a reminder named "Name " plus the id, with fixed form, dosage and NDC. Start and end
     * are epoch milliseconds, and interval is in milliseconds.
     */
    String addSchedule(String id, long start, long interval, long end) throws Exception {
        return host.result("add_schedule", "[\"" + id + "\",\"Name " + id + "\",\"tablet\",\"1\",\"ndc\"," + start + "," + interval + "," + end + "]");
    }

    /**
     * Returns the sorted epoch-millisecond times of this medication's DOSE_SCHEDULED entries, or
     * an empty array if it has none.
     */
    long[] scheduled(String medicationId) {
        List<Long> times = new ArrayList<Long>();
        for (JournalEntry entry : host.service.getJournal().getEntriesOfType(EntryType.DOSE_SCHEDULED)) {
            if (entry.getMedicationId().equals(medicationId)) {
                times.add(entry.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")));
            }
        }
        return times.stream().mapToLong(Long::longValue).sorted().toArray();
    }

    /**
     * Returns the trigger times of every alarm pending on the shadow AlarmManager, sorted.
     */
    long[] alarmTimes() {
        return host.alarms().getScheduledAlarms().stream().mapToLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs).sorted().toArray();
    }

    /** Occurrences after now up to 23:59:59 of the day after tomorrow, and up to the reminder's end. */
    long[] expected(long start, long interval, long end) {
        // The window end is built in the default time zone: today at 23:59:59.000, then moved on
        // two days.
        Calendar windowEnd = Calendar.getInstance();
        windowEnd.set(Calendar.HOUR_OF_DAY, 23);
        windowEnd.set(Calendar.MINUTE, 59);
        windowEnd.set(Calendar.SECOND, 59);
        windowEnd.set(Calendar.MILLISECOND, 0);
        windowEnd.add(Calendar.DATE, 2);
        List<Long> times = new ArrayList<Long>();
        // Steps from start by interval while within both the window and end, and keeps only times
        // strictly after now. For example, daily from now − 10 days + 1 minute keeps now + 1
        // minute, now + 1 day + 1 minute, and so on up to the window end.
        for (long t = start; t <= windowEnd.getTimeInMillis() && t <= end; t += interval) {
            if (t > now) {
                times.add(t);
            }
        }
        // The loop already produces the times in ascending order, so no sort is needed.
        return times.stream().mapToLong(Long::longValue).toArray();
    }

    @Test
    public void addScheduleStoresTheReminderAndRefusesADuplicate() throws Exception {
        long start = now - 3 * DAY;
        assertEquals("OK: OK", addSchedule("m1", start, DAY, start + 30 * DAY));
        ScheduledReminder[] reminders = host.service.getScheduler().getAllReminders();
        assertEquals(1, reminders.length);
        assertEquals("Name m1", reminders[0].medicationName);
        assertEquals(start, reminders[0].startTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
        assertEquals(DAY, reminders[0].interval);
        // The reminder records the device's default time zone id.
        assertEquals(TimeZone.getDefault().getID(), reminders[0].timeZone);

        // A second schedule for the same medication is refused even with a different interval, and
        // only one reminder stays stored.
        assertTrue(addSchedule("m1", start, 2 * DAY, start + 30 * DAY).startsWith("ERROR: Tried to schedule a duplicate reminder"));
        assertEquals(1, host.service.getScheduler().getAllReminders().length);
    }

    @Test
    public void buildScheduleFillsTheWindowWithEntriesAndAlarms() throws Exception {
        long daily = now - 10 * DAY + 60000;
        long everyOtherDay = now - 9 * DAY - 3600000;
        // ending starts at now − 5 days + 2 minutes, so it falls due at now + 2 minutes and at now
        // + 1 day + 2 minutes. Its end is now + 1 day + 130,000 ms, which the next step, at now +
        // 2 days + 2 minutes, passes, so exactly 2 occurrences remain.
        long endsTomorrow = now - 5 * DAY + 120000;
        addSchedule("daily", daily, DAY, daily + 100 * DAY);
        addSchedule("other", everyOtherDay, 2 * DAY, everyOtherDay + 100 * DAY);
        addSchedule("ending", endsTomorrow, DAY, now + DAY + 130000);
        assertEquals("OK: OK", host.result("build_schedule", "[]"));

        assertArrayEquals(expected(daily, DAY, Long.MAX_VALUE), scheduled("daily"));
        assertArrayEquals(expected(everyOtherDay, 2 * DAY, Long.MAX_VALUE), scheduled("other"));
        assertArrayEquals(expected(endsTomorrow, DAY, now + DAY + 130000), scheduled("ending"));
        assertEquals(2, scheduled("ending").length);
        List<Long> all = new ArrayList<Long>();
        for (String id : new String[] { "daily", "other", "ending" }) {
            for (long t : scheduled(id)) {
                all.add(t);
            }
        }
        // Every scheduled entry across the three medications has an alarm at its time, and there
        // are no others.
        assertArrayEquals(all.stream().mapToLong(Long::longValue).sorted().toArray(), alarmTimes());

        // Building again replaces what is in the window rather than adding to it.
        host.result("build_schedule", "[]");
        assertArrayEquals(expected(daily, DAY, Long.MAX_VALUE), scheduled("daily"));
        // The alarm count is also unchanged, so the earlier alarms were replaced rather than added
        // to.
        assertEquals(all.size(), alarmTimes().length);
    }

    @Test
    public void anIntervalUnderADayIsScheduledByTheInterval() throws Exception {
        long start = now - 10 * DAY + 60000;
        // An eight-hour interval means three occurrences a day. build_schedule_for and a later
        // build_schedule must produce the same times.
        long interval = 8 * 3600000L;
        addSchedule("m1", start, interval, start + 100 * DAY);
        assertEquals("OK: OK", host.result("build_schedule_for", "[\"m1\"]"));
        assertArrayEquals(expected(start, interval, Long.MAX_VALUE), scheduled("m1"));
        assertEquals("OK: OK", host.result("build_schedule", "[]"));
        assertArrayEquals(expected(start, interval, Long.MAX_VALUE), scheduled("m1"));
        assertArrayEquals(scheduled("m1"), alarmTimes());
    }

    @Test
    public void reschedulingAnEntryGivesItsAlarmTheNewTimeAndName() throws Exception {
        JournalEntry entry = host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now + 3600000);
        // Schedules the same entry twice, changing its time and name between the calls.
        host.service.getScheduler().scheduleEntry(entry);
        entry.setTimestamp(hirondelle.date4j.DateTime.forInstant(now + 7200000, TimeZone.getTimeZone("UTC")));
        entry.setMedicationName("Renamed");
        host.service.getScheduler().scheduleEntry(entry);
        android.content.Intent fired = host.fireNextAlarm();
        // The next alarm to fire carries the new time and the new name.
        assertEquals(now + 7200000, fired.getLongExtra("TIMESTAMP", 0));
        assertEquals("Renamed", fired.getStringExtra("MEDICATION_NAME"));
    }

    @Test
    public void buildScheduleForLeavesOtherMedicationsAlone() throws Exception {
        long start = now - 10 * DAY + 60000;
        addSchedule("m1", start, DAY, start + 100 * DAY);
        addSchedule("m2", start + 3600000, DAY, start + 100 * DAY);
        assertEquals("OK: OK", host.result("build_schedule_for", "[\"m1\"]"));
        assertArrayEquals(expected(start, DAY, Long.MAX_VALUE), scheduled("m1"));
        // m2 has a reminder but no entries until its own build.
        assertEquals(0, scheduled("m2").length);
        assertArrayEquals(scheduled("m1"), alarmTimes());

        // Building m2 and then m1 again keeps each medication's times intact, and the alarm total
        // matches the entries.
        host.result("build_schedule_for", "[\"m2\"]");
        host.result("build_schedule_for", "[\"m1\"]");
        assertArrayEquals(expected(start, DAY, Long.MAX_VALUE), scheduled("m1"));
        assertArrayEquals(expected(start + 3600000, DAY, Long.MAX_VALUE), scheduled("m2"));
        assertEquals(scheduled("m1").length + scheduled("m2").length, alarmTimes().length);
    }

    @Test
    public void purgeScheduleRemovesRemindersFutureEventsAndAlarms() throws Exception {
        long start = now - 10 * DAY + 60000;
        addSchedule("m1", start, DAY, start + 100 * DAY);
        host.result("build_schedule", "[]");
        // A past scheduled entry and a future taken dose are added by hand.
        JournalEntry past = host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - DAY);
        host.addEntry(EntryType.DOSE_TAKEN, "m1", now + 5 * 60000);

        assertEquals("OK: OK", host.result("purge_schedule", "[]"));
        assertEquals(0, host.service.getScheduler().getAllReminders().length);
        JournalEntry[] left = host.service.getJournal().getAllEntries();
        assertEquals(1, left.length);
        // Only the past entry survives, so the future DOSE_TAKEN is removed along with the built
        // schedule.
        assertEquals(past.getEntryID(), left[0].getEntryID());
        assertEquals(0, alarmTimes().length);
    }

    @Test
    public void purgeScheduleForRemovesOneMedicationOnly() throws Exception {
        long start = now - 10 * DAY + 60000;
        addSchedule("m1", start, DAY, start + 100 * DAY);
        addSchedule("m2", start + 3600000, DAY, start + 100 * DAY);
        host.result("build_schedule", "[]");
        // m2's times are captured before the purge and must be unchanged after it, and only its
        // alarms remain.
        long[] m2 = scheduled("m2");

        assertEquals("OK: OK", host.result("purge_schedule_for", "[\"m1\"]"));
        assertEquals(1, host.service.getScheduler().getAllReminders().length);
        assertEquals("m2", host.service.getScheduler().getAllReminders()[0].medicationID);
        assertEquals(0, scheduled("m1").length);
        assertArrayEquals(m2, scheduled("m2"));
        assertArrayEquals(m2, alarmTimes());
    }
}
