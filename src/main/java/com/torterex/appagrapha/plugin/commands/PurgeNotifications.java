/*
 * Clears the notifications this app has posted. The work runs on a Cordova thread-pool thread, and
 * the JavaScript callback is held open with NO_RESULT until success is sent.
 */
package com.torterex.appagrapha.plugin.commands;

import android.app.NotificationManager;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PurgeNotifications extends CommandExecutor {

  @Override
  public boolean execute(CordovaInterface cordova,
                         final AppagraphaService service,
                         String action,
                         JSONArray args,
                         final CallbackContext callbackContext) {
    // Now we're running async
    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);

    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        try {
          NotificationManager notificationManager = (NotificationManager) service
              .getSystemService(service.NOTIFICATION_SERVICE);

          // cancelAll affects only this app's notifications. If anything in this block throws, the
          // stack trace is printed and neither success nor error is sent to the callback.
          notificationManager.cancelAll();
          callbackContext.success();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    return true;
  }

}
