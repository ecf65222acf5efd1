/*
 * Both static methods return at once and ignore their arguments.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app's source: it shows no ad and leaves
 * the ad container empty.
 */
final class AdManager {
	private AdManager() {
	}

	static void attach(Activity activity, LinearLayout container) {
	}

	static void resume() {
	}
}
