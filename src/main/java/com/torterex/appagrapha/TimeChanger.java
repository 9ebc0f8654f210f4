package com.torterex.appagrapha;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;

import java.util.concurrent.CountDownLatch;

/**
 * Receiver that starts AppagraphaService on each broadcast and waits until it holds a reference to
 * that service.
 */
public class TimeChanger extends BroadcastReceiver {
    private CountDownLatch serviceLatch = new CountDownLatch(1);
    private volatile AppagraphaService appagraphaService;
    final String TAG = "AppagraphaTimeChanger";

    private void connectToService(Context context) {
        ServiceConnection mConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The cast assumes the binder handed over is AppagraphaService's own binder class.
                AppagraphaService.AppagraphaServiceBinder binder = (AppagraphaService.AppagraphaServiceBinder) service;
                appagraphaService = binder.getService();

                serviceLatch.countDown();
            }

            public void onServiceDisconnected(ComponentName className) {
                // A fresh, uncounted latch replaces the released one, so anything awaiting it
                // blocks again until the next connection.
                serviceLatch = new CountDownLatch(1);
                appagraphaService = null;
            }
        };
        // A receiver's own context may not bind, so the application context holds the binding.
        context.getApplicationContext().bindService(new Intent(context, AppagraphaService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // The connection is delivered on the main thread, so the waiting runs on a thread of its
        // own and onReceive returns at once.
        new Thread() {
            @Override
            public void run() {
                context.startService(new Intent(context, AppagraphaService.class));

                connectToService(context);

                // Retry about once a second, giving up after a bounded number of attempts
                for (int i = 0; appagraphaService == null && i <= 100; i++) {
                    try {
                        // With i running 0 through 100, this is at most 101 sleeps of 1000 ms,
                        // about 101 seconds.
                        Thread.sleep(1000);
                        connectToService(context);
                        context.startService(new Intent(context, AppagraphaService.class));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "Waiting for service!");
                }

                Log.v(TAG, "Rescheduled all alarms!");
            }
        }.start();
    }
}
