/*
 * Keeps a fixed list of AudioItems and a cursor. advance and previous move the cursor through
 * either the list order or a shuffled permutation, and setCurrentIndex resets the position on
 * every track change. The nested classes share the static appContext: Builder and Loader set it,
 * and Expander needs it to open asset .m3u files, so one of the first two must run first. Builder
 * and Expander copy their track lists into a new Playlist, Loader rebuilds one from JSON, and each
 * of them applies the caller's modes.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor (current index and the position in that track), its
 * repeat and shuffle modes and the playback state shown in its rows. The id names the playlist
 * ("Audio496787/playlist_..."); the part before the "/" is its asset folder, named after its
 * screen. Builder makes one from the screen's track arrays, Loader reads and writes it as JSON in
 * the app's files, Expander turns its playlist entries (.m3u files) into their tracks.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Where a playlist's tracks come from: AUTOMATIC is the screen's own track arrays.
	 */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track, which always moves on. AUTOMATIC: a track has
	 * finished, and the repeat mode decides what follows.
	 */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * One shared instance with no tracks and currentIndex -1; empty() returns it every time.
	 */
	private static final Playlist EMPTY = new Playlist("", null, new ArrayList<AudioItem>());
	/**
	 * The application context last given to a Builder or Loader. The Expander gets no context,
	 * so it reads the asset .m3u files through this one.
	 */
	private static volatile Context appContext;

	public String id;
	public String title;
	public String folder;
	/**
	 * Class name of the activity the playlist belongs to; the playback notification opens it.
	 */
	public String owner;
	public int currentIndex;
	/**
	 * Playback position in the current track, in milliseconds.
	 */
	public int position;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Set at construction; no method of the class adds to it or removes from it.
	 */
	private final List<AudioItem> tracks;
	/**
	 * The play order under SHUFFLE: a permutation of the track indexes, made by shuffle().
	 */
	private int[] order;

	private Playlist(String id, String title, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.folder = folderOf(id);
		this.tracks = tracks;
		// -1 marks a list with no current track; any non-empty list starts on its first track.
		this.currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	/**
	 * The shared playlist without tracks, like AudioItem.empty().
	 */
	public static Playlist empty() {
		return EMPTY;
	}

	/**
	 * True when any entry of the track arrays has the type playlist, so the list has to be
	 * expanded before it is complete. The files array is not needed for that.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.StreamInfo.fromType(type) == AudioItem.StreamInfo.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < tracks.size());
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem get(int index) {
		// The range check makes -1, the empty list's cursor, give null instead of throwing.
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = get(index);
		return (item != null) ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return get(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isCurrentIndex(int index) {
		// Gives false for -1 even when currentIndex is -1, so a list without a current track never
		// claims a current row.
		return isValidIndex(index) && (index == currentIndex);
	}

	/**
	 * The position belongs to the current track, so moving to another track starts it at 0.
	 */
	public void setCurrentIndex(int index) {
		// Selecting the current track again keeps the position where it is.
		if (index != currentIndex) {
			position = 0;
		}
		currentIndex = index;
	}

	/**
	 * Index of the first track that is the same as item (uri and title), or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			// isSame decides the match, and the first of several equal entries wins.
			if (AudioItem.isSame(tracks.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first track with this uri, or -1.
	 */
	public int indexOf(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// A null uri matches no track, not even a track whose uri is null.
			if ((uri != null) && uri.equals(tracks.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist: both carry the same id. Null matches nothing.
	 */
	public boolean matches(Playlist other) {
		// Only the id counts, so two versions of the same list match even with different tracks;
		// isEqualTo also compares the tracks.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * The very same list object, which needs shuffling only once.
	 */
	public boolean isSameAs(Playlist other) {
		return other == this;
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean isEqualTo(Playlist other) {
		// Sizes are compared first, so the loop below never reads past the end of the other list.
		if (!matches(other) || (other.tracks.size() != tracks.size())) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!AudioItem.isSame(tracks.get(i), other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order that starts with the current track, so the track playing now
	 * is not heard again soon.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			indexes.add(i);
		}
		// Collections.shuffle uses its own default random source, so each call gives a new order.
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove the value currentIndex, not the element at that
			// position. With indexes [2,0,1] and current 1, the list becomes [2,0], and then
			// [1,2,0].
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the next track in play order. AUTOMATIC stays on the track under ONE_TRACK, and
	 * past the last track returns false under OFF (nothing follows) and wraps under ALL_TRACKS;
	 * MANUAL always moves on, wrapping to the first track.
	 */
	public boolean advance(AdvanceMode mode) {
		if (tracks.isEmpty()) {
			return false;
		}
		// Under ONE_TRACK a finished track restarts: the index stays, and only the position goes
		// back to 0.
		if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
			position = 0;
			return true;
		}
		// Steps are counted in play order, not by index. With three tracks in SEQUENTIAL order and
		// current 2, step is 3, past the end: AUTOMATIC under OFF returns false and leaves the
		// cursor on 2, and every other case wraps to step 0. Under SHUFFLE with order [1,0,2] and
		// current 0, step 1 + 1 = 2 selects track 2.
		int step = stepOf(currentIndex) + 1;
		if (step >= tracks.size()) {
			if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
				return false;
			}
			step = 0;
		}
		setCurrentIndex(trackAt(step));
		return true;
	}

	/**
	 * Moves to the track before the current one in play order, wrapping to the last.
	 */
	public void previous() {
		if (tracks.isEmpty()) {
			return;
		}
		// A cursor of -1, or one missing from the order, gives step -2 and wraps to the last
		// track.
		int step = stepOf(currentIndex) - 1;
		if (step < 0) {
			step = tracks.size() - 1;
		}
		setCurrentIndex(trackAt(step));
	}

	/**
	 * Where a track index stands in play order (-1 for none).
	 */
	private int stepOf(int index) {
		if (playlistMode != PlaylistMode.SHUFFLE) {
			return index;
		}
		// Builds the order on first use, and again when its length differs from the list's.
		// trackAt reads order without checking it, so advance and previous always call stepOf
		// first.
		if ((order == null) || (order.length != tracks.size())) {
			shuffle();
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		// Callers treat -1 as standing before the first step, so advance then moves to step 0.
		return -1;
	}

	private int trackAt(int step) {
		return (playlistMode == PlaylistMode.SHUFFLE) ? order[step] : step;
	}

	private static String folderOf(String id) {
		// For "Audio496787/playlist_x" this gives "Audio496787"; an id without "/", or a null id,
		// gives "".
		int slash = (id != null) ? id.indexOf('/') : -1;
		return (slash >= 0) ? id.substring(0, slash) : "";
	}

	private static boolean isUrl(String uri) {
		return uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8);
	}

	/**
	 * Makes a playlist straight from the screen's four track arrays. The caller sets the fields,
	 * key being the playlist id, then calls build().
	 */
	public static class Builder {
		public String key;
		public String owner;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public Builder(Context context) {
			// Stores the application context rather than the one given, so the static field never
			// holds an activity.
			appContext = context.getApplicationContext();
		}

		/**
		 * Adds one track per entry of the arrays, read in parallel by index.
		 */
		public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// The files array sets the count. The other three arrays need at least as many
			// entries, matched by position.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamInfo.fromType(types[i])));
			}
			return this;
		}

		public Playlist build() {
			// Copies the list, so later fromResources calls do not change a playlist already
			// built. The title stays null.
			Playlist playlist = new Playlist(key, null, new ArrayList<AudioItem>(tracks));
			playlist.owner = owner;
			playlist.playlistMode = mode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Reads (open, then load) or writes (save) a playlist as JSON in the app's files. The JSON
	 * carries the time it was saved, which open() gives as timestamp so the caller can judge its
	 * age. A missing file throws FileNotFoundException, an unreadable one IOException.
	 */
	public static class Loader {
		public enum State {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public and volatile, so another thread can read the progress or set CANCELLED, which
		 * setState then keeps.
		 */
		public volatile State state = State.PENDING;
		/**
		 * When the opened file was saved, in System.currentTimeMillis() time.
		 */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public Loader() {
			this(null);
		}

		/**
		 * A loader that saves this playlist.
		 */
		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * A cancel set from another thread is never overwritten.
		 */
		private void setState(State newState) {
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		public void open(Context context, String file) throws IOException {
			appContext = context.getApplicationContext();
			setState(State.LOADING);
			try {
				InputStream in = context.openFileInput(file);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// open keeps the parsed JSON for load, so open has to succeed before load is
				// called.
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp counts as unreadable: getLong throws, which ends in
				// FAILED and an IOException.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				setState(State.FAILED);
				throw new IOException("Unreadable playlist file " + file, e);
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
		}

		/**
		 * The playlist of the opened file.
		 */
		public Playlist load(Context context) throws IOException {
			appContext = context.getApplicationContext();
			try {
				JSONArray items = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// uri and type are required; title, description and the tags fall back to null
					// when absent.
					AudioItem track = new AudioItem(item.getString("uri"), item.optString("title", null),
							item.optString("description", null), AudioItem.StreamInfo.valueOf(item.getString("type")));
					track.artist = item.optString("artist", null);
					track.album = item.optString("album", null);
					track.year = item.optString("year", null);
					tracks.add(track);
				}
				// id, currentIndex, position and both modes are required. playbackState is not
				// stored, so a loaded list starts Stopped.
				Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), tracks);
				loaded.owner = json.optString("owner", null);
				loaded.currentIndex = json.getInt("currentIndex");
				loaded.position = json.getInt("position");
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				setState(State.DONE);
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				// valueOf throws IllegalArgumentException for a type or mode that is no constant name.
				setState(State.FAILED);
				throw new IOException("Unreadable playlist", e);
			}
		}

		public void save(Context context, String file) throws IOException {
			appContext = context.getApplicationContext();
			setState(State.SAVING);
			try {
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					JSONObject item = new JSONObject();
					// On Android's org.json, put with a null value leaves the key out, which load
					// reads back as null through optString.
					item.put("uri", track.uri);
					item.put("title", track.title);
					item.put("description", track.description);
					item.put("type", track.streamInfo.name());
					item.put("artist", track.artist);
					item.put("album", track.album);
					item.put("year", track.year);
					items.put(item);
				}
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("owner", playlist.owner);
				json.put("currentIndex", playlist.currentIndex);
				json.put("position", playlist.position);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playlistMode", playlist.playlistMode.name());
				// The time is taken when the JSON is built, just before writing, and kept on the
				// loader as well as in the file.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("tracks", items);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setState(State.DONE);
			} catch (JSONException e) {
				setState(State.FAILED);
				throw new IOException("Playlist not saved", e);
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
		}
	}

	/**
	 * Builds the complete playlist from the track arrays: each playlist entry (an .m3u, an asset
	 * of the playlist's folder or an http(s) url) becomes the tracks it lists. The caller copies
	 * the current index, modes and position of the list being replaced into the fields first.
	 * build() gives null when the expansion failed or was cancelled.
	 */
	public static class Expander {
		public int currentIndex;
		public RepeatMode repeat = RepeatMode.OFF;
		public PlaylistMode shuffle = PlaylistMode.SEQUENTIAL;
		public int position;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Reuses Loader's states: PENDING until addTracks, LOADING while it reads, then DONE,
		 * FAILED or CANCELLED.
		 */
		private volatile Loader.State state = Loader.State.PENDING;

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == Loader.State.PENDING;
		}

		public boolean isRunning() {
			return state == Loader.State.LOADING;
		}

		public boolean isCancelled() {
			return state == Loader.State.CANCELLED;
		}

		public void cancel() {
			// Sets CANCELLED unconditionally. setState never moves away from it, so a cancelled
			// expander stays cancelled and build gives null.
			state = Loader.State.CANCELLED;
		}

		private void setState(Loader.State newState) {
			if (state != Loader.State.CANCELLED) {
				state = newState;
			}
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(Loader.State.LOADING);
			try {
				// The cancel flag is read between array entries and between .m3u lines, so a
				// cancel stops the expansion at the next entry or line.
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					AudioItem.StreamInfo info = AudioItem.StreamInfo.fromType(types[i]);
					if (info == AudioItem.StreamInfo.PLAYLIST) {
						// A PLAYLIST entry is replaced at this position by the tracks it lists, so
						// they take the .m3u's place in the order.
						addEntries(files[i], descriptions[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], info));
					}
				}
				setState(Loader.State.DONE);
			} catch (IOException e) {
				e.printStackTrace();
				setState(Loader.State.FAILED);
			}
			return this;
		}

		/**
		 * Adds the entries of one .m3u. An #EXTINF line gives the title of the entry after it;
		 * http(s) entries are remote files, the others assets of the playlist's folder. They
		 * share the description of the .m3u entry.
		 */
		private void addEntries(String file, String description) throws IOException {
			String folder = folderOf(id);
			// Remote .m3u files are fetched with the URL's default connection settings. Asset ones
			// need appContext, which a Builder or Loader must have set earlier.
			InputStream in = isUrl(file) ? new URL(file).openStream()
					: appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String entryTitle = null;
				String line;
				while (((line = reader.readLine()) != null) && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:215,Track One" gives the title "Track One". Without a comma the
						// title is cleared, and the entry falls back to its own path.
						entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						AudioItem.StreamInfo info = isUrl(line) ? AudioItem.StreamInfo.REMOTE : AudioItem.StreamInfo.ASSET;
						tracks.add(new AudioItem(line, (entryTitle != null) ? entryTitle : line, description, info));
						// The title applies to one entry only.
						entryTitle = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		public Playlist build() {
			if (state != Loader.State.DONE) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(tracks));
			// The Expander is given only id and title; a playlist's folder is named after the
			// screen it belongs to, so that screen's class is the owner.
			playlist.owner = Playlist.class.getName().substring(0, Playlist.class.getName().lastIndexOf('.') + 1)
					+ playlist.folder;
			playlist.repeatMode = repeat;
			playlist.playlistMode = shuffle;
			// The old cursor is kept while it still points into the new list.
			if (playlist.isValidIndex(currentIndex)) {
				playlist.currentIndex = currentIndex;
				playlist.position = position;
			}
			return playlist;
		}
	}
}
