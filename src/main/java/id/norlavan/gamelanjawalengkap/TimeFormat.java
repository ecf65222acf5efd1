/*
 * Splits the time into hours, minutes and seconds, dropping the sub-second remainder.
 */
package id.norlavan.gamelanjawalengkap;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int milliseconds) {
		// Negative input clamps to 0:00. 65000 gives 1:05, and 3725000 gives 3725 s, that is
		// 1:02:05. Locale.US keeps the digits ASCII.
		int totalSeconds = Math.max(milliseconds, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
