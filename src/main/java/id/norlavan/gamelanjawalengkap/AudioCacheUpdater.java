/*
 * Records a finished download in an older cache file. On the main thread it marks the uri
 * available and DOWNLOADED in the registered index, if there is one. The background task then
 * either writes that index, or reads the file, marks the uri there and writes it back. A missing
 * file counts as an empty index. The outcome is broadcast with the request's extras, and each
 * request stops itself by its start id.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extra KEY, the source uri) in a cache file that is no longer the
 * service's current one (extra AUDIO_CACHE_FILENAME) and saves that file; the result goes back as
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). While the
 * file's index is still registered, that index is the one its next save writes, so the download is
 * recorded there; otherwise the file is read, changed and written back.
 */
public class AudioCacheUpdater extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
		final String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.KEY");
		final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
		// setStatus also tells the registered index's status listener, if it has one, of the
		// DOWNLOADED state, here on the main thread.
		if (registered != null) {
			registered.setAvailable(key, true);
			registered.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					AudioCacheMap map = registered;
					if (map == null) {
						try {
							map = AudioCacheMap.readFile(AudioCacheUpdater.this, filename);
						} catch (FileNotFoundException e) {
							// A missing file is not an error: a new index holding just this uri is
							// written in its place.
							map = new AudioCacheMap(null);
						}
						map.setAvailable(key, true);
						map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					}
					// toJson takes the index's lock, so writing the registered index reads a
					// consistent snapshot even if the main thread changes it meanwhile.
					AudioCacheMap.writeFile(AudioCacheUpdater.this, filename, map.toJson());
					return true;
				} catch (IOException | JSONException | IllegalArgumentException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				AudioCacheSaver.reply(AudioCacheUpdater.this, saved ? "id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.SAVED"
						: "id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.ERROR", intent);
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
