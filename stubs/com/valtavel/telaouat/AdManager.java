package com.valtavel.telaouat;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it logs the requests and shows
 * no ad.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        Log.i(TAG, "no banner for " + activity.getClass().getSimpleName());
    }

    public static void refresh() {
        Log.i(TAG, "no ads to refresh");
    }
}
