/*
 * Returns the latest DOSE_SCHEDULED time for the one medication id given as the first argument, as
 * a string of epoch milliseconds. The id is parsed on the calling thread, and only the journal
 * read and reply run on a Cordova worker.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetRecentReminderTimeFor extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        boolean rval = false;
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        try {
            final String medicationID = args.getString(0);            

            // Checked before queuing work, so a missing id is reported at once without starting
            // the worker.
            if (medicationID == null) {
                callbackContext.error("Can't read medication ID");
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        JournalEntry entry = service.getJournal().getMostRecentEntryOfTypeFor(EntryType.DOSE_SCHEDULED, medicationID);
                        
                        if (entry == null) {
                            // No scheduled dose for this medication falls back to the current time
                            // rather than an error or zero, unlike the earliest-dose command,
                            // which answers "0".
                            callbackContext.success(Long.toString(System.currentTimeMillis()));
                        } else {
                            long scheduledTime = entry.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"));
                            callbackContext.success(Long.toString(scheduledTime));
                        }
                    }
                });
                rval = true;
            }
        } catch (JSONException e) {
            callbackContext.error("Error parsing argument!");
        }

		// True only when the lookup was queued; the null-id and parse-error paths return false
		// after sending their error.
		return rval;
	}
}
