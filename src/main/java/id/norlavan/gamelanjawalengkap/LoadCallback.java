/*
 * A single-method callback that the tag-reading tasks call from onPostExecute once reading has
 * ended.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * Receives the tags read by AssetTrackInfoTask or LocalTrackInfoTask on the main thread. info is
 * null when the file could not be read.
 */
public interface LoadCallback {
	void onTrackInfoLoaded(TrackInfo info);
}
