/*
 * Counts DOSE_TAKEN journal entries for a medication between a start and end time given in epoch
 * milliseconds, returning the count as a string. Arguments are parsed on the calling thread, and
 * only the journal query and reply run on a Cordova worker.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetDosesTaken extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        try {
            final String medicationId = args.getString(0);
            // Reading the instant in the device zone and then shifting from that zone to UTC
            // yields UTC wall-clock bounds that compare against the journal's UTC timestamps.
            final DateTime startTime = DateTime.forInstant(args.getLong(1), TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
            final DateTime endTime = DateTime.forInstant(args.getLong(2), TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("GetDosesTaken", "Counting doses taken between: " + startTime.toString() + " and " + endTime.toString());
                    long dosesTaken = service.getJournal().countEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_TAKEN, medicationId, startTime, endTime);
                    callbackContext.success(String.valueOf(dosesTaken));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or non-numeric argument ends here, before any worker is started.
            callbackContext.error(e.getMessage());
        }

        return true;
	}
}
