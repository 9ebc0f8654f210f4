/*
 * Finds which medications have a dose scheduled near a given instant and returns their ids as JSON
 * array text. The instant, in epoch milliseconds, is the only argument, and the journal search
 * uses a fixed fuzz value. Duplicate ids from several matching entries are collapsed, and the work
 * runs on a Cordova worker thread.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.util.HashSet;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetRemindersAt extends CommandExecutor {
    /**
     * Passed unchanged to the journal's fuzzy search as its tolerance; a larger value lets more
     * nearby scheduled entries match.
     */
    final long FUZZ_FACTOR = 50000;
    final String TAG = "GetRemindersAt";

    @Override
    public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The argument is read as a UTC wall-clock time to line up with journal
                    // timestamps.
                    DateTime timestamp = DateTime.forInstant(args.getLong(0), TimeZone.getTimeZone("UTC"));

                    JournalEntry[] entries = service.getJournal().getEntriesOfTypeAtWithFuzz(EntryType.DOSE_SCHEDULED, timestamp, FUZZ_FACTOR);

                    Log.v(TAG, "Attempting to find dose scheduled at: " + timestamp);

                    // The set keeps each medication id once, even when several of its scheduled
                    // entries fall within the fuzz window; the array order follows HashSet
                    // iteration and is not sorted.
                    HashSet<String> medicationIDSet = new HashSet<String>();

                    for (JournalEntry entry: entries) {
                        medicationIDSet.add(entry.getMedicationId());
                    }

                    JSONArray medicationIDs = new JSONArray();

                    for (String medicationId : medicationIDSet) {
                        medicationIDs.put(medicationId);
                    }

                    Log.v(TAG, "OK, we are all good with the Reminders: " + ReflectionToStringBuilder.toString(medicationIDs));
                    // Sent as the array's JSON text rather than as a JSONArray result, so the
                    // caller receives a string to parse; no matches give "[]".
                    callbackContext.success(medicationIDs.toString());
                } catch (JSONException e) {
                    callbackContext.error("Invalid params: " + e.getMessage());
                }

            }
        });
        
        return true;
    }
}
