package com.torterex.appagrapha;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the host's part under Robolectric: delivers the bound service, opens Appagrapha, and calls
 * the plugin that Cordova's PluginManager holds, as the JavaScript bridge would.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppagraphaService service;
    public final Appagrapha activity;
    public final CordovaPlugin plugin;
    private final CordovaWebView appView;
    private final List<Notification> seenNotifications = new ArrayList<Notification>();

    public AppHost() throws Exception {
        // DatabaseConnection keeps one connection per mode for the process; each test has a fresh app.
        Field connections = DatabaseConnection.class.getDeclaredField("connections");
        connections.setAccessible(true);
        ((Map<?, ?>) connections.get(null)).clear();

        service = Robolectric.setupService(AppagraphaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppagraphaService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Appagrapha.class).setup().get();
        idle();
        Field appViewField = CordovaActivity.class.getDeclaredField("appView");
        appViewField.setAccessible(true);
        appView = (CordovaWebView) appViewField.get(activity);
        plugin = appView.getPluginManager().getPlugin("AppagraphaPlugin");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The results that reach JavaScript, NO_RESULT left out, once the callback is done or after waitSeconds. */
    public List<PluginResult> call(String action, String args, long waitSeconds) throws Exception {
        final List<PluginResult> results = new ArrayList<PluginResult>();
        CallbackContext callback = new CallbackContext(action, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (results) {
                    if (!isFinished() && result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                        results.add(result);
                    }
                    super.sendPluginResult(result);
                    results.notifyAll();
                }
            }
        };
        plugin.execute(action, new JSONArray(args), callback);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(waitSeconds);
        synchronized (results) {
            while (!callback.isFinished() && System.nanoTime() < end) {
                results.wait(100);
            }
        }
        idle();
        // The plugin starts the service on every call; the service's onStartCommand is the host's to call.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        return results;
    }

    /** The single final result of an action, as "OK: message" or "ERROR: message". */
    public String result(String action, String args) throws Exception {
        List<PluginResult> results = call(action, args, 10);
        return results.isEmpty() ? "none" : describe(results.get(results.size() - 1));
    }

    public static String describe(PluginResult result) {
        String status = result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK" : "ERROR";
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        return status + ": " + message;
    }

    /** Writes an entry of the given type, stamped at epochMillis, straight into the journal. */
    public JournalEntry addEntry(EntryType type, String medicationId, long epochMillis) throws Exception {
        JournalEntry entry = new JournalEntry();
        entry.setType(type);
        entry.setMedicationId(medicationId);
        entry.setMedicationName("Name of " + medicationId);
        entry.setForm("tablet");
        entry.setDosage("10mg");
        entry.setTimestamp(DateTime.forInstant(epochMillis, TimeZone.getTimeZone("UTC")));
        return service.getJournal().addEntry(entry);
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sends the next alarm's PendingIntent, as the system does when it is due; returns its intent. */
    public Intent fireNextAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        alarm.operation.send();
        idle();
        return fired;
    }

    /** Notifications posted since the last call: title, text and action titles. */
    public List<String> newNotifications() {
        List<String> lines = new ArrayList<String>();
        for (Notification note : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (seenNotifications.contains(note)) {
                continue;
            }
            seenNotifications.add(note);
            StringBuilder line = new StringBuilder(note.extras.getString(Notification.EXTRA_TITLE) + " | " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : note.actions) {
                line.append(" | [").append(action.title).append("]");
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
