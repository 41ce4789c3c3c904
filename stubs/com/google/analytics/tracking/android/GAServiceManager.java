// Stand-in for the Google Analytics v2 library's GAServiceManager, which no registry serves:
// it sends nothing and only logs the dispatch period that it is handed.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
        Log.i(Tracker.TAG, "dispatch period " + dispatchPeriodInSeconds + " s");
    }
}
