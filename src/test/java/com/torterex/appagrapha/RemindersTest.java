/*
 * Follows one reminder from schedule to notification. It builds a daily schedule and fires the
 * next alarm, then checks the posted notification and the intent it opens. Finally it snoozes the
 * alarm and fires again.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void aFiredAlarmAndItsSnoozePostTheReminder() throws Exception {
        AppHost host = new AppHost();
        // The start is three days back plus one hour, so the next occurrence, start + 3 × DAY, is
        // one hour after now.
        long start = System.currentTimeMillis() - 3 * DAY + 3600000;
        host.result("add_schedule", "[\"m1\",\"Aspirin\",\"tablet\",\"1\",\"ndc\"," + start + "," + DAY + "," + (start + 100 * DAY) + "]");
        host.result("build_schedule", "[]");

        Intent alarm = host.fireNextAlarm();
        long alarmTime = alarm.getLongExtra("TIMESTAMP", 0);
        assertEquals(start + 3 * DAY, alarmTime);
        List<String> posted = host.newNotifications();
        // Firing the alarm posts exactly one notification.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).matches("Appagrapha Reminder! \\| .*Aspirin.* \\| \\[Snooze\\] \\| \\[Remind me later\\]"));
        Notification note = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Tapping the notification opens Appagrapha with the MEDICATION_REMINDER action and the
        // alarm's TIMESTAMP.
        Intent opens = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(Appagrapha.class.getName(), opens.getComponent().getClassName());
        assertEquals("com.torterex.appagrapha.MEDICATION_REMINDER", opens.getAction());
        assertEquals(alarmTime, opens.getLongExtra("TIMESTAMP", 0));

        // Snoozes for 10 minutes.
        assertEquals("OK: OK", host.result("snooze", "[" + alarmTime + ",10]"));
        Intent snoozed = host.fireNextAlarm();
        // The snoozed alarm still carries the original dose time in TIMESTAMP.
        assertEquals(alarmTime, snoozed.getLongExtra("TIMESTAMP", 0));
        assertTrue(host.newNotifications().get(0).contains("Aspirin"));
    }
}
