/*
 * Answers JavaScript with a named setting. It first sends a kept NO_RESULT, then either the stored
 * value or an error when args[0] cannot be read.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Answers with the value of the setting named by args[0], or "" when it was never set.
 */
public class GetSetting extends CommandExecutor {
    @Override
    public boolean execute(CordovaInterface cordova, AppagraphaService service, String action, JSONArray args, CallbackContext callbackContext) {
        // Keeping the callback open with NO_RESULT lets the success or error that follows still
        // reach JavaScript.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        try {
            callbackContext.success(service.getSetting(args.getString(0)));
        } catch (JSONException e) {
            callbackContext.error("Error reading setting: " + e.getMessage());
        }
        // Returns true even after an error, because the action was recognised and answered through
        // the callback.
        return true;
    }
}
