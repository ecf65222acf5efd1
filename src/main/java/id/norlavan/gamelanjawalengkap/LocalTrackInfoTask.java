package id.norlavan.gamelanjawalengkap;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track that is not a packaged asset: a local file
 * path, an http(s) file, or a content:// uri. A content uri can only be opened through a Context,
 * so it needs the two-argument constructor; without one, or when the track cannot be read, the
 * callback gets null.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
	private final Context context;
	private final LoadCallback callback;

	public LocalTrackInfoTask(LoadCallback callback) {
		this(null, callback);
	}

	public LocalTrackInfoTask(Context context, LoadCallback callback) {
		this.context = (context != null) ? context.getApplicationContext() : null;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("content:")) {
				if (context == null) {
					return null;
				}
				retriever.setDataSource(context, Uri.parse(uri));
			} else if (uri.startsWith("http:") || uri.startsWith("https:")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the track is missing or not audio it can read.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfoLoaded((TrackInfo) result);
	}
}
