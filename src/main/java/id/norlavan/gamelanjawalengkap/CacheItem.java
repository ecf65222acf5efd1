/*
 * Holds what the cache records for one uri. A new item starts with an empty name and temp path,
 * state NONE, not available and progress 0.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * One entry of an AudioCacheMap: what the cache knows about one source uri. fileName is the bare
 * name of the downloaded file inside the cache folder, available says that file is complete there,
 * state is the track's download or playback state as the screens show it.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String fileName = "";
	public boolean available;
	public CacheState state = CacheState.NONE;
	/**
	 * The playback position the screens record through setItemProgress.
	 */
	public int progress;
	/**
	 * Where the downloader writes the file until it is complete.
	 */
	public String tempPath = "";

	/**
	 * A blank item for an uri the cache does not know.
	 */
	public static CacheItem empty() {
		// Each call builds a new item, unlike Playlist.empty(), so changing it never touches
		// another uri's entry.
		return new CacheItem();
	}
}
