/*
 * Answers the cache code's two switches with constants, so downloaded tracks are always kept and
 * queued tracks are always fetched.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * The app's caching settings. The app has no settings screen and downloading tracks is one of its
 * jobs, so saving downloads and starting queued downloads are always on.
 */
public final class AutoCacheSettings {
	/**
	 * The class has only static members, so no instance is ever made.
	 */
	private AutoCacheSettings() {
	}

	/**
	 * Downloaded tracks are kept in the cache folder.
	 */
	public static boolean isEnabled() {
		return true;
	}

	/**
	 * Queued tracks are downloaded when the screens reconcile their rows.
	 */
	public static boolean isQueueEnabled() {
		return true;
	}
}
