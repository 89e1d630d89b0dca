/*
 * Formats playback times with US digits, whatever the device locale.
 */
package com.zalveto.afra;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on. Example: 65000 gives "1:05", 3723000 gives
     * "1:02:03".
     */
    static String format(int milliseconds) {
        // Negative input is clamped to 0 and the part below a second is dropped, so -5 and 999
        // both give "0:00".
        final int totalSeconds = Math.max(milliseconds, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
