/*
 * Describes one playable track: its uri, title, description, optional tag fields and source kind.
 * It travels between components as a Parcelable. The kind decides how AudioService opens the track
 * and whether it can be shared or cached. isSame decides whether two items are the same track.
 */
package id.norlavan.gamelanjawalengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name under the playlist's asset folder for asset tracks,
 * and an http(s) address for remote files and live streams.
 */
public class AudioItem implements Parcelable {
	/**
	 * The source kinds named by the *_track_types arrays: asset, remote, live and playlist (an
	 * .m3u whose entries become tracks when the playlist is expanded).
	 */
	public enum StreamInfo {
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * An unknown word counts as an asset.
		 */
		public static StreamInfo fromType(String type) {
			for (StreamInfo info : values()) {
				// Matching ignores case, so "remote", "Remote" and "REMOTE" all give REMOTE. A
				// null type matches nothing and gives ASSET.
				if (info.name().equalsIgnoreCase(type)) {
					return info;
				}
			}
			return ASSET;
		}
	}

	/**
	 * Uri, title and description are empty strings, and the tag fields stay null.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamInfo.ASSET);

	public String uri;
	public String title;
	public String description;
	/**
	 * artist, album and year are not constructor arguments. They stay null until set, and the
	 * parcel carries them either way.
	 */
	public String artist;
	public String album;
	public String year;
	public StreamInfo streamInfo;

	public AudioItem(String uri, String title, String description, StreamInfo streamInfo) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamInfo = streamInfo;
	}

	/**
	 * The shared item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return streamInfo == StreamInfo.ASSET;
	}

	/**
	 * True for remote files and live streams, whose uri is an http(s) address worth sharing.
	 */
	public boolean isRemote() {
		return streamInfo == StreamInfo.REMOTE || streamInfo == StreamInfo.LIVE;
	}

	/**
	 * Only remote files can be downloaded into the cache; a live stream never ends.
	 */
	public boolean isDownloadable() {
		return streamInfo == StreamInfo.REMOTE;
	}

	/**
	 * Two items are the same track when both are null, or when uri and title match.
	 */
	public static boolean isSame(AudioItem first, AudioItem second) {
		if (first == second) {
			return true;
		}
		// Description, tags and kind are ignored, so a REMOTE and a LIVE item with the same uri
		// and title count as the same track.
		return (first != null) && (second != null) && equal(first.uri, second.uri)
				&& equal(first.title, second.title);
	}

	public boolean sameAs(AudioItem other) {
		return isSame(this, other);
	}

	private static boolean equal(String first, String second) {
		return (first == null) ? (second == null) : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The writes must stay in the order CREATOR reads them; a new field goes at the same place
		// in both.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// streamInfo must not be null here, as name() is called on it.
		out.writeString(streamInfo.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			// The kind is read last, matching its place in writeToParcel. valueOf throws on a name
			// the enum lacks.
			AudioItem item = new AudioItem(uri, title, description, StreamInfo.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
