/*
 * Starts AppagraphaService with a RESCHEDULE request for any broadcast it receives. It logs the
 * intent's action first but never checks it.
 */
package com.torterex.appagrapha.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeChangeBroadcastReceiver extends BroadcastReceiver {

    // Listens for System Clock changes in settings
    private static final String TAG = "TimeChangeBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.v(TAG, "The action of the intent is: " + intent.getAction());


        Log.v(TAG, "Time has changed... rescheduling all alarms!");

        // Start the AppagraphaService

        final Intent serviceIntent = new Intent(context, AppagraphaService.class);
        // The INTENT_TYPE extra is the only data this receiver passes to the service.
        serviceIntent.putExtra("INTENT_TYPE", "RESCHEDULE");

        // In a thread, call context.startService(serviceIntent)
        Thread t = new Thread() {
            @Override
            public void run() {
                context.startService(serviceIntent);
            }
        };
        // startService is called from a new thread, so onReceive returns without waiting for that
        // call.
        t.start();

    }
}
