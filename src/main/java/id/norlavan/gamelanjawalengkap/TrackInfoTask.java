/*
 * Subclasses do their lookup in the background and hand back either TrackMetadata or TrackInfo.
 * readTags and release are shared so that every file-tag task reads the same three keys and closes
 * its retriever the same way. A task that is cancelled does not run onPostExecute, so its result
 * is dropped.
 */
package id.norlavan.gamelanjawalengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the "Track info" dialog: MetadataTask (a live stream's
 * shoutcast status) and AssetTrackInfoTask/LocalTrackInfoTask (a file's tags). The screens keep
 * one running task of this type so they can cancel it. The result type is Object because the
 * subclasses produce different results (TrackMetadata or TrackInfo); each casts its own back in
 * onPostExecute, which runs on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
	/**
	 * Receives a live stream's metadata, or null when the status page could not be read.
	 */
	public interface Listener {
		void onComplete(TrackMetadata metadata);
	}

	/**
	 * Reads artist, album and year from a retriever whose data source is set. A missing tag is
	 * null.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata returns the tag's text as stored, with no parsing, so year may hold any
		// string.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// release is declared to throw IOException on newer platform levels, so the catch is
			// needed for the call to compile there.
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to do with a retriever that fails to close.
		}
	}
}
