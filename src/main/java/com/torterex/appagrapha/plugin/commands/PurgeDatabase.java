/*
 * Clears the scheduler's storage and then the journal's on Cordova's thread pool, and reports
 * success once both resets return.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cancels the future alarms and empties the reminders, then the journal and its analytics cache.
 */
public class PurgeDatabase extends CommandExecutor {
    @Override
    public boolean execute(final CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        // The resets run off the calling thread. execute returns true at once, and the kept
        // NO_RESULT holds the callback open until success arrives.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Success is sent only if neither reset throws; if the first reset throws, the
                // second never runs.
                service.getScheduler().resetDatabase();
                service.getJournal().resetDatabase();
                callbackContext.success();
            }
        });
        return true;
    }
}
