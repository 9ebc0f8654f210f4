/*
 * Bridges JavaScript calls from the Cordova web view to native command objects. Each call to
 * execute first starts AppagraphaService and then waits until the hosting Appagrapha activity
 * exposes a non-null appagraphaService. It then matches the action string to one shared command
 * object and passes it the Cordova interface, the service, the action, the arguments and the
 * callback. Unknown actions and any exception thrown inside the dispatch show a dialog on the UI
 * thread, are reported to Airbrake (exceptions only) and reach JavaScript through
 * callbackContext.error. Because execute is synchronized, one plugin instance handles one action
 * at a time.
 */
package com.torterex.appagrapha.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.loopj.android.airbrake.AirbrakeNotifier;
import com.torterex.appagrapha.Appagrapha;
import com.torterex.appagrapha.plugin.commands.AddDose;
import com.torterex.appagrapha.plugin.commands.AddSchedule;
import com.torterex.appagrapha.plugin.commands.AnalyticsScreenView;
import com.torterex.appagrapha.plugin.commands.BuildSchedule;
import com.torterex.appagrapha.plugin.commands.BuildScheduleFor;
import com.torterex.appagrapha.plugin.commands.CalculateAnalytics;
import com.torterex.appagrapha.plugin.commands.DoseSync;
import com.torterex.appagrapha.plugin.commands.DoseTakenHistory;
import com.torterex.appagrapha.plugin.commands.Echo;
import com.torterex.appagrapha.plugin.commands.GetApplicationVersion;
import com.torterex.appagrapha.plugin.commands.GetDosesScheduled;
import com.torterex.appagrapha.plugin.commands.GetDosesTaken;
import com.torterex.appagrapha.plugin.commands.GetEarliestDoseScheduledTime;
import com.torterex.appagrapha.plugin.commands.GetFeelingBetween;
import com.torterex.appagrapha.plugin.commands.GetReasons;
import com.torterex.appagrapha.plugin.commands.GetRecentReminderTime;
import com.torterex.appagrapha.plugin.commands.GetRecentReminderTimeFor;
import com.torterex.appagrapha.plugin.commands.GetRemindersAt;
import com.torterex.appagrapha.plugin.commands.GetScore;
import com.torterex.appagrapha.plugin.commands.GetSetting;
import com.torterex.appagrapha.plugin.commands.JournalCSVExporter;
import com.torterex.appagrapha.plugin.commands.NotificationTest;
import com.torterex.appagrapha.plugin.commands.PurgeDatabase;
import com.torterex.appagrapha.plugin.commands.PurgeNotifications;
import com.torterex.appagrapha.plugin.commands.PurgeSchedule;
import com.torterex.appagrapha.plugin.commands.PurgeScheduleFor;
import com.torterex.appagrapha.plugin.commands.SetSetting;
import com.torterex.appagrapha.plugin.commands.Snooze;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppagraphaPlugin extends CordovaPlugin {
    public static final String TAG = "AppagraphaPlugin";

    /**
     * The command objects are created once when the class loads and are reused by every call and
     * every plugin instance, so any state a command keeps lives on between calls.
     */
    final static CalculateAnalytics calculateAnalytics = new CalculateAnalytics();
    final static AddDose addDose = new AddDose();
    final static AddSchedule addSchedule = new AddSchedule();
    final static GetSetting getSetting = new GetSetting();
    final static SetSetting setSetting = new SetSetting();
    final static AnalyticsScreenView analyticsScreenView = new AnalyticsScreenView();
    final static GetApplicationVersion getApplicationVersion = new GetApplicationVersion();
    final static GetFeelingBetween getFeelingBetween = new GetFeelingBetween();
    final static GetScore getScore = new GetScore();
    final static GetDosesTaken getDosesTaken = new GetDosesTaken();
    final static GetDosesScheduled getDosesScheduled = new GetDosesScheduled();
    final static PurgeDatabase purgeDatabase = new PurgeDatabase();
    final static PurgeNotifications purgeNotifications = new PurgeNotifications();
    final static PurgeSchedule purgeSchedule = new PurgeSchedule();
    final static BuildSchedule buildSchedule = new BuildSchedule();
    final static BuildScheduleFor buildScheduleFor = new BuildScheduleFor();
    final static GetRemindersAt getRemindersAt = new GetRemindersAt();
    final static PurgeScheduleFor purgeScheduleFor = new PurgeScheduleFor();
    final static DoseSync doseSync = new DoseSync();
    final static GetRecentReminderTimeFor getRecentReminderTimeFor = new GetRecentReminderTimeFor();
    final static GetRecentReminderTime getRecentReminderTime = new GetRecentReminderTime();
    final static GetReasons getReasons = new GetReasons();
    final static GetEarliestDoseScheduledTime getEarliestDoseTime = new GetEarliestDoseScheduledTime();
    final static Echo echo = new Echo();
    final static Snooze snooze = new Snooze();
    final static DoseTakenHistory doseTakenHistory = new DoseTakenHistory();
    final static NotificationTest notificationTest = new NotificationTest();
    final static JournalCSVExporter journalCSVExporter = new JournalCSVExporter();

    /**
     * Refreshed at the start of every execute call, so it always refers to the activity of the
     * most recent call.
     */
    private Appagrapha appagraphaActivity;

    @Override
    synchronized public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The host activity must be an Appagrapha. This cast sits outside the try block, so a
        // failing cast propagates out of execute instead of reaching the alert and Airbrake path
        // below.
        appagraphaActivity = (Appagrapha) this.cordova.getActivity();

        // Runs on every call. Starting a service that is already running does not create a second
        // instance.
        startAppagraphaService();

        // Polls every 250 ms with no time limit, so execute blocks its calling thread until
        // appagraphaService becomes non-null. An interrupt is printed and the loop carries on
        // waiting.
        while (appagraphaActivity.appagraphaService == null) {
            try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
            Log.v(TAG, "Waiting for service...");
        }

        try {
            // Read once here and handed to whichever command matches, together with the now
            // non-null service.
            CordovaInterface cordovaInterface = appagraphaActivity.getInterface();
            // Comparisons are exact and case-sensitive, and the first match wins. A null action
            // throws from equals here and is handled by the catch block like any other failure.
            if (action.equals("add_schedule")) {
                addSchedule.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("calculate_analytics")) {
                calculateAnalytics.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("add_dose")) {
                addDose.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("set_setting")) {
                setSetting.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_setting")) {
                getSetting.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("analytics_screen_view")) {
                analyticsScreenView.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_application_version")) {
                getApplicationVersion.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_feeling_between")) {
                getFeelingBetween.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_score")) {
                getScore.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_doses_taken")) {
                getDosesTaken.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_doses_scheduled")) {
                getDosesScheduled.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("purge_database")) {
                purgeDatabase.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("purge_schedule")) {
                purgeSchedule.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("purge_notifications")) {
                purgeNotifications.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("build_schedule")) {
                buildSchedule.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("build_schedule_for")) {
                buildScheduleFor.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            }  else if (action.equals("get_recent_doses_taken")) {
                doseTakenHistory.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_reminders_at")) {
                getRemindersAt.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("purge_schedule_for")) {
                purgeScheduleFor.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("dose_sync")) {
                doseSync.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_recent_reminder_time_for")) {
                getRecentReminderTimeFor.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_recent_reminder_time")) {
                getRecentReminderTime.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_reasons")) {
                getReasons.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("get_earliest_scheduled_dose")) {
                Log.v(TAG, "Preparing to invoke getEarliestScheduledDoseTime!");
                getEarliestDoseTime.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("snooze")) {
                snooze.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("notification_test")) {
                notificationTest.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("echo")) {
                echo.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("export_csv")) {
                journalCSVExporter.execute(cordovaInterface, appagraphaActivity.appagraphaService, action, args, callbackContext);
            } else if (action.equals("throw_exception")) {
                // Exercises the failure path on purpose. The message "This is a test exception!"
                // becomes the dialog text, is sent to Airbrake and is passed to
                // callbackContext.error.
                throw new Exception("This is a test exception!");
            } else {
                // For example, the action "foo" produces "Sorry, no such plugin command: foo". The
                // caller still gets true back from execute, so the JavaScript side learns of the
                // failure only through this error callback.
                String error = "Sorry, no such plugin command: " + action;
                alert(error, callbackContext);
                callbackContext.error(error);
            }
        } catch (Exception e) {
            // An exception without a message is named by its class, so the alert and the error
            // both tell the real failure.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            // The dialog is only posted to the UI thread here, so it may appear after the error
            // below has already been sent. If getMessage returns an empty string, alert makes its
            // own error call on the callback after this one, instead of showing a dialog.
            alert(message, callbackContext);
            // Registration with the activity happens every time an exception is caught,
            // immediately before the notify call that uses it.
            AirbrakeNotifier.register(appagraphaActivity, "YOUR_AIRBRAKE_API_KEY");
            AirbrakeNotifier.notify(e);
            e.printStackTrace();
            callbackContext.error(message);
        }

        // Always true, including for unknown actions and caught exceptions. Cordova therefore
        // never treats a call as an invalid action, and every outcome is delivered through the
        // callback.
        return true;
    }

    /**
     * Shows message in a modal dialog on the UI thread, because the plugin may be called from a
     * thread that cannot create views. A null or empty message shows no dialog and instead reports
     * an error through callbackContext.
     */
    private void alert(String message, final CallbackContext callbackContext) {
        // Copied into a final local so the anonymous Runnable below can capture it.
        final String msg = message;
        Runnable runnable = new Runnable() {
            public void run() {
                // In the dispatch paths the message is never null, since the catch falls back to
                // toString. An empty string can still arrive here, though, from an exception whose
                // message is empty.
                if ( msg != null && msg.length() > 0 ) {
                    // Built from the current Cordova activity rather than the cached
                    // appagraphaActivity field, so the dialog is attached to whichever activity is
                    // live when the Runnable runs.
                    AlertDialog alertDialog = new AlertDialog.Builder(cordova.getActivity()).create();
                    alertDialog.setTitle("An alert from android!");
                    alertDialog.setMessage(msg);
                    // The listener does nothing. Pressing OK simply lets the AlertDialog dismiss
                    // itself.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                } });
                    alertDialog.show();
                } else {
                    callbackContext.error("Expected one non-empty string argument.");
                }
            }
        };
        // Queues the Runnable and returns at once, so execute continues without waiting for the
        // dialog to appear.
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Sends an explicit intent for AppagraphaService through the application context, which ties
     * the start request to the application rather than to the activity instance.
     */
    private void startAppagraphaService() {
        Context context = this.cordova.getActivity().getApplicationContext();
        context.startService(new Intent(context, AppagraphaService.class));
    }

}
