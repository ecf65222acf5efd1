/*
 * Started, not bound, with a file name. It reads the file on an AsyncTask and hands the result
 * back on the main thread. Each request ends itself by its own start id, so overlapping requests
 * finish separately.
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
 * Reads one cache file (extra FILENAME) from the app's files folder and registers the index with
 * AudioCacheService.registerCacheMap before it broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast carries the request's extras, so
 * MERGE_AND_DELETE comes back as it was sent.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
		new AsyncTask<Void, Void, String>() {
			// Left null unless the read succeeded, so only a LOADED result registers a map.
			private AudioCacheMap map;

			@Override
			protected String doInBackground(Void... params) {
				try {
					map = AudioCacheMap.readFile(AudioCacheLoader.this, filename);
					return "LOADED";
				} catch (FileNotFoundException e) {
					return "FILE_NOT_FOUND";
				} catch (IOException | JSONException | IllegalArgumentException e) {
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (map != null) {
					// Registration happens on the main thread before the broadcast, so a receiver
					// of LOADED can fetch the map from AudioCacheService at once.
					AudioCacheService.registerCacheMap(filename, map);
				}
				AudioCacheSaver.reply(AudioCacheLoader.this, "id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast." + result, intent);
				// stopSelf(startId) stops the service only if no later request has arrived since,
				// so another file still loading is not cut off.
				stopSelf(startId);
			}
		}.execute();
		// A loader killed by the system is not restarted, and the pending request gets no reply.
		return START_NOT_STICKY;
	}
}
