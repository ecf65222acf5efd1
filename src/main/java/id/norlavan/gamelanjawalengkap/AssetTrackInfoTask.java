/*
 * Reads the tags with readTags on a background thread. The resulting TrackInfo, or null, then goes
 * to the callback on the main thread in onPostExecute.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a packaged asset, given as the file descriptor
 * AssetManager.openFd returns (the task closes it). The callback gets null when the asset cannot
 * be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final LoadCallback callback;

	public AssetTrackInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor passed to execute is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to this asset's bytes inside the package
			// file, which holds many assets.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the data is not audio it can read.
			return null;
		} finally {
			// The retriever is released and the descriptor closed on every path, including the
			// null result.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// The descriptor is no longer needed.
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfoLoaded((TrackInfo) result);
	}
}
