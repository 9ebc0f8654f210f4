/*
 * Handles a snooze request from JavaScript on a Cordova pool thread. It reads a timestamp (first
 * argument, as a long) and a minute count (second argument). Both are passed, with the application
 * context and the service, to Snoozer.doSnooze. The callback is held open with NO_RESULT and then
 * receives success, "Invalid JSON" for bad arguments, or the message of a
 * DuplicateJournalEntryException.
 */
package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.journal.DuplicateJournalEntryException;
import com.torterex.appagrapha.plugin.AppagraphaService;
import com.torterex.appagrapha.plugin.Snoozer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Command for processing a snooze request
 * on Android.
 */
public class Snooze extends CommandExecutor {
  @Override
  public boolean execute(final CordovaInterface cordova,
                         final AppagraphaService service,
                         String action,
                         final JSONArray args,
                         final CallbackContext callbackContext) {
    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);

    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The arguments are parsed inside the runnable, so a parse failure also reaches the
          // callback from the pool thread.
          long timeStamp = args.getLong(0);
          int minutes = args.getInt(1);

          // The application context is passed rather than the activity itself.
          Snoozer.doSnooze(cordova.getActivity().getApplicationContext(), service, timeStamp, minutes);
          callbackContext.success();
        } catch (JSONException e) {
          callbackContext.error("Invalid JSON");
        } catch (DuplicateJournalEntryException e) {
          callbackContext.error(e.getMessage());
        }
      }
    });
    return true;
  }
}
