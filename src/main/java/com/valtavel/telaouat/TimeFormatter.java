package com.valtavel.telaouat;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives "m:ss" below an hour and "h:mm:ss" from an hour on; 0 gives "0:00", 65000 gives
     * "1:05" and 3725000 gives "1:02:05". A negative time counts as 0.
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
