/*
 * Writes a setting given as [name, value] into the service's settings store, then answers success,
 * or an error if either argument cannot be read.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores a setting; args are [name, value].
 */
public class SetSetting extends CommandExecutor {
    @Override
    public boolean execute(CordovaInterface cordova, AppagraphaService service, String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        try {
            // Both arguments are read before anything is stored, so a bad second argument leaves
            // the settings unchanged.
            service.setSetting(args.getString(0), args.getString(1));
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error("Error storing setting: " + e.getMessage());
        }
        return true;
    }
}
