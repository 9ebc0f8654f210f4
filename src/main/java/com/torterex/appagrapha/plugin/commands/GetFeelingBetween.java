/*
 * Returns the journal analytics' average feeling between two epoch-millisecond bounds, as the
 * string form of what getAverageFeelingBetween gives back. Both arguments are read and the query
 * is run on a Cordova worker thread.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetFeelingBetween extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long startMillis = args.getLong(0);
                    long endMillis = args.getLong(1);

                    // The millis are read directly as UTC wall-clock times, which gives the same
                    // bounds as the device-zone-then-UTC conversion used by the dose-count
                    // commands.
                    DateTime startTime = DateTime.forInstant(startMillis, TimeZone.getTimeZone("UTC"));
                    DateTime endTime = DateTime.forInstant(endMillis, TimeZone.getTimeZone("UTC"));

                    callbackContext.success(String.valueOf(service.getJournal().getAnalyticsCalculator().getAverageFeelingBetween(startTime, endTime)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });

        return true;
	}
}
