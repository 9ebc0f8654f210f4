/*
 * Holds the app's journal, scheduler, settings store and uploader in one bound service and exposes
 * them to its callers. onCreate builds each part, gives the scheduler a back reference, and
 * registers the alarm receiver under AndroidScheduler.BROADCAST_INTENT_RECEIVER; onDestroy
 * unregisters it. Settings sit in the SETTINGS table, read by name and written with
 * replace-on-conflict. onStartCommand rebuilds the schedule for intents whose INTENT_TYPE is
 * RESCHEDULE, and the remaining public methods forward to one of the held parts.
 */
package com.torterex.appagrapha.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torterex.appagrapha.Appagrapha;
import com.torterex.appagrapha.R;
import com.torterex.appagrapha.journal.DuplicateJournalEntryException;
import com.torterex.appagrapha.journal.Journal;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.database.AppagraphaDatabaseHelper;
import com.torterex.appagrapha.scheduler.AndroidScheduler;
import com.torterex.appagrapha.scheduler.DuplicateReminderException;
import com.torterex.appagrapha.scheduler.ScheduledReminder;
import com.torterex.appagrapha.scheduler.Scheduler;

/**
 * Owns the journal, the scheduler, the settings and the sync with the server. The activity binds
 * it; TimeChangeBroadcastReceiver starts it with INTENT_TYPE=RESCHEDULE to rebuild the schedule.
 */
public class AppagraphaService extends Service {
    static final String TAG = "AppagraphaService";
    static final String MODE = "production";

    /**
     * Returned from every onBind call, so every bound client reaches this same service instance.
     */
    private final IBinder binder = new AppagraphaServiceBinder();
    /**
     * One instance is kept so that the register call in onCreate and the unregister call in
     * onDestroy refer to the same receiver.
     */
    private final AppagraphaBroadcastReceiver reminderReceiver = new AppagraphaBroadcastReceiver();
    private Journal journal;
    private Scheduler scheduler;
    private DataUploader dataUploader;
    private AppagraphaDatabaseHelper settingsDatabaseHelper;

    public class AppagraphaServiceBinder extends Binder {
        public AppagraphaService getService() {
            return AppagraphaService.this;
        }
    }

    /**
     * Receives the alarms that AndroidScheduler sets and posts the reminder for that medication.
     */
    public static class AppagraphaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String medicationName = intent.getStringExtra("MEDICATION_NAME");
            Log.v(TAG, "Alarm received for " + medicationName);

            Intent reminderIntent = new Intent(context, Appagrapha.class);
            reminderIntent.setAction("com.torterex.appagrapha.MEDICATION_REMINDER");
            // A missing TIMESTAMP extra is passed on as 0.
            reminderIntent.putExtra("TIMESTAMP", intent.getLongExtra("TIMESTAMP", 0));
            // The journal entry id becomes the request code of the content PendingIntent, so
            // reminders for different entries do not share one PendingIntent; a missing id falls
            // back to 1.
            int requestCode = intent.getIntExtra("JOURNAL_ENTRY_ID", 1);
            PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, reminderIntent, PendingIntent.FLAG_ONE_SHOT);
            // Snooze opens the activity with no action, and remind-later opens it with the
            // REMIND_ME_LATER action; both use fixed request codes, 2 and 3.
            PendingIntent pendingSnoozeIntent = PendingIntent.getActivity(context, 2, new Intent(context, Appagrapha.class), PendingIntent.FLAG_ONE_SHOT);
            Intent remindMeLaterIntent = new Intent(context, Appagrapha.class).setAction("com.torterex.appagrapha.REMIND_ME_LATER");
            PendingIntent pendingRemindMeLaterIntent = PendingIntent.getActivity(context, 3, remindMeLaterIntent, PendingIntent.FLAG_ONE_SHOT);

            String text = "Time to take your " + medicationName + "!";
            Notification note = new NotificationCompat.Builder(context)
                    .setContentTitle("Appagrapha Reminder!")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setSmallIcon(R.drawable.icon)
                    .addAction(R.drawable.icon, "Snooze", pendingSnoozeIntent)
                    .addAction(0, "Remind me later", pendingRemindMeLaterIntent)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .build();

            NotificationManager noteManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is tagged by medication id with the fixed id 1. A newer reminder
            // for the same medication replaces the older one, while reminders for different
            // medications stack.
            noteManager.notify(intent.getStringExtra("MEDICATION_ID"), 1, note);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened with the same mode string that getMode returns.
        settingsDatabaseHelper = new AppagraphaDatabaseHelper(getApplicationContext(), getMode());
        journal = new Journal(this);
        scheduler = new Scheduler(this);
        scheduler.setAppagraphaService(this);
        dataUploader = new DataUploader(this);
        // Registering at runtime ties this receiver to the service's lifetime; onDestroy removes
        // it.
        registerReceiver(reminderReceiver, new IntentFilter(AndroidScheduler.BROADCAST_INTENT_RECEIVER));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent. That case, like any intent
        // without INTENT_TYPE RESCHEDULE, leaves the schedule alone.
        if (intent != null && "RESCHEDULE".equals(intent.getStringExtra("INTENT_TYPE"))) {
            Log.v(TAG, "Rescheduling after a time change");
            scheduler.buildSchedule();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(reminderReceiver);
        super.onDestroy();
    }

    public Journal getJournal() {
        return journal;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public String getMode() {
        return MODE;
    }

    /**
     * A setting never set reads as "".
     */
    public String getSetting(String name) {
        Cursor cursor = settingsDatabaseHelper.getReadableDatabase().query("SETTINGS", new String[] { "VALUE" }, "NAME = ?", new String[] { name }, null, null, null);
        // moveToFirst is false when no row has this name, which gives the empty string; otherwise
        // only the first matching row is read.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    public void setSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("VALUE", value);
        // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts this one, so
        // the write acts as an upsert on that key.
        settingsDatabaseHelper.getWritableDatabase().insertWithOnConflict("SETTINGS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void debugLog(String message) {
        Log.v(TAG, message);
    }

    /**
     * A duplicate entry reaches the caller as DuplicateJournalEntryException.
     */
    public JournalEntry addJournalEntry(JournalEntry entry) throws DuplicateJournalEntryException {
        return journal.addEntry(entry);
    }

    /**
     * A duplicate reminder reaches the caller as DuplicateReminderException.
     */
    public ScheduledReminder addSchedule(ScheduledReminder reminder) throws DuplicateReminderException {
        return scheduler.addReminder(reminder);
    }

    public void purgeSchedule() {
        scheduler.purgeSchedule();
    }

    public void requestSync() {
        dataUploader.doSync();
    }
}
