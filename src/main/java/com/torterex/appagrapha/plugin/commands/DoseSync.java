/*
 * Asks the service to sync on Cordova's thread pool and reports success, with no data, once
 * requestSync returns. The arguments are ignored and true is returned immediately.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DoseSync extends CommandExecutor {
    @Override
    public boolean execute(final CordovaInterface cordova, final AppagraphaService service, String action, final JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                service.requestSync();
                callbackContext.success();
            }
        });

        return true;
    }
}
