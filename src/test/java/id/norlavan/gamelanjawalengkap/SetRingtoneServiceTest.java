/*
 * Runs SetRingtoneService's work directly and records the actions it broadcasts locally. One test
 * expects an asset to be copied into the public folder for each kind of sound, inserted into
 * MediaStore with that kind's flag, and written to the matching system setting. The other expects
 * a file fetched from a local HTTP server to be copied the same way, and a missing remote or asset
 * file to give ERROR. setSound returns the action of the last broadcast.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "id.norlavan.gamelanjawalengkap.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; each setSound removes the newest.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The filter the screens register.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Intents that carry the default category still match, because a filter must hold every
        // category an intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens' setTrackAsSound does and runs the intent. */
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, so the copy and the broadcast are done when
        // it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so it is idled before reading
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was broadcast, which fails the test.
        return broadcasts.remove(broadcasts.size() - 1);
    }

    @Test
    public void assetBecomesEachKindOfSound() throws Exception {
        long size;
        // The asset's length is read straight from the assets, to compare with the copy.
        try (AssetFileDescriptor file = context.getAssets().openFd("Audio496787/gong.wav")) {
            size = file.getLength();
        }
        // Each row holds the ringtone type, the public directory, the MediaStore flag column and
        // the Settings.System key.
        Object[][] kinds = {
                {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, Settings.System.RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND},
                {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT}};
        for (Object[] kind : kinds) {
            AudioItem gong = new AudioItem("gong.wav", "Gong", "", AudioItem.StreamInfo.ASSET);
            assertEquals(P + "RINGTONE_SET", setSound(gong, "Audio496787", (Integer) kind[0]));
            // The copy keeps the asset's file name inside that type's public directory.
            File copy = new File(Environment.getExternalStoragePublicDirectory((String) kind[1]), "gong.wav");
            assertEquals(size, copy.length());
            // The last insert is the one from this round.
            List<?> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
            ContentValues values = ((org.robolectric.shadows.ShadowContentResolver.InsertStatement)
                    inserts.get(inserts.size() - 1)).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean((String) kind[2]));
            String sound = Settings.System.getString(context.getContentResolver(), (String) kind[3]);
            // The setting holds a content URI under the external audio media, with something
            // following the slash.
            assertTrue(sound, sound.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void remoteFileIsCopiedAndMissingTrackGivesError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/saron.mp3", exchange -> {
            // A fixed three-byte body, so the copy's length can be checked exactly.
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3});
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AudioItem remote = new AudioItem(base + "/saron.mp3", "Saron", "", AudioItem.StreamInfo.REMOTE);
            assertEquals(P + "RINGTONE_SET", setSound(remote, "Audio496787", RingtoneManager.TYPE_NOTIFICATION));
            // The copy is named after the last segment of the URL.
            assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "saron.mp3").length());

            AudioItem missing = new AudioItem(base + "/none.mp3", "None", "", AudioItem.StreamInfo.REMOTE);
            // The server has no context for this path, so it answers with an error and the service
            // broadcasts ERROR.
            assertEquals(P + "ERROR", setSound(missing, "Audio496787", RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
        AudioItem missingAsset = new AudioItem("none.wav", "None", "", AudioItem.StreamInfo.ASSET);
        // A missing asset needs no server, so this runs after the server has stopped.
        assertEquals(P + "ERROR", setSound(missingAsset, "Audio496787", RingtoneManager.TYPE_ALARM));
    }
}
