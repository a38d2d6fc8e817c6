/*
 * Formats playback times as minutes and seconds.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss". */
    static String format(int millis) {
        // Negative input clamps to "0:00"; 61500 ms gives 61 s, shown as "1:01".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
