/*
 * Posts one sample reminder notification so its text and buttons can be seen without a real
 * schedule. The JavaScript callback is first held open with NO_RESULT. Three one-shot
 * PendingIntents targeting the Appagrapha activity are then built: the tap target with the
 * MEDICATION_REMINDER action, a Snooze button and a "Remind me later" button. The notification is
 * built with NotificationCompat, given extra flags, posted under tag "Test Notification" with id
 * 1, and success is reported.
 */
package com.torterex.appagrapha.plugin.commands;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torterex.appagrapha.Appagrapha;
import com.torterex.appagrapha.R;
import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Posts a test reminder notification.
 */
public class NotificationTest extends CommandExecutor {

  @Override
  public boolean execute(CordovaInterface cordova,
                         final AppagraphaService service,
                         String action,
                         JSONArray args,
                         CallbackContext callbackContext) {
    // NO_RESULT with keepCallback leaves the JavaScript callback open, so the later success()
    // still reaches it.
    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);

    // Set up intent for notification tray
    Intent intent = new Intent(service, Appagrapha.class);
    intent.setAction("com.torterex.appagrapha.MEDICATION_REMINDER");
    // The request codes 1, 2 and 3 keep the three PendingIntents from matching each other, even
    // though all of them target the same activity class.
    PendingIntent pIntent = PendingIntent.getActivity(service,
        1, intent,
        PendingIntent.FLAG_ONE_SHOT);

    // Set up intent for snooze functionality
    Intent snoozeIntent = new Intent(service, Appagrapha.class);
    // Unlike the other two intents, the snooze intent carries no action string.
    PendingIntent pendingSnoozeIntent = PendingIntent.getActivity(service,
        2,
        snoozeIntent,
        PendingIntent.FLAG_ONE_SHOT);
    Intent remindMeLaterIntent = new Intent(service,
        Appagrapha.class);
    remindMeLaterIntent.setAction(
        "com.torterex.appagrapha.REMIND_ME_LATER");
    PendingIntent pendingRemindMeLaterIntent = PendingIntent.getActivity(service,
        3, remindMeLaterIntent, PendingIntent.FLAG_ONE_SHOT);

    NotificationManager noteManager = (NotificationManager) service
        .getSystemService(service.NOTIFICATION_SERVICE);

    Notification note = new NotificationCompat.Builder(
        service.getApplicationContext())
        .setContentTitle("Appagrapha Reminder!")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setContentText("This is a test notification!")
        .setStyle(new NotificationCompat.BigTextStyle().bigText(
            "This is a test notification!"))
        .setSmallIcon(R.drawable.icon)
        .addAction(R.drawable.icon, "Snooze", pendingSnoozeIntent)
        .addAction(0, "Remind me later", pendingRemindMeLaterIntent).build();

    // The flags are OR-ed in so the values set by the builder are kept. FLAG_AUTO_CANCEL dismisses
    // the notification on tap, FLAG_INSISTENT repeats the sound until the user responds, and the
    // defaults add the system sound and vibration.
    note.flags |= Notification.FLAG_AUTO_CANCEL;
    note.flags |= Notification.FLAG_INSISTENT;
    note.defaults |= Notification.DEFAULT_SOUND;
    note.defaults |= Notification.DEFAULT_VIBRATE;

    note.contentIntent = pIntent;

    // Posting again with the same tag and id 1 replaces the earlier test notification instead of
    // adding a second one.
    noteManager.notify("Test Notification",
                       1,
                       note);
    callbackContext.success();

    return true;
  }

}
