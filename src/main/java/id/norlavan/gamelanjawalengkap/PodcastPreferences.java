/*
 * Always answers STREAM and ignores the context, so callers never need a stored setting.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;

/**
 * The app's player settings. It offers no choice of player, so every screen streams.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
