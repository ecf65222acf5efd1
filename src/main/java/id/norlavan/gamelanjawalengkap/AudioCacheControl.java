/*
 * Declares the cache operations the bound service exposes. Each one is keyed by a track's original
 * source uri (origPath).
 */
package id.norlavan.gamelanjawalengkap;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the clients it is bound to (through ServiceBinder): the state of
 * each source uri in the current cache file, and downloading or deleting its cached copy.
 */
public interface AudioCacheControl {
	/**
	 * Told of every status set on an item, with the item's source uri.
	 */
	interface CacheStatusListener {
		/**
		 * Called on every status set, even when the new status equals the old one.
		 */
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	void mergeCacheFile(String filename);

	boolean hasItem(String origPath);

	boolean isCached(String origPath);

	CacheItem getItem(String origPath);

	void setItemProgress(String origPath, int progress);

	void setItemAvailable(String origPath, boolean available);

	void setItemStatus(String origPath, CacheItem.CacheState status);

	String getFilePath(String origPath);

	boolean download(String origPath);

	boolean downloadAudio(String origPath, boolean overwrite, boolean play, PendingIntent autoplayIntent);

	void cancelDownload(String origPath);

	boolean deleteAudio(String origPath);
}
