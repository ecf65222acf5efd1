/*
 * The work runs on IntentService's single worker thread, so requests are handled one at a time, in
 * order. onHandleIntent reads the three extras. setSound chooses the public folder and the
 * MediaStore flag column from the type, has copyTrack write the file, and then registers the copy
 * and makes it the default. The outcome reaches callers only as a local broadcast.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. It copies the track (an
 * asset under the playlist's folder, an http(s) file or a local file) into the shared Ringtones,
 * Notifications or Alarms folder, registers the copy in the MediaStore as that kind of sound and
 * sets it as the default of that type. It broadcasts RINGTONE_SET when done, or ERROR when any
 * step fails. The screens have checked storage, the item and the permissions before starting it.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "id.norlavan.gamelanjawalengkap.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type reads as 0, which is none of RingtoneManager's three types (1, 2 and 4),
		// so setSound's default branch returns false and ERROR is broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		boolean done = false;
		try {
			// Without an item, setSound is never called and nothing touches storage.
			done = (item != null) && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			// A missing or unreadable track, a full or absent storage, or no WRITE_SETTINGS
			// permission (SecurityException).
			e.printStackTrace();
		}
		Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, because the filter matches only
		// when it holds every category the intent carries.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * False when the type is not one of the three sound types or the MediaStore refuses the copy.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flagColumn;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			return false;
		}

		File soundsDir = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
		// throws in copyTrack and the catch turns that into ERROR.
		soundsDir.mkdirs();
		File copy = new File(soundsDir, new File(item.uri).getName());
		copyTrack(item, folder, copy);

		String path = copy.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The type is guessed from the extension alone. It is null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
		values.put(flagColumn, true);
		// A copy set before is registered again, not twice.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// insert returns null when the provider refuses the row. That case ends as ERROR, and the
		// copied file stays in the folder.
		Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (soundUri == null) {
			return false;
		}
		// The same type constant selects both the folder above and the default being set here, so
		// the three always agree.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/**
	 * An asset's path is relative to the playlist's folder when one is set, as in the screens.
	 */
	private void copyTrack(AudioItem item, String folder, File copy) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			// With folder "gending" and uri "a.mp3" the asset opened is "gending/a.mp3". With a
			// null or empty folder it is "a.mp3".
			String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(path);
		} else if (item.uri.startsWith("http:") || item.uri.startsWith("https:")) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		// The input is opened before the try, so a failed open has nothing to close. If creating
		// the output fails, the outer finally still closes the input.
		try {
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KiB chunks until read returns -1. Only the count actually read is
				// written from each chunk.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
