/*
 * Removes the schedule of one medication, whose id is the first JavaScript argument. The removal
 * goes through the service's scheduler on a Cordova pool thread. The callback is held open with
 * NO_RESULT until success or an error is sent.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PurgeScheduleFor extends CommandExecutor {
  /**
   * The lock covers only reading the argument and queuing the work. The purge itself runs later on
   * the pool thread, outside this lock.
   */
  @Override
  public synchronized boolean execute(CordovaInterface cordova,
                                      final AppagraphaService service,
                                      String action,
                                      JSONArray args,
                                      final CallbackContext callbackContext) {
    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);


    try {
      // A missing first argument raises JSONException. That skips queuing the purge and sends the
      // exception message as the error.
      final String medicationId = args.getString(0);
      Log.v("PurgeScheduleFor", "Purging schedule for: " + medicationId);
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {

            // Success is reported only after the scheduler call returns.
            service.getScheduler().purgeScheduleFor(medicationId);
            callbackContext.success();
          Log.v("PurgeScheduleFor", "Successfully purged schedule for: " + medicationId);
        }
      });
    } catch (JSONException e) {
      callbackContext.error(e.getMessage());
    }

    return true;
  }
}
