package com.loopj.android.airbrake;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-report client. The crash-report service is not rebuilt here: each report
 * is only logged.
 */
public class AirbrakeNotifier {
    private static final String TAG = "AirbrakeNotifier";

    public static void register(Context context, String apiKey) {
        Log.v(TAG, "Registered for crash reports");
    }

    public static void notify(Throwable e) {
        Log.v(TAG, "Crash report: " + e, e);
    }
}
