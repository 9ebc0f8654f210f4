/*
 * Returns the most recent DOSE_TAKEN journal entries, as many as argument 0 asks for. The JSON
 * array is built on the calling thread from each entry's toJSONObject.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DoseTakenHistory extends CommandExecutor {

    @Override
    public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        // result is false only when reading the count or converting an entry throws JSONException;
        // that case also sends the error through the callback.
        boolean result;
        try {
            int numberOfDoses = args.getInt(0);
            // Entries go into the array in the order the journal returns them.
            JournalEntry[] entries = service.getJournal().getRecentEntriesOfType(numberOfDoses, EntryType.DOSE_TAKEN);
            JSONArray entriesJSON = new JSONArray();
            for (JournalEntry entry : entries) {
                entriesJSON.put(entry.toJSONObject());
            }
            callbackContext.success(entriesJSON);
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
            result = false;
        }

        return result;
    }

}
