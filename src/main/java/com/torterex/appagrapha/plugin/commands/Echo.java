/*
 * Echoes the first argument back to the JavaScript caller from a Cordova thread-pool worker.
 * Before that, it sends an empty result that keeps the callback open, so the later reply can still
 * be delivered.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Echo extends CommandExecutor {
    final String TAG = "Echo";

    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        boolean rval = false;
        // A NO_RESULT with keep-callback set holds the JavaScript callback open, so the success
        // sent later from the worker thread can still reach it.
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        try {
            final String input = args.getString(0);
            Log.v(TAG, "We just got an echo string: " + input);

            if (input == null) {
                callbackContext.error("Invalid input supplied!");
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        Log.v(TAG, "We are running in the thread...");
                        callbackContext.success(input);
                    }
                });
                // Set only once the reply is queued; a JSONException or the null check leaves it
                // false after the error callback has been sent.
                rval = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("Invalid input supplied!");
        }

		return rval;
	}
}
