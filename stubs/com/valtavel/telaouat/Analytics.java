package com.valtavel.telaouat;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: it only logs each event.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }
}
