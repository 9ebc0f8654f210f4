/*
 * Returns the time of the earliest scheduled dose for the medication id given as the first
 * argument, as a string of epoch milliseconds. Argument parsing and the journal lookup both run on
 * a Cordova worker thread, after a kept-open empty result has been sent.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetEarliestDoseScheduledTime extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsed inside run, so a bad argument is reported from the worker through the
                    // error callback.
                    String medicationId = args.getString(0);

                    Log.v("GetEarliestDoseScheduledTime", "Invoking journal to get earliest dose!");

                    JournalEntry earliestDose = service.getJournal().getEarliestDoseScheduledForMedication(medicationId);

                    // A medication with no scheduled dose yields "0" instead of an error, so
                    // callers must read zero as meaning no scheduled doses exist.
                    if (earliestDose == null) {
                        Log.v("GetEarliestDoseScheduledTime", "We didn't have a dose for: " + medicationId);
                        callbackContext.success(String.valueOf(0));
                    } else {
                        Log.v("GetEarliestDoseScheduledTime", "Earliest dose for " + medicationId + " was " + earliestDose.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC")));
                        // Epoch millis come from reading the timestamp as UTC, the zone it is
                        // stored in, as the reminder commands do.
                        callbackContext.success(String.valueOf(earliestDose.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only reading the medication id argument can throw the JSONException caught
                    // here.
                    callbackContext.error("Problem with passed in date!");
                }
            }
        });
        return true;
	}
}
