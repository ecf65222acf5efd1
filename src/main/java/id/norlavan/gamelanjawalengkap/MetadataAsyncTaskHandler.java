/*
 * Adapts LoadCallback for subclasses that want plain strings. It turns a null result into three
 * empty strings, so onTagsLoaded never needs to handle a missing info.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * A LoadCallback that hands the three tags on one by one. A file that could not be read gives
 * three empty tags.
 */
public abstract class MetadataAsyncTaskHandler implements LoadCallback {
	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		if (info != null) {
			onTagsLoaded(info.artist, info.album, info.year);
		} else {
			onTagsLoaded("", "", "");
		}
	}

	public abstract void onTagsLoaded(String artist, String album, String year);
}
