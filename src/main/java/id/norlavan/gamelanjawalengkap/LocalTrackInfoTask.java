/*
 * Reads one track's tags with MediaMetadataRetriever on a background thread. It passes the result,
 * cast back to TrackInfo, to the callback from onPostExecute.
 */
package id.norlavan.gamelanjawalengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track that is not a packaged asset: a local file
 * path or an http(s) file. When the track cannot be read, the callback gets null.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
	private final LoadCallback callback;

	public LocalTrackInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The prefix check is case-sensitive. Remote uris go through the overload that takes
			// request headers, here an empty map.
			if (uri.startsWith("http:") || uri.startsWith("https:")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the track is missing or not audio it can read.
			return null;
		} finally {
			// Runs on success and on failure, so the retriever is always handed to release.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfoLoaded((TrackInfo) result);
	}
}
