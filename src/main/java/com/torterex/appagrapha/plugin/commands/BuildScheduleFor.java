/*
 * Rebuilds the schedule for the single medication ID given as argument 0. The scheduler call runs
 * on Cordova's thread pool, and success is signalled when it returns.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BuildScheduleFor extends CommandExecutor {
    @Override
    public boolean execute(final CordovaInterface cordova, final AppagraphaService service, String action, final JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        try {
            // The ID is read on the calling thread before anything is queued, so a missing
            // argument goes to the catch below and no background task starts. It is final so the
            // Runnable can capture it.
            final String medicationId = args.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("BuildScheduleForPlugin", "Building schedule for " + medicationId);
                    service.getScheduler().buildScheduleFor(medicationId);
                    callbackContext.success();
                    Log.v("BuildScheduleForPlugin", "Building schedule for " + medicationId + " complete!");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        return true;
    }
}
