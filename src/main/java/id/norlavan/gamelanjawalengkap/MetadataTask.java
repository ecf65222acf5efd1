/*
 * Runs on a background thread. fetch downloads the status page as UTF-8 text, and parse splits it
 * into six numbers and a name. onPostExecute then passes the TrackMetadata, or null, to the
 * listener.
 */
package id.norlavan.gamelanjawalengkap;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's shoutcast status page (7.html at the root of the stream's server) and
 * parses it into a TrackMetadata. The page's body is one line of comma-separated values: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and the song
 * or stream name (which may itself hold commas, and may be missing). Run it with the stream's
 * http(s) uri; the listener gets null when the page cannot be read or parsed.
 */
public class MetadataTask extends TrackInfoTask<String> {
	/**
	 * Implemented by the screens' track info helpers; nothing in this task calls it.
	 */
	public interface TrackCallback {
		void onMetadataLoaded(TrackMetadata metadata);

		void onStatus(String html, int code);
	}

	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;

	public MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			return parse(fetch(new URL(new URL(uris[0]), "/7.html")));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onComplete((TrackMetadata) result);
	}

	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A shoutcast server answers anything but a browser with the audio stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Only 200 counts; a redirect or an error status throws, which doInBackground turns
			// into null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				return page.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Null unless the page's text holds six whole numbers before the name.
	 */
	@SuppressWarnings("deprecation")
	private static TrackMetadata parse(String page) {
		// fromHtml drops the tags and decodes entities such as &amp; in the name.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Each field is trimmed first, so "12, 1" still parses. Any field that is not a
				// whole number rejects the whole page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// Exactly six fields means the page carries no name, and the metadata then gets an empty
		// one.
		String name = (fields.length > 6) ? fields[6].trim() : "";
		return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], name);
	}
}
