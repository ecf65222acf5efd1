/*
 * Runs each download request as its own AsyncTask on the shared thread pool, keyed by source uri
 * in a map that only the main thread touches. onStartCommand either starts a task or cancels the
 * running one for that uri. The task streams the response into a .part file and broadcasts
 * progress locally. It then hands its final broadcast back to the main thread through finished,
 * which sends it, drops the task from the map and stops the service once no download is left.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, several downloads at once, sending the ACCEPT_HEADER
 * and refusing the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED; every broadcast carries all the
 * request's extras, so the service can route the result to its cache file and autoplay it. The
 * CANCEL action stops the download of FROM_URI between two reads. The response is written to
 * TO_PATH + ".part" (AudioCacheMap.getTempPath) and renamed when complete, so TO_PATH never holds a
 * partial file; an existing TO_PATH is replaced, as the service has already decided to fetch it.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "id.norlavan.gamelanjawalengkap.";
	/**
	 * Thirty seconds for connecting and again for each read, so a stalled server ends the download
	 * with an ERROR broadcast.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Running downloads by source uri, touched on the main thread only.
	 */
	private final Map<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();
	/**
	 * The newest start id. stopSelf with it only succeeds when no later command has arrived, so a
	 * request that comes in while the last download finishes keeps the service running.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// A download that is not running has nothing to cancel.
			DownloadTask task = downloads.get(fromUri);
			if (task != null) {
				task.cancel(false);
			}
		}
		else {
			DownloadTask task = new DownloadTask(intent);
			// A repeat request for a uri replaces the map entry, while the older task still runs
			// to its end.
			downloads.put(fromUri, task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// The map is only empty here after a CANCEL for a uri with no running download, so such a
		// command does not leave the service started.
		if (downloads.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void finished(DownloadTask task, Intent result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		String fromUri = task.request.getStringExtra(PREFIX + "extra.FROM_URI");
		// Compared by identity, so an older task for the same uri that finishes late does not drop
		// the newer task that replaced it.
		if (downloads.get(fromUri) == task) {
			downloads.remove(fromUri);
		}
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * One download. doInBackground sends DOWNLOADING and PROGRESS itself and returns the final
	 * broadcast, which is sent on the main thread whether or not the task was cancelled meanwhile.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Intent> {
		final Intent request;

		DownloadTask(Intent request) {
			this.request = request;
		}

		private Intent reply(String action) {
			Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copies every extra of the request, FROM_URI and TO_PATH among them, so receivers can
			// match each broadcast to its cache entry.
			intent.putExtras(request);
			return intent;
		}

		private Intent error(String message) {
			return reply("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		}

		private void sendProgress(long bytes, long total) {
			Intent progress = reply("PROGRESS");
			progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
			progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(progress);
		}

		@Override
		protected Intent doInBackground(Void... params) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(reply("DOWNLOADING"));
			String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
			File part = new File(toPath + ".part");
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(request.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				// Any status outside 2xx is an error. For example, 404 gives an ERROR whose
				// message carries the code and the server's reason text.
				if ((code < 200) || (code >= 300)) {
					return error(getString(R.string.download_http_error, code, connection.getResponseMessage()));
				}
				// The mime type is compared without its parameters ("text/html; charset=utf-8").
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				if ((type != null) && (refused != null)) {
					String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
					if (refused.contains(mimeType)) {
						return error(getString(R.string.download_refused_type, mimeType));
					}
				}
				// getContentLength is -1 when the server sends no length. That becomes 0, which
				// receivers get as TOTAL_BYTES for an unknown size.
				long total = Math.max(connection.getContentLength(), 0);
				long bytes = 0;
				// Backdated by one interval, so the first chunk read is reported at once.
				long reported = SystemClock.uptimeMillis() - PROGRESS_INTERVAL_MILLIS;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					int n;
					// cancel(false) does not interrupt the thread, so isCancelled is checked
					// before each read and a cancel takes effect once the current read returns.
					while (!isCancelled() && ((n = in.read(buffer)) >= 0)) {
						out.write(buffer, 0, n);
						bytes += n;
						// at most a few updates a second: each one redraws the notification
						long now = SystemClock.uptimeMillis();
						// For example, with reads landing every 100 ms, progress goes out on the
						// first read and then on about every third read.
						if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
							sendProgress(bytes, total);
							reported = now;
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancelled download keeps no partial data: the .part file is deleted before
				// CANCELLED is returned.
				if (isCancelled()) {
					part.delete();
					return reply("CANCELLED");
				}
				// The last chunk may have fallen inside the throttle window, so the final count is
				// always sent once before DOWNLOADED.
				sendProgress(bytes, total);
				// A failed rename is turned into an IOException, so the catch below removes the
				// .part file and reports ERROR.
				if (!part.renameTo(new File(toPath))) {
					throw new IOException("Unable to rename " + part + " to " + toPath);
				}
				return reply("DOWNLOADED");
			} catch (IOException e) {
				part.delete();
				return error(e.toString());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Intent result) {
			// AsyncTask calls this only when cancel was never called; otherwise onCancelled gets
			// the result, so both paths end in finished.
			finished(this, result);
		}

		/**
		 * result is null when the task was cancelled before it started.
		 */
		@Override
		protected void onCancelled(Intent result) {
			finished(this, (result != null) ? result : reply("CANCELLED"));
		}
	}
}
