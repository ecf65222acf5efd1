/*
 * One immutable snapshot of the counters and name that the server reports. Instances are built
 * only inside this package. EMPTY's identity, not its values, is what marks "no metadata": a new
 * instance holding all zeros and an empty name still counts as real metadata.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * A live stream's status as a shoutcast server reports it in its 7.html page. empty() is the one
 * shared instance meaning "no metadata asked for"; the screens compare it by reference.
 */
public class TrackMetadata {
	/**
	 * Built once at class load and never replaced, so every empty() call returns the same object.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while a source is feeding the stream. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	/**
	 * Kept private behind getStreamName, unlike the public counters.
	 */
	private final String streamName;

	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamName) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamName = streamName;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song or stream name now playing; empty when the server gives none.
	 */
	public String getStreamName() {
		return streamName;
	}
}
