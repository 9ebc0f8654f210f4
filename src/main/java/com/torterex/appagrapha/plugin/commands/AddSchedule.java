/*
 * Adds a repeating medication reminder built from eight positional arguments. The work runs on
 * Cordova's thread pool, so execute returns true before the reminder exists. The result arrives
 * later through the kept-open callback. A parsing failure and a duplicate reminder both end as
 * callback errors that carry the exception message.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;
import com.torterex.appagrapha.scheduler.DuplicateReminderException;
import com.torterex.appagrapha.scheduler.ScheduledReminder;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AddSchedule extends CommandExecutor {
    final String TAG = "AddSchedulePlugin";


    @Override
    public boolean execute(final CordovaInterface cordova, final AppagraphaService service, String action, final JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String medicationID = args.getString(0);
                    String medicationName = args.getString(1);
                    String form = args.getString(2);
                    String dosage = args.getString(3);
                    String ndc = args.getString(4);
                    // Arguments 5 and 7 are epoch milliseconds read as device-local wall times;
                    // argument 6, the interval, goes to buildReminder unchanged.
                    DateTime startTime = DateTime.forInstant(args.getLong(5), TimeZone.getDefault());
                    Log.v(TAG, "Adding " + medicationName + " at " + startTime + "(local time)");
                    long interval = args.getLong(6);
                    DateTime endTime = DateTime.forInstant(args.getLong(7), TimeZone.getDefault());

                    // Only startTime is shifted to UTC. endTime keeps the device-local wall time,
                    // and the device zone ID is passed alongside both.
                    startTime = startTime.changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                    ScheduledReminder reminder = ScheduledReminder.buildReminder(medicationID, medicationName, form, dosage, ndc, startTime, interval, endTime, TimeZone.getDefault().getID());
                    // The inner try keeps a duplicate reminder apart from argument errors, though
                    // both report only the exception message.
                    try {
                        service.addSchedule(reminder);
                        callbackContext.success();
                        // startTime has already been converted, which is why this line labels it
                        // UTC while the log above says local time.
                        Log.v(TAG, "Finished adding " + medicationName + " at " + startTime + " (UTC)");
                    } catch (DuplicateReminderException e) {
                        Log.v(TAG, "Error scheduling a reminder: " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }
}
