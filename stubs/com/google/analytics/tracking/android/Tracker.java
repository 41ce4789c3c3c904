// Stand-in for the Google Analytics v2 library's Tracker, which no registry serves:
// each hit it is handed is written to the log (tag GoogleAnalytics) rather than sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    static final String TAG = "GoogleAnalytics";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String appScreen) {
        Log.i(TAG, trackingId + " view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
    }
}
