/*
 * Drives AudioCacheService through the same entry points its callers use, then watches local
 * broadcasts, cache files and item states. setUp clears static state, starts a loopback server on
 * a free port and registers one receiver that keeps every broadcast in order. pump and until stand
 * in for the platform: they run each started helper service, idle the main looper and poll until a
 * condition holds or ten seconds pass. await removes the broadcast it matched, so a second await
 * for the same action waits for a new one. The release latch keeps /slow/ answers half sent,
 * fixing a download mid-transfer.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.norlavan.gamelanjawalengkap.CacheItem.CacheState;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService's jobs as its callers start them: intents to the service, its binder, and the
 * helper services it starts, which the test runs (Robolectric only records a start) one instance per
 * class, as Android would. Audio comes from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the service and its helpers use.
     */
    private static final String P = "id.norlavan.gamelanjawalengkap.";
    /**
     * 40000 bytes whose value rises by 7 per byte, so a shifted, truncated or doubled write fails
     * the byte-for-byte comparison. Slow answers stop after the first 20000.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Only these classes are built and run. A start for any other class, such as AudioService's
     * PLAY, is kept in otherStarts and never run.
     */
    private static final List<Class<? extends Service>> HELPERS = List.of(FileDownloader.class,
            AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server threads append while the test thread reads, so the list must tolerate concurrent use.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * One count opens every held slow answer at once. Nothing can close it again within a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keyed by class name, so each service class has at most one live instance per test.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every helper intent actually run, in order. loaderStarts counts AudioCacheLoader runs from
     * it.
     */
    private final List<Intent> delivered = new ArrayList<>();
    /**
     * Starts of classes outside HELPERS, in order. Tests read the autoplay PLAY intent from index
     * 0.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Rises on every start so each onStartCommand gets a distinct start id, as on a device.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // statics that would carry one test's registry and receivers into the next
        setStatic(AudioCacheService.class, "cacheMaps");
        setStatic(LocalBroadcastManager.class, "mInstance");
        // Port 0 lets the system pick a free port. base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each request its own thread, so an answer held on the latch never
        // delays other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The service's broadcasts carry CATEGORY_DEFAULT, and a filter matches only when it lists
        // every category the intent carries.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) filter.addAction(P + "AudioCache.broadcast." + action);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + action);
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing before stopping lets any handler still held on the latch finish instead of
        // waiting forever.
        release.countDown();
        server.stop(0);
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With mInstance null, LocalBroadcastManager.getInstance builds a fresh manager with no
        // receivers. For cacheMaps the tests treat null as the start of a new process.
        field.set(null, null);
    }

    /** Holds a slow answer until the test releases it; false when the server stops first. */
    private boolean released() {
        try {
            release.await();
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * /slow/.. holds the second half, or the 404 of /slow/missing/.., until released; .html is a web
     * page; /missing/.. is 404.
     */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        // One entry per request, so tests both count requests and check the Accept header the
        // downloader sends.
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        String path = exchange.getRequestURI().getPath();
        if (path.contains("/missing/")) {
            // The 404 is delayed too, so the failing download is still in flight when the test
            // switches cache files.
            if (path.startsWith("/slow/") && !released()) return;
            exchange.sendResponseHeaders(404, -1);
        } else if (path.endsWith(".html")) {
            byte[] page = "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The length is declared as the full 40000, so the client knows the total even while
            // only half has arrived.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, AUDIO.length / 2);
            // The flush pushes the first half to the client, so PROGRESS broadcasts appear before
            // the hold.
            body.flush();
            if (path.startsWith("/slow/") && !released()) return;
            body.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
        }
        // Answers that returned early on a failed wait skip this close.
        exchange.close();
    }

    private AudioCacheService start() {
        // Created and started once with START and the next start id. Registering the controller
        // under its class name lets deliver route later intents to this same instance.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                action("START")).create().startCommand(0, ++startId);
        running.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private PendingIntent playIntent() {
        // AudioService is not in HELPERS, so a start of this intent lands in otherStarts, where
        // the tests check its action.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        return PendingIntent.getService(app, 1, play, 0);
    }

    /** Runs a started service the way Android would: one live instance per class. */
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // The first intent for a helper class builds and creates its instance. Later intents
            // reuse it through withIntent, as the platform would.
            Class<? extends Service> type = HELPERS.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
            if (type == null) {
                otherStarts.add(intent);
                return;
            }
            controller = Robolectric.buildService(type, intent).create();
            running.put(name, controller);
        }
        delivered.add(intent);
        // Flags 0 and a fresh start id, as with a normal start.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void pump() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) deliver(next);
        // Idling runs posted work such as broadcast delivery, which may start more services, so
        // the queue is drained a second time.
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null) deliver(next);
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Pumps before each check and sleeps 5 ms between rounds. The deadline assert fails the
        // test after ten seconds.
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private Intent find(String action) {
        // Returns the oldest matching broadcast, or null when none has arrived.
        return broadcasts.stream().filter(i -> (P + action).equals(i.getAction())).findFirst().orElse(null);
    }

    /** Waits for the broadcast and takes it out of the list. */
    private Intent await(String action) throws InterruptedException {
        until(() -> find(action) != null);
        Intent intent = find(action);
        broadcasts.remove(intent);
        return intent;
    }

    private long count(String action) {
        return broadcasts.stream().filter(i -> (P + action).equals(i.getAction())).count();
    }

    private long loaderStarts() {
        return delivered.stream().filter(i -> i.getComponent().getClassName().equals(AudioCacheLoader.class.getName())).count();
    }

    private static File cached(AudioCacheControl control, String uri) throws Exception {
        // Marks the item available and downloaded first, because getFilePath is then asked for the
        // item's file and the audio is written there.
        control.setItemAvailable(uri, true);
        control.setItemStatus(uri, CacheState.DOWNLOADED);
        File file = new File(control.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void downloadIntentFetchesTheAudioAndPlaysIt() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/tracks/bonang.wav";
        service.onStartCommand(download(uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()), 0, ++startId);
        // The item is QUEUED as soon as onStartCommand returns, before any helper has run.
        assertEquals(CacheState.QUEUED, service.getItem(uri).state);
        await("AudioCache.broadcast.DOWNLOADED");

        CacheItem item = service.getItem(uri);
        assertTrue(item.available);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(service.getFilePath(uri), service.getCachedFilePath(item.fileName));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedFilePath(item.fileName)).toPath()));
        assertEquals(List.of("audio/*"), accepts);
        List<String> steps = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (!intent.getAction().startsWith(P + "FileDownloader.")) continue;
            String step = intent.getAction().substring((P + "FileDownloader.broadcast.").length());
            // Consecutive repeats collapse into one step, so many PROGRESS broadcasts count once.
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) steps.add(step);
            // The cache filename is empty because no cache file has been chosen yet.
            assertEquals("", intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
            assertTrue(intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
            assertNotNull(intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        }
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), steps);
        Intent last = broadcasts.stream().filter(i -> i.getAction().equals(P + "FileDownloader.broadcast.PROGRESS"))
                .reduce((a, b) -> b).get();
        // The last PROGRESS reports the whole body: 40000 of 40000 bytes.
        assertEquals(AUDIO.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // made before any cache file was chosen, the download is kept in the first one
        service.setCurrentFile("Audio496787_cache.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertTrue(service.isCached(uri));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheService service = start();
        // onBind returns a ServiceBinder whose weak reference yields the service itself, seen
        // through its AudioCacheControl interface.
        AudioCacheControl control = (AudioCacheControl) ((ServiceBinder<?>) service.onBind(action("START"))).serviceRef.get();
        String uri = base + "/tracks/gong.wav";
        File file = cached(control, uri);
        service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, ++startId);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(control.isCached(uri));
        // After deletion the item stays in the index, reset to READY.
        assertEquals(CacheState.READY, control.getItem(uri).state);
    }

    @Test
    public void cacheIndexIsSavedLoadedBackAndSwitched() throws Exception {
        AudioCacheService first = start();
        first.setCurrentFile("Audio496787_cache.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        String uri = base + "/a.wav";
        first.setItemAvailable(uri, true);
        first.setItemStatus(uri, CacheState.DOWNLOADED);
        first.setItemProgress(uri, 1500);
        // The items changed since the file was chosen, so ONLY_IF_CHANGED still saves.
        first.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, ++startId);
        assertEquals("Audio496787_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // switching keeps each file's index
        first.setCurrentFile("Audio496887_cache.dat");
        // A newly chosen file starts with an empty index.
        assertFalse(first.hasItem(uri));
        first.setCurrentFile("Audio496787_cache.dat");
        assertTrue(first.isCached(uri));

        // a new process reads the file back, and LOAD_CACHE reads it again
        setStatic(AudioCacheService.class, "cacheMaps");
        AudioCacheService second = start();
        second.setCurrentFile("Audio496787_cache.dat");
        // The first LOADED comes from choosing the file, the second from the explicit LOAD_CACHE,
        // and both read the saved index.
        await("AudioCache.broadcast.LOADED");
        second.onStartCommand(action("LOAD_CACHE"), 0, ++startId);
        await("AudioCache.broadcast.LOADED");
        CacheItem item = second.getItem(uri);
        assertTrue(item.available);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(1500, item.progress);
    }

    @Test
    public void downloadsEndingAfterASwitchAreSavedInTheirOwnFileOrReleased() throws Exception {
        AudioCacheService service = start();
        service.setCurrentFile("a.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        String uri = base + "/slow/kenong.wav";
        String failing = base + "/slow/missing/kempul.wav";
        service.onStartCommand(download(uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()), 0, ++startId);
        service.onStartCommand(download(failing), 0, ++startId);
        // Both requests are held by the server: one with half its body sent, the other before its
        // 404.
        until(() -> service.getItem(uri).state == CacheState.DOWNLOADING
                && service.getItem(failing).state == CacheState.DOWNLOADING);
        // The switch happens while both downloads are in flight. The release lets them finish only
        // after it.
        service.setCurrentFile("b.dat");
        release.countDown();
        await("AudioCache.broadcast.DOWNLOADED");
        await("FileDownloader.broadcast.ERROR");
        // The finished download is not added to b.dat's index.
        assertFalse(service.hasItem(uri));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // the failed one is released too: the foreground ends and it can be asked for again
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(failing));

        setStatic(AudioCacheService.class, "cacheMaps");
        broadcasts.clear();
        // After the reset, a.dat is read from disk, which shows that the download finished after
        // the switch was saved into a.dat.
        service.setCurrentFile("a.dat");
        await("AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void cachedItemIsFetchedAgainOnlyWhenItsFileIsGone() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/tracks/saron.wav";
        File file = cached(service, uri);
        service.onStartCommand(download(uri), 0, ++startId);
        // TO_PATH names the cached file, and the item is set back to READY.
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        // No request reaches the server while the file exists.
        assertTrue(accepts.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the file gone, the same request downloads again: exactly one request, and the file
        // is rewritten with the full audio.
        file.delete();
        service.onStartCommand(download(uri), 0, ++startId);
        await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(1, accepts.size());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/slow/gender.wav";
        service.onStartCommand(download(uri), 0, ++startId);
        // PROGRESS arrives once the first half is flushed, while the second half is still held.
        await("FileDownloader.broadcast.PROGRESS");
        // the foreground notification shows the progress
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        int progress = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        // The progress lies strictly between 0 and 40000, so the download is caught mid-transfer.
        assertTrue(progress > 0 && progress < AUDIO.length);

        service.cancelDownload(uri);
        // The pump delivers the cancel to the downloader before the server is released.
        pump();
        // The held answer is released so its server thread finishes; the download is already
        // cancelled.
        release.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndFailedRequestEndInError() throws Exception {
        AudioCacheService service = start();
        String page = base + "/tracks/page.html";
        String missing = base + "/missing/slenthem.wav";
        // a request with no uri starts nothing and gives its count back at once
        service.onStartCommand(action("DOWNLOAD"), 0, ++startId);
        service.onStartCommand(download(page), 0, ++startId);
        service.onStartCommand(download(missing), 0, ++startId);
        // The empty request produces no ERROR, so exactly two arrive: the HTML page and the 404.
        until(() -> count("FileDownloader.broadcast.ERROR") == 2);
        for (Intent error : broadcasts) {
            if (!error.getAction().equals(P + "FileDownloader.broadcast.ERROR")) continue;
            String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
            boolean isPage = page.equals(error.getStringExtra(P + "extra.FROM_URI"));
            // The page is refused for its text/html type, and the missing file fails with 404.
            assertTrue(message, message.contains(isPage ? "text/html" : "404"));
        }
        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeFoldsTheSharedFileInAndDeletesIt() throws Exception {
        AudioCacheService service = start();
        service.setCurrentFile("audio_cache.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        String shared = base + "/shared.wav";
        String both = base + "/both.wav";
        service.setItemAvailable(shared, true);
        service.setItemStatus(shared, CacheState.DOWNLOADED);
        // This entry is not marked available, unlike shared.
        service.setItemStatus(both, CacheState.DOWNLOADED);
        service.onStartCommand(action("SAVE_CACHE"), 0, ++startId);
        await("AudioCache.broadcast.SAVED");

        service.setCurrentFile("Audio496787_cache.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // this file's own entry wins; a bare entry does not hide the shared download
        service.setItemStatus(both, CacheState.PAUSED);
        // This gives shared a bare entry in the current file before the merge.
        service.setItemProgress(shared, 10);
        service.mergeCacheFile("audio_cache.dat");
        await("AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(shared));
        assertEquals(CacheState.PAUSED, service.getItem(both).state);
        // The merge deletes the shared file, and that may happen after LOADED, so the test polls
        // for it.
        until(() -> !app.getFileStreamPath("audio_cache.dat").exists());

        // a merged file is never loaded again
        long loads = loaderStarts();
        service.mergeCacheFile("audio_cache.dat");
        pump();
        // The second merge starts no loader.
        assertEquals(loads, loaderStarts());
    }
}
