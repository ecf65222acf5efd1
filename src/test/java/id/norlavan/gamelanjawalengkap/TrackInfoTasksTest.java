/*
 * Robolectric tests for three track-info tasks: MetadataTask, which reads listener counts and a
 * stream name from a status page, and the asset and local tasks, which read tags through
 * MediaMetadataRetriever. A loopback HTTP server answers only /7.html, with a status code and body
 * that fetch sets before each run, so the success cases expect MetadataTask to reach that path
 * from a stream URL ending in /;stream.mp3. Tag tests register fake tags with
 * ShadowMediaMetadataRetriever, keyed by path or data source. Each test idles the main looper so
 * that results reach their callbacks before the asserts.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the test thread writes these and the server's dispatcher thread reads them
     * when it answers.
     */
    private volatile int status;
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        // doInBackground runs on the calling thread; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which fetch reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The code comes from the test, so a 404 can still carry a well-formed body and show
            // that the status alone causes rejection.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Runs MetadataTask on a stream of the loopback server serving the given 7.html. */
    private TrackMetadata[] fetch(int code, String html) {
        status = code;
        page = html;
        // Seeded with a non-null value, so assertNull passes only if the task really delivered
        // null, not if the callback never ran.
        TrackMetadata[] result = {TrackMetadata.empty()};
        new MetadataTask(metadata -> result[0] = metadata).execute(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // doInBackground has already run on this thread, and this runs the onPostExecute posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void liveStreamInfoComesFromTheServersStatusPage() {
        TrackMetadata m = fetch(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Gending Bonang</body></html>")[0];
        // The numbers map in page order: current, status, peak, max, unique, bitrate.
        assertArrayEquals(new int[] {12, 1, 40, 100, 9, 128}, new int[] {m.currentListeners,
                m.streamStatus, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("Gending Bonang", m.getStreamName());
    }

    @Test
    public void statusPageParsingRules() {
        // The name may hold commas and entities, or be missing.
        assertEquals("Ladrang, Pangkur & Sampak",
                fetch(200, "<body>1,1,2,3,1,64,Ladrang, Pangkur &amp; Sampak</body>")[0].getStreamName());
        // With exactly six numbers the name is empty rather than null.
        TrackMetadata unnamed = fetch(200, "<body>0,0,5,100,0,0</body>")[0];
        assertEquals("", unnamed.getStreamName());
        assertEquals(5, unnamed.peakListeners);
        // A short, garbled or failed page gives no metadata.
        assertNull(fetch(200, "<body>1,1,5</body>")[0]);
        assertNull(fetch(200, "<body>1,one,5,100,1,128,Name</body>")[0]);
        assertNull(fetch(404, "<body>1,1,5,100,1,128,Name</body>")[0]);
    }

    @Test
    public void assetTagsReachTheHandler() throws Exception {
        AssetFileDescriptor file = context.getAssets().openFd("Audio496787/gong.wav");
        // Shadow tags are looked up by data source, so this key uses the asset's descriptor,
        // offset and length.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Niyaga");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gamelan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        List<String> tags = new ArrayList<>();
        new AssetTrackInfoTask(new MetadataAsyncTaskHandler() {
            @Override
            public void onTagsLoaded(String artist, String album, String year) {
                tags.add(artist);
                tags.add(album);
                tags.add(year);
            }
        }).execute(file);
        shadowOf(Looper.getMainLooper()).idle();
        // The handler receives artist, album and year in that order.
        assertEquals(List.of("Niyaga", "Gamelan", "1998"), tags);
    }

    @Test
    public void localTrackTags() {
        // Neither file needs to exist, because the shadow answers by path.
        String path = new File(context.getFilesDir(), "saron.mp3").getPath();
        String broken = new File(context.getFilesDir(), "broken.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pesindhen");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Makes setting this data source throw, which the task must turn into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        List<TrackInfo> infos = new ArrayList<>();
        new LocalTrackInfoTask(infos::add).execute(path);
        // Unreadable: a broken file.
        new LocalTrackInfoTask(infos::add).execute(broken);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pesindhen", infos.get(0).artist);
        // No album was registered, so the task passes null through.
        assertNull(infos.get(0).album);
        assertEquals("2001", infos.get(0).year);
        // The second result is from the broken file, since both results are posted in execute
        // order.
        assertNull(infos.get(1));
    }
}
