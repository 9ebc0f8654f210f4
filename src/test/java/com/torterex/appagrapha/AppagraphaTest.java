/*
 * Drives the whole app under Robolectric through AppHost. The tests check resource ids, the
 * activity reaching the service through the plugin, and the rebuilding of the schedule after a
 * time-change broadcast. They also cover the TimeChanger receiver, the upgrade of a version 1
 * scheduler database, and purging with an empty analytics.cache file already in place.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.plugin.AppagraphaPlugin;

import java.io.File;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppagraphaTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void resourcesKeepTheNumbersOfTheCommittedR() throws Exception {
        AppHost host = new AppHost();
        Resources res = host.app.getResources();
        // Compares the committed R constants with the ids the resource table resolves by name, so
        // R numbers that no longer match make this test fail.
        assertEquals(R.drawable.icon, res.getIdentifier("icon", "drawable", "com.torterex.appagrapha"));
        assertEquals(R.xml.config, res.getIdentifier("config", "xml", "com.torterex.appagrapha"));
        assertEquals("Appagrapha", res.getString(R.string.app_name));
    }

    @Test
    public void theActivityReachesTheServiceThroughThePlugin() throws Exception {
        AppHost host = new AppHost();
        // AppHost registers the binder with the shadow application before building the activity,
        // so by the time setup and idle finish, the connection has filled this field.
        assertNotNull(host.activity.appagraphaService);
        assertTrue(host.plugin instanceof AppagraphaPlugin);
        // echo answers with its first argument.
        assertEquals("OK: hi", host.result("echo", "[\"hi\"]"));
    }

    @Test
    public void aTimeSetBroadcastStartsTheServiceWhichRebuildsTheSchedule() throws Exception {
        AppHost host = new AppHost();
        // The reminder starts ten days ago plus a minute, repeats daily, and ends 100 days after
        // its start.
        long start = System.currentTimeMillis() - 10 * DAY + 60000;
        assertEquals("OK: OK", host.result("add_schedule", "[\"m1\",\"Aspirin\",\"tablet\",\"1\",\"ndc\"," + start + "," + DAY + "," + (start + 100 * DAY) + "]"));
        // Adding the schedule writes no scheduled-dose entries by itself; those appear only after
        // the rebuild below.
        assertEquals(0, host.service.getJournal().getEntriesOfType(EntryType.DOSE_SCHEDULED).length);

        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppHost.idle();
        Intent started = null;
        // The service start may arrive after a delay, so the test polls up to 50 times at 100 ms,
        // about five seconds.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(host.app).getNextStartedService();
        }
        assertEquals("RESCHEDULE", started.getStringExtra("INTENT_TYPE"));
        // Robolectric records the start without running it, so the test passes the intent to
        // onStartCommand itself.
        host.service.onStartCommand(started, 0, 1);

        int scheduled = host.service.getJournal().getEntriesOfType(EntryType.DOSE_SCHEDULED).length;
        // The test accepts either 2 or 3 scheduled entries, and the next line requires exactly one
        // alarm for each of them.
        assertTrue("scheduled " + scheduled, scheduled == 2 || scheduled == 3);
        assertEquals(scheduled, host.alarms().getScheduledAlarms().size());
    }

    @Test
    public void aTimeChangerReturnsAtOnceThenBindsTheService() throws Exception {
        AppHost host = new AppHost();
        long begin = System.currentTimeMillis();
        new TimeChanger().onReceive(host.app, new Intent(Intent.ACTION_TIME_CHANGED));
        // onReceive must return within five seconds; the rescheduling is then awaited through its
        // log line.
        assertTrue(System.currentTimeMillis() - begin < 5000);
        for (int i = 0; i < 50 && !ShadowLog.getLogsForTag("AppagraphaTimeChanger").toString().contains("Rescheduled all alarms!"); i++) {
            AppHost.idle();
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("AppagraphaTimeChanger").toString().contains("Rescheduled all alarms!"));
    }

    @Test
    public void aVersionOneSchedulerDatabaseIsUpgradedToTheCurrentColumns() throws Exception {
        // The file name carries the production mode, which matches AppagraphaService.MODE, so the
        // helper opens this pre-built database.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("appagrapha_scheduler_production.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This version 1 table has no time zone column.
        old.execSQL("CREATE TABLE SCHEDULED_REMINDERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, MEDICATION_ID STRING, MEDICATION_NAME STRING, NDC STRING, FORM STRING, DOSAGE STRING, START_TIME INTEGER, INTERVAL INTEGER, ANDROID_TIMER_ID INTEGER, ANDROID_TIMER_SET INTEGER, UNIQUE(MEDICATION_ID, START_TIME, INTERVAL))");
        // With version 1 on file, opening the helper runs its upgrade before the first use.
        old.setVersion(1);
        old.close();

        AppHost host = new AppHost();
        long start = System.currentTimeMillis() - DAY;
        assertEquals("OK: OK", host.result("add_schedule", "[\"m1\",\"Aspirin\",\"tablet\",\"1\",\"ndc\"," + start + "," + DAY + "," + (start + 100 * DAY) + "]"));
        // After the upgrade, a new reminder stores the device's default zone id.
        assertEquals(TimeZone.getDefault().getID(), host.service.getScheduler().getAllReminders()[0].timeZone);
    }

    @Test
    public void purgeDatabaseWorksWhenTheAnalyticsCacheCannotOpen() throws Exception {
        // createNewFile returns false if the file already exists, so the assertion also checks
        // that the app starts with a new, empty analytics.cache.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "analytics.cache").createNewFile());
        AppHost host = new AppHost();
        host.addEntry(EntryType.DOSE_TAKEN, "m1", System.currentTimeMillis());
        assertEquals("OK: OK", host.result("purge_database", "[]"));
        // The purge still empties the journal with that file in place.
        assertEquals(0, host.service.getJournal().getAllEntries().length);
    }
}
