/*
 * Keeps a CacheItem per source uri, holding its file name, availability, download state and
 * progress. The whole set converts to and from a JSON cache file through AtomicFile. Setters
 * create an item the first time an uri is touched, while readers return a blank item or build the
 * path without adding one. Status changes are reported to statusListener. mergeFrom folds another
 * index into this one, so indexes read from several files can be combined.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The index of one cache file: a CacheItem per source uri. Every index shares one cache folder, and
 * an uri's file there is named after the uri itself, so any index finds the same file for the same
 * uri. The helper services read and write an index off the main thread, hence the locking.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDelete(String fromUri, String toPath, boolean successful);
	}

	/**
	 * The shared index that belongs to no service; services never attach their listeners to it.
	 */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

	/**
	 * Told of every status set on an item.
	 */
	public AudioCacheControl.CacheStatusListener statusListener;
	/**
	 * Set by the service holding the index; nothing in the app calls it.
	 */
	public CacheDeleteListener deleteListener;

	/**
	 * Guarded by this object's lock. Every access goes through a synchronized method or block, and
	 * obtain is only called with the lock held. The one exception is readFile, which fills a map
	 * no other thread can see yet.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The cache folder: "audio_cache" in the app's folder on external storage, the folder that
	 * Context.getExternalFilesDir("audio_cache") names for the device's main user. It is found
	 * without a Context because the service makes its first index before it has one.
	 */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/id.norlavan.gamelanjawalengkap/files/audio_cache").getPath();
	}

	/**
	 * The uri's own file name, after the uri's hash so two sources with the same name keep apart.
	 */
	private static String fileNameFor(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "audio";
		}
		// The hash is padded to eight hex digits: a hash of 0x1f2 makes "000001f2_song.mp3". A
		// negative hash prints in its unsigned 32-bit form. Replacing '/' keeps a decoded segment
		// that contains a slash from naming a subfolder.
		return String.format(Locale.US, "%08x_%s", uri.hashCode(), name.replace('/', '_'));
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		// Only the setters reach this, so lookups never grow the map.
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileNameFor(uri);
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The item itself, or a blank one for an unknown uri.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The blank item is not put in the map, so hasItem stays false for that uri.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	/**
	 * True once the uri's download is complete in the cache folder.
	 */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Only the available flag counts, not the state, so a known uri that is still downloading
		// reports false.
		return (item != null) && item.available;
	}

	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri still gets a path, named the way obtain would name it, so the path does
		// not change once the uri is first recorded.
		return new File(getCacheDirectory(), (item != null) ? item.fileName : fileNameFor(uri)).getPath();
	}

	/**
	 * The file a download is written to until it is complete (FileDownloader uses the same name).
	 */
	public String getTempPath(String uri) {
		// If the file path ends in "000001f2_song.mp3", the download goes to
		// "000001f2_song.mp3.part" in the same folder.
		return getFilePath(uri) + ".part";
	}

	public synchronized void setTempPath(String uri, String tempPath) {
		obtain(uri).tempPath = tempPath;
	}

	public synchronized void setAvailable(String uri, boolean available) {
		obtain(uri).available = available;
	}

	public synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	/**
	 * Records the status, adding the uri if it is new, then tells the status listener (outside the
	 * lock, as it may call back into the service).
	 */
	public void setStatus(String uri, CacheItem.CacheState status) {
		synchronized (this) {
			obtain(uri).state = status;
		}
		// The listener is read once into a local, so a concurrent change of statusListener cannot
		// make the null check and the call see different objects.
		AudioCacheControl.CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Takes in other's items. For an uri both know, other's entry wins unless other knows nothing of
	 * it (NONE and not available), so a bare entry never hides a known download.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> incoming;
		// Other's items are copied under other's lock, then written under this one. The two locks
		// are never held at once, even when two indexes merge into each other.
		synchronized (other) {
			incoming = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
				CacheItem item = entry.getValue();
				// Suppose this index has uri U as DOWNLOADED and other has U as NONE and not
				// available: this index keeps its entry. If other's U is anything else, or this
				// index lacks U, other's item replaces it. The same CacheItem object then sits in
				// both maps, so a later change through either index shows in both.
				if (item.available || (item.state != CacheItem.CacheState.NONE) || !items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), item);
				}
			}
		}
	}

	/**
	 * The index as the text of its file: a JSON object keyed by source uri.
	 */
	synchronized String toJson() throws JSONException {
		// Only fileName, available, state and progress are written; tempPath does not go into the
		// file.
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			value.put("fileName", item.fileName);
			value.put("available", item.available);
			value.put("state", item.state.name());
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}
		return json.toString();
	}

	/**
	 * Reads a cache file from the app's files folder. A missing file throws FileNotFoundException, a
	 * damaged one JSONException or IllegalArgumentException (an unknown state).
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
		// The whole file is read into memory and decoded as UTF-8 before it is parsed.
		String text = new String(new AtomicFile(context.getFileStreamPath(filename)).readFully(), "UTF-8");
		JSONObject json = new JSONObject(text);
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String uri = keys.next();
			JSONObject value = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.fileName = value.getString("fileName");
			item.available = value.getBoolean("available");
			// valueOf throws IllegalArgumentException for a state name the enum lacks, and the
			// loader reports that as ERROR.
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.progress = value.getInt("progress");
			map.items.put(uri, item);
		}
		return map;
	}

	/**
	 * Replaces a cache file in the app's files folder; a write cut short leaves the old file.
	 */
	static void writeFile(Context context, String filename, String text) throws IOException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			// failWrite discards the partial output so the old file stays, and the error is then
			// rethrown to the caller.
			file.failWrite(out);
			throw e;
		}
		// Reached only after a complete write; finishWrite makes the new text the file's content.
		file.finishWrite(out);
	}
}
