/*
 * Asks the scheduler to rebuild the whole schedule on Cordova's thread pool and signals success
 * once buildSchedule returns; the arguments are ignored.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class BuildSchedule extends CommandExecutor {
    @Override
    public boolean execute(final CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.v("BuildSchedulePlugin", "Building schedule...");
                service.getScheduler().buildSchedule();
                callbackContext.success();
                Log.v("BuildSchedulePlugin", "Building schedule complete!");
            }
        });
        // True is returned at once, before the rebuild runs; completion is known only from the
        // callback.
        return true;
    }
}
