/*
 * Clears all scheduled reminders and the journal's future events on a Cordova pool thread. The
 * JavaScript callback is held open with NO_RESULT until success is reported after both steps.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PurgeSchedule extends CommandExecutor {
  @Override
  public boolean execute(final CordovaInterface cordova,
                         final AppagraphaService service,
                         String action,
                         JSONArray args,
                         final CallbackContext callbackContext) {
    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);

    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        // The schedule is purged before the future journal events, and success is sent only after
        // both calls return.
        service.purgeSchedule();
        service.getJournal().purgeFutureJournalEvents();
        callbackContext.success();
      }
    });

    return true;
  }
}
