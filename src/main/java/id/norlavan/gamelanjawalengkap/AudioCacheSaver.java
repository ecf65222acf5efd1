/*
 * Saves a registered cache index to disk on request. onStartCommand puts the service in the
 * foreground and fetches the index AudioCacheService registered under the file name. It turns the
 * index into JSON on the main thread, writes the text on a background task and broadcasts the
 * outcome, ending each request by its start id. reply is shared with the loader and the updater,
 * so all three answer in the same form.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes one cache index to its file in the app's files folder. AudioCacheService registers the
 * map under the file name (extra FILENAME), then starts this service in the foreground; the result
 * goes back as SAVED or ERROR with the request's extras. Files are written one at a time, in the
 * order asked, on AsyncTask's serial executor, which the loader and updater share.
 */
public class AudioCacheSaver extends Service {

	/**
	 * The short notification the saver and the updater show while they are in the foreground.
	 * Its channel is made by AudioCacheService, which starts both.
	 */
	static Notification foregroundNotification(Context context) {
		// The channel id has to match the channel AudioCacheService creates.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Sends action with every extra of the request.
	 */
	static void reply(Context context, String action, Intent request) {
		Intent intent = new Intent(action);
		// Receivers' filters need CATEGORY_DEFAULT, since an IntentFilter matches only when it
		// contains every category the intent carries.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra lets a caller match a reply to its request, for example by the file
		// name it sent.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
		final String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// The text is taken here, on the main thread where the service changes the map.
		String json = null;
		// An unregistered file name or a JSON failure leaves json null. The task then reports
		// ERROR without touching the file.
		if (map != null) {
			try {
				json = map.toJson();
			} catch (JSONException e) {
				json = null;
			}
		}
		final String text = json;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (text == null) {
					return false;
				}
				try {
					AudioCacheMap.writeFile(AudioCacheSaver.this, filename, text);
					return true;
				} catch (IOException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				reply(AudioCacheSaver.this, saved ? "id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.SAVED"
						: "id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.ERROR", intent);
				// Stopping by start id leaves the service running while a later save is still
				// queued.
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
