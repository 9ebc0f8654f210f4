/*
 * Reports a screen view, named by argument 0, to an analytics tracker on Cordova's thread pool.
 * The tracker is static, so it is created on first use and shared by every instance for the life
 * of the process.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.AnalyticsTracker;
import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AnalyticsScreenView extends CommandExecutor {
    private static AnalyticsTracker tracker = null;

    @Override
    public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, final JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking on the class means concurrent first calls create one tracker, not
                    // several; later calls skip the creation.
                    synchronized (AnalyticsScreenView.class) {
                        if (tracker == null) {
                            tracker = new AnalyticsTracker(service.getApplication());
                        }
                    }
                    String screenName = args.getString(0);
                    tracker.addScreenView(screenName);
                    callbackContext.success();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });

        return true;
    }
}
