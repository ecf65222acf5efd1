/*
 * Looks up the app's display name, from its label resource when it has one and from the package
 * manager otherwise.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;

/**
 * The application's name, for texts that speak of the app.
 */
final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The string resource of the application's label, or 0 when the label is not a resource.
	 */
	static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label with the given id; without one (0 or -1), the label the package manager gives.
	 */
	static String getAppName(Context context, int labelId) {
		// Any id that is not positive, such as the 0 that getLabelId gives for a plain-text label,
		// falls through to the package manager's label.
		if (labelId > 0) {
			return context.getString(labelId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
