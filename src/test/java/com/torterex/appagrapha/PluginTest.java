/*
 * Tests the commands that reach Android services, checked through Robolectric shadows. It covers
 * the analytics screen-view log, the version name, a test notification and its purge, and CSV
 * export through a share chooser. It also checks that a thrown exception or an unknown action
 * answers with an error and shows an alert.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.torterex.appagrapha.journal.EntryType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PluginTest extends AppTestCase {

    @Test
    public void aScreenViewReachesTheAnalyticsTracker() throws Exception {
        assertEquals("OK: OK", host.result("analytics_screen_view", "[\"journal\"]"));
        // Only the first log line under the AnalyticsTracker tag is checked.
        assertEquals("Screen view: journal", ShadowLog.getLogsForTag("AnalyticsTracker").get(0).msg);
    }

    @Test
    public void applicationVersionIsTheManifestsVersionName() throws Exception {
        assertEquals("OK: 1.0", host.result("get_application_version", "[]"));
    }

    @Test
    public void notificationTestPostsAReminderThatPurgeNotificationsCancels() throws Exception {
        host.call("notification_test", "[]", 0);
        // The expected string joins the title, the text and both action labels with " | ".
        assertEquals(List.of("Appagrapha Reminder! | This is a test notification! | [Snooze] | [Remind me later]"), host.newNotifications());
        assertEquals("OK: OK", host.result("purge_notifications", "[]"));
        // After the purge the shadow NotificationManager holds no notifications.
        assertEquals(0, shadowOf(host.activity.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void exportCsvOffersTheJournalFileThroughAChooser() throws Exception {
        host.addEntry(EntryType.DOSE_TAKEN, "m1", 1700000000000L);
        // The second entry is 60,000 ms, one minute, after the first, which the row checks expect
        // as a one-minute step.
        host.addEntry(EntryType.DOSE_SCHEDULED, "m2", 1700000060000L);
        host.call("export_csv", "[]", 0);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file sits under a Download directory and is read back from the stream's path.
        assertTrue(csv.getPath().contains("Download"));
        List<String> rows = Files.readAllLines(Paths.get(csv.getPath()));
        // One header row plus one row per entry.
        assertEquals(3, rows.size());
        assertEquals("\"id\",\"timestamp\",\"local timestamp\",\"related timestamp\",\"type\",\"medication\",\"form\",\"dosage\",\"reason\",\"feeling\"", rows.get(0));
        // Ids 1 and 2 follow insertion order.
        assertTrue(rows.get(1), rows.get(1).startsWith("\"1\",\"2023-11-14 22:13:20\","));
        // The related timestamp of the taken dose is an empty quoted field.
        assertTrue(rows.get(1), rows.get(1).contains(",\"\",\"DOSE_TAKEN\",\"Name of m1\",\"tablet\",\"10mg\","));
        assertTrue(rows.get(2), rows.get(2).startsWith("\"2\",\"2023-11-14 22:14:20\""));
    }

    @Test
    public void throwExceptionAndUnknownActionsAlertAndAnswerWithTheError() throws Exception {
        // The exception's message becomes both the ERROR answer and the alert text.
        assertEquals("ERROR: This is a test exception!", host.result("throw_exception", "[]"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This is a test exception!", shadowOf(alert).getMessage().toString());
        // An unknown action is handled the same way, with its name in the message.
        assertEquals("ERROR: Sorry, no such plugin command: fly", host.result("fly", "[]"));
        assertEquals("Sorry, no such plugin command: fly", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The errors are also logged under the AirbrakeNotifier tag.
        assertTrue(ShadowLog.getLogsForTag("AirbrakeNotifier").size() > 0);
    }
}
