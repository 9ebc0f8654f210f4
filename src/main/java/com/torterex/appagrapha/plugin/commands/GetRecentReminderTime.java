/*
 * Returns the timestamp of the most recent DOSE_SCHEDULED entry across all medications, as a
 * string of epoch milliseconds, and takes no arguments. The journal is read on a Cordova worker
 * thread after a kept-open empty result is sent.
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

public class GetRecentReminderTime extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JournalEntry entry = service.getJournal().getMostRecentEntryOfType(EntryType.DOSE_SCHEDULED);
                // With no scheduled dose in the journal, the current time is returned instead, so
                // the caller always gets a millisecond value.
                if (entry == null) {
                    callbackContext.success(Long.toString(System.currentTimeMillis()));
                } else {
                    // The stored wall-clock time is read as UTC to turn it into epoch millis.
                    long scheduledTime = entry.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"));
                    callbackContext.success(Long.toString(scheduledTime));
                }
            }
        });

        return true;
	}
}
