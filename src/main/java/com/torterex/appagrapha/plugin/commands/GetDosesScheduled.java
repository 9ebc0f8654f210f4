/*
 * Counts the journal's DOSE_SCHEDULED entries for one medication between two epoch-millisecond
 * bounds and returns the count as a string. Arguments are medication id, start millis and end
 * millis, and the count runs on a Cordova worker thread after a kept-open empty result is sent.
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

public class GetDosesScheduled extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

            // The arguments are read in the Runnable's field initializers, so parsing happens
            // while the Runnable is built on this thread and a JSONException lands in the catch
            // below rather than on the worker.
            cordova.getThreadPool().execute(new Runnable() {
                String medicationId = args.getString(0);
                // forInstant gives the wall-clock time in the device zone, and changeTimeZone
                // shifts that to UTC wall-clock time; on a UTC+2 device an instant shown as 10:00
                // local becomes 08:00, matching UTC journal timestamps.
                final DateTime startTime = DateTime.forInstant(args.getLong(1), TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                final DateTime endTime = DateTime.forInstant(args.getLong(2), TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

                @Override
                public void run() {
                    Log.v("GetDosesScheduled", "CountDosesScheduled called for " + medicationId + " and startTime " + startTime + " and endTime " + endTime);
                    long dosesScheduled = service.getJournal().countEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_SCHEDULED, medicationId, startTime, endTime);
                    // The count is sent as text, e.g. "3".
                    callbackContext.success(String.valueOf(dosesScheduled));
                }
            });
        } catch (JSONException e) {
            Log.v("GetDosesScheduled", "Error with get doses scheduled: " + e.getMessage());
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

        return true;
	}
}
