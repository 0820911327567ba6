package com.valtavel.telaouat;

import android.content.Context;

/**
 * Names the app's activities for the user. R.array.activity_000_titles runs parallel to
 * R.array.activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at index in R.array.activity_000_classes. An index with no title
     * (such as -1, not found) gives the app's label.
     */
    static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length && titles[index] != null && titles[index].length() > 0) {
            return titles[index];
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
