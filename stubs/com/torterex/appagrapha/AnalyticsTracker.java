package com.torterex.appagrapha;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the analytics tracker. The analytics service behind it is not rebuilt here: each
 * screen view is only logged.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public AnalyticsTracker(Application application) {
    }

    public void addScreenView(String screenName) {
        Log.v(TAG, "Screen view: " + screenName);
    }
}
