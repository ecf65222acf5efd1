/*
 * Keeps an in-memory map of audio cache entries for one chosen cache file and does the work in
 * separate services. FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and
 * write cache files, and AudioCacheUpdater records downloads into a cache file that is no longer
 * current. Their results come back as local broadcasts to four receivers, which update the map, a
 * set of pending URIs and a counter of running downloads. While that counter is above zero the
 * service stays in the foreground; when it drops to zero, unsaved changes are flushed and the
 * notification is removed. Loads and saves are each tracked by one file name, and a static
 * registry shares maps by cache file name.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this object through AudioCacheControl. The four receivers are registered
 * with LocalBroadcastManager, which calls them on the main thread. State such as
 * activeDownloadCount and pendingDownloads is plain, unsynchronized fields shared by the binder
 * methods and those receivers.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Stays null until the first registerCacheMap call, so getCacheMap must handle a null
     * registry. It is static, so the maps outlive any one service instance and any code holding a
     * cache file name can look them up.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose save is running, or empty or null when none is. startSaving refuses a
     * second save of this name. The saver receiver ignores results for any other name and clears
     * this field when the tracked save ends.
     */
    private String savingFileName;
    /**
     * Origin URIs of downloads this service has counted. It is created on first add and set back
     * to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads that hold the foreground notification. Each downloadAudio call past the
     * pending check adds one, and each such request gives it back exactly once. Every decrement
     * clamps the value at zero before stopping the foreground.
     */
    private int activeDownloadCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Entries of the current cache file. switchFile and merge-and-delete loads replace it.
     * onDestroy sets it to null, after which every AudioCacheControl method falls back to its
     * empty result.
     */
    AudioCacheMap cacheMap;
    /**
     * currentFileName stays empty until setCurrentFile and names the file cacheMap belongs to.
     * pendingFileName is a load that the saver receiver starts once the tracked save ends.
     * loadCache clears it as soon as a load of that same name begins.
     */
    private String currentFileName = "", pendingFileName = "";
    /**
     * Together these two times form the dirty flag. Example: a change at 1000 and a save started
     * at 1200 finish with lastSaveTime 1200. A change at 1300 during that save leaves 1300 > 1200,
     * so the map still counts as unsaved.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * When the running save was started; changes made after it are not in that save.
     */
    private long saveStartTime;
    /**
     * Name of the tracked load. loadCache will not start a second load of the same name while it
     * is set. The loader receiver clears it on CANCELLED, FILE_NOT_FOUND, ERROR and on LOADED for
     * the current file.
     */
    private String loadingFileName;
    /**
     * Created lazily and reused, so the progress updates and startForeground all rebuild the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * cacheMap exists from construction. Entries recorded before setCurrentFile therefore have a
     * map to live in, and the first setCurrentFile merges them into the file's map.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or for a name with no
     * map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if((filename == null) || (filename.length() <= 0) || (cacheMaps == null))
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * A null or empty name is ignored. A second map registered under the same name replaces the
     * first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if((filename == null) || (filename.length() <= 0))
            return;

        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        // a null map unregisters the file
        if(cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true. It is
     * reached when the download counter falls to zero and from onDestroy.
     */
    private void flushCache() {
        if(hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a "notfound_" flag for the file in the private "AudioCacheService" preferences.
     * mergeCacheFile reads this flag and never starts a merge for a flagged file. apply() writes
     * the value to disk asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first,
     * where getCacheMap can reach it. A save of the same name that is already running makes this
     * call a no-op. Starting a save for a different name overwrites savingFileName, so results of
     * the earlier save are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMap == null) || filename.equals(savingFileName))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME", filename);
        savingFileName = filename;
        // The start time is taken before the saver starts. Changes stamped after it stay newer
        // than lastSaveTime once SAVED arrives.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on Android O and later and startService below
        // that.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Makes filename the current cache file. With no map registered under that name, a fresh map
     * is created, registered and filled by an asynchronous load. Otherwise the registered map is
     * adopted. With isDownloading set, the map held until now is merged into the fresh or adopted
     * map first so entries recorded in the meantime carry over.
     */
    private void switchFile(String filename, boolean isDownloading) {
        // A registered map means the file is already loaded or being loaded, so no new load is
        // started for it.
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            // The outgoing map is kept only so it can be merged into the fresh one. Without
            // isDownloading it is dropped here, but it stays in the registry if it was registered.
            AudioCacheMap earlier = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (isDownloading && (earlier != null)) cacheMap.mergeFrom(earlier);
            // Attaching the listener makes every status change on the new map stamp lastChangeTime
            // and broadcast STATUS_CHANGE.
            cacheMap.statusListener = internalListener;
            registerCacheMap(filename, cacheMap);
            // The load runs in AudioCacheLoader. Its LOADED result for the current file calls
            // switchFile again with isDownloading set, and that call takes the else branch below.
            loadCache(filename);
        }
        else {
            // Both listeners are set again because a map found in the registry may carry other
            // listeners, or none.
            map.deleteListener = deleteListener;
            map.statusListener = internalListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (isDownloading && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Both times start at zero, so nothing counts as unsaved until the first status change or
     * load.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The ongoing
     * flag keeps the user from swiping the notification away, and alerting only once avoids a
     * sound or buzz on every progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Order of steps: stamp the change time first, which makes hasUnsavedChanges true, then send
     * STATUS_CHANGE with the state name and URI. The external listener, when set, is called last.
     */
    private CacheStatusListener internalListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.STATUS", status.name());
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Receives deletions that the map reports itself. A success sends DELETED, and a failure sends
     * ERROR with a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean successful) {
            if(successful) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Saves the current map under whatever name is passed, even when that name is not
     * currentFileName.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A null name, an empty name, or the name of the tracked load does nothing. startService is
     * used here, unlike the foreground start used for saves.
     */
    void loadCache(String filename) {
        if((filename == null) || (filename.length() <= 0) || filename.equals(loadingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // drop a pending load request for the same file
        if(filename.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * ArraySet keeps one copy of each URI, so adding a URI that is already pending changes
     * nothing.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(filename);
    }

    /**
     * Null-safe: false for a null URI or when nothing is pending.
     */
    boolean isPending(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Receivers tell results apart by the FILENAME extra, which is the cache file name, not an
     * audio URI.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: the FILE extra is empty and no ERROR_MESSAGE is set. broadcastErrorMessage
     * sends both.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String forFile, String message) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILE", forFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a tracked load or save that was cancelled. The same action serves both cases.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DOWNLOADING and DELETED all carry the origin URI and the cache file path in
     * FROM_URI and TO_PATH.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", fromUri);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", fromUri);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", fromUri);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save whose name matches savingFileName.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // IBinder interface
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which the client calls
        // the AudioCacheControl methods.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all had unbound.
        return true;
    }

    // lifecycle events
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receiver registrations below and before any broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared DEFAULT instance, so the status listener below is
        // never set on DEFAULT.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.DEFAULT))
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = internalListener;

        // Each receiver is registered only while its field is null, so registration happens once
        // per instance, and onDestroy nulls the fields after unregistering.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared together with registering the receiver, so no save counts as running at
                // start.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as running at start.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before flushCache. The save it may start therefore reports to no
     * receiver of this instance. savingFileName is cleared first, so that save is not blocked by
     * an earlier one.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushCache();
        // The map stays in the static registry under the saved name. Detaching the listeners keeps
        // it from calling back into the destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is expected to carry one of the actions below. Any other action falls
        // through with no effect.
        String action = intent.getAction();
        if(action.equals("id.norlavan.gamelanjawalengkap.AudioCache.action.START")) {
            // startup - do nothing
        }
        else if(action.equals("id.norlavan.gamelanjawalengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaving receives an empty or null name and ignores it.
            if((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            // ONLY_IF_CHANGED defaults to false, which saves without checking the dirty flag.
            // startSaving's same-name guard still applies either way.
            if(!intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if(action.equals("id.norlavan.gamelanjawalengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            // For a file other than the current one, the loader receiver acts on LOADED only if
            // that file has become current by then.
            loadCache(filename);
        }
        else if(action.equals("id.norlavan.gamelanjawalengkap.AudioCache.action.SET_ITEM")) {
            // noop
        }
        else if(action.equals("id.norlavan.gamelanjawalengkap.AudioCache.action.DOWNLOAD")) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY_INTENT");
            // Missing boolean extras count as false. A missing AUTOPLAY_INTENT is passed as null.
            downloadAudio(intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI"), intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.OVERWRITE", false), intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", false), autoplayIntent);
        }
        else if(action.equals("id.norlavan.gamelanjawalengkap.AudioCache.action.DELETE")) {
            deleteAudio(intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI"));
        }
        // not restarted if killed
        return START_NOT_STICKY;
    }

    // AudioCacheControl interface
    private CacheStatusListener externalListener;

    @Override
    public void mergeCacheFile(String filename) {
        if(!filename.isEmpty()) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + filename, false);

            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME", filename);
                intent.putExtra("id.norlavan.gamelanjawalengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * filename must be non-null. Example: with current file "a", switching to "b" registers and
     * saves the map under "a", then switchFile("b", false) adopts the map registered under "b" or
     * starts loading it. When no file was current yet, the map held until now is merged instead of
     * saved. With cacheMap null, only switchFile runs.
     */
    public void setCurrentFile(String filename) {
        if(filename.length() <= 0) return;
        else if(cacheMap != null) {
            if(filename.equals(currentFileName))
                return; // don't do anything
            else if (currentFileName == null || currentFileName.length() <= 0) {
                switchFile(filename, true);
                return;
            }
            // startSaving returns before registering when a save of this name is already running.
            // Registering here keeps the outgoing map reachable by name after cacheMap is
            // replaced.
            registerCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }

        switchFile(filename, false);
    }

    /**
     * These queries and updates act on the current map. With no map, queries give false,
     * CacheItem.empty() or "", and updates do nothing.
     */
    @Override
    public boolean hasItem(String origPath) {
        return (cacheMap != null) && cacheMap.hasItem(origPath);
    }

    @Override
    public boolean isCached(String origPath) {
        return (cacheMap != null) && cacheMap.isCached(origPath);
    }

    @Override
    public CacheItem getItem(String origPath) {
        return (cacheMap != null) ? cacheMap.getItem(origPath) : CacheItem.empty();
    }

    @Override
    public void setItemProgress(String origPath, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(origPath, progress);
        }
    }

    @Override
    public void setItemAvailable(String origPath, boolean available) {
        if(cacheMap != null) {
            cacheMap.setAvailable(origPath, available);
        }
    }

    @Override
    public void setItemStatus(String origPath, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(origPath, status);
        }
    }

    @Override
    public String getFilePath(String origPath) {
        return (cacheMap != null) ? cacheMap.getFilePath(origPath) : "";
    }

    /**
     * The path of a cache file name (CacheItem.fileName) in the cache folder.
     */
    public String getCachedFilePath(String fileName) {
        // Joins the map's cache directory and the given name with File. The result is "" when
        // there is no map.
        return (cacheMap != null) ? new File(cacheMap.getCacheDirectory(), fileName).getPath() : "";
    }

    @Override
    public boolean download(String origPath) {
        // No overwrite, no autoplay and no autoplay intent.
        return downloadAudio(origPath, false, false, null);
    }

    @Override
    public boolean downloadAudio(String origPath, boolean overwrite, boolean play, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without taking another count, so one pending
        // entry stands for one count. A null URI is never pending and goes on to the checks.
        if(isPending(origPath)) return true;

        // The counter goes up and foreground starts before any checks, so the service is kept
        // alive while the download runs. Each counted download is given back once: here when no
        // download is started, otherwise in one of the receivers. The last one out stops foreground.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloadCount;
        // Every download shares one notification id. Calling startForeground again replaces that
        // notification, with its text reset to empty.
        startForeground(R.id.audio_download_notification, notification);
        if((cacheMap != null) && (origPath != null) && (origPath.length() > 0)) {
            // A cached entry is reused only if its file still exists on disk. An entry whose file
            // has gone is downloaded again, and overwrite forces a new download either way.
            if(!overwrite && cacheMap.isCached(origPath)) {
                String cachedPath = cacheMap.getFilePath(origPath);
                if(new File(cachedPath).exists()) {
                    cacheMap.setStatus(origPath, CacheItem.CacheState.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", origPath);
                    alreadyIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(alreadyIntent);
                    // Nothing is downloaded, so no receiver will give back the count taken above.
                    giveBackDownloadCount();
                    return true;
                }
            }
            // With auto-caching off, execution drops to the end, where the count is given back and
            // false is returned.
            if(AutoCacheSettings.isEnabled()) {
                cacheMap.setStatus(origPath, CacheItem.CacheState.QUEUED);
                // Creates the cache folder and any missing parent folders before the download is
                // queued.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                cacheMap.setTempPath(origPath, cacheMap.getTempPath(origPath));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", origPath);
                // TO_PATH is always the final file path (the downloader writes TO_PATH + ".part" and
                // renames it) and OVERWRITE, which the downloader never reads, is always false. The
                // overwrite argument only decides whether an existing cached copy is reused.
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH", cacheMap.getFilePath(origPath));
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", play);
                // Tags the request with the current cache file. When results arrive, the
                // downloader receiver compares this tag with currentFileName to tell downloads for
                // the current file from those for a file switched away from.
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.OVERWRITE", false);
                ArrayList<String> blacklist = new ArrayList<>();
                blacklist.add("text/html");
                downloadIntent.putStringArrayListExtra("id.norlavan.gamelanjawalengkap.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                startService(downloadIntent);

                // Marked pending after startService. The DOWNLOADING broadcast adds it again,
                // which the set ignores.
                addPending(origPath);
                return true;
            }
        }
        // Reached with no map, an empty or null URI, or auto-caching off. The count taken above is
        // returned, and false tells the caller nothing was queued.
        giveBackDownloadCount();
        return false;
    }

    /**
     * Gives back the count of a request that started no download.
     */
    private void giveBackDownloadCount() {
        // Example: with two downloads running the count is 2, a request that finds the file cached
        // raises it to 3 and returns it to 2, and the foreground stays. With none running it goes
        // 0 to 1 to 0, which flushes the cache and removes the notification.
        --activeDownloadCount;
        if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            flushCache();
            stopForeground(true);
        }
    }

    @Override
    public void cancelDownload(String origPath) {
        // Only items that are QUEUED or DOWNLOADING are cancelled. The count is not released here
        // but when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
        if(cacheMap != null && origPath != null && origPath.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(origPath);
            if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
                return;
            }
            Intent intent = new Intent("id.norlavan.gamelanjawalengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", origPath);
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public boolean deleteAudio(final String origPath) {
        if(cacheMap != null && origPath != null && origPath.length() > 0) {
            if(AutoCacheSettings.isEnabled() && cacheMap.isCached(origPath)) {
                final String cachedPath = cacheMap.getFilePath(origPath);
                if (cachedPath != null && cachedPath.length() > 0) {
                    if (new File(cachedPath).exists()) {
                        // Deletion runs in FileDeleteTask, and this callback runs when it
                        // finishes. cacheMap is read at that time, so the callback updates
                        // whichever map is current then.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onResult(boolean success) {
                                if(success) {
                                    cacheMap.setAvailable(origPath, false);
                                    cacheMap.setStatus(origPath, CacheItem.CacheState.READY);
                                    broadcastDeleted(origPath, cachedPath);
                                }
                                else {
                                    broadcastErrorMessage(origPath, getString(R.string.unable_to_delete_file, cachedPath));
                                }
                            }
                        });
                        deleteTask.execute(cachedPath);
                        return true;
                    }
                    // The file is already gone, so the entry is marked unavailable at once and no
                    // DELETED broadcast is sent.
                    cacheMap.setAvailable(origPath, false);
                    cacheMap.setStatus(origPath, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    // listeners
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater results for downloads that finished while tagged with a
            // cache file other than the current one. KEY is the origin URI and PATH is the
            // downloaded file. SAVED may fire the autoplay intent and always broadcasts
            // DOWNLOADED. All three results release the count only for a URI that is still
            // pending.
            String action = intent.getAction();
            if("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ce) {
                                // ignore
                            }
                        }
                    }
                    // When a DOWNLOADED result did not touch the current map, its URI was never
                    // removed from pending and its count is given back here. When the downloader
                    // receiver already released it, the URI is no longer pending and only the
                    // broadcast is sent.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }

            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Plain loads count only for the current file and the
     * tracked loadingFileName. Merge-and-delete loads, flagged by MERGE_AND_DELETE, fold an old
     * cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.MERGE_AND_DELETE", false)) {
                        // Example: current "b", merging "a". The map registered under "a" absorbs
                        // the current map and becomes cacheMap under "b". The file "a" is deleted
                        // from the app's private files and flagged not found, and its registry
                        // entry is removed.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalListener;
                                if((map != cacheMap) && (cacheMap != null))
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                // Registering under currentFileName makes the merged map the one
                                // that flushCache and saves of the current file write out.
                                registerCacheMap(currentFileName, cacheMap);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used. The file is flagged not found
                                    // right away either way.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean successful) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Stamping a change makes the merged result count as unsaved, so
                                // the next flush writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFileName)) {
                        // isDownloading is true, so entries recorded in the held map while loading
                        // are merged into the map registered under this name before it becomes
                        // current.
                        switchFile(filename, true);
                        // zero out pending
                        if (filename.equals(pendingFileName)) pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                // A missing merge source is flagged so that mergeCacheFile skips it from now on.
                // No broadcast is sent for it.
                if(intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.MERGE_AND_DELETE", false)) {
                    // remember that this merge source is missing
                    markFileNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                // A failed merge is dropped without a flag, so a later mergeCacheFile call for
                // that file will try again.
                if(intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the tracked save. Only SAVED advances
     * lastSaveTime. CANCELLED and ERROR leave the changes dirty, so the next flush tries again.
     * Each outcome then starts any load queued in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // Setting lastSaveTime clears the dirty state tested by hasUnsavedChanges,
                    // except for changes made while the save ran.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache marks the file as the tracked load and itself clears
                        // pendingFileName when the names match.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result changes the current map when the request was tagged
     * with the current file or the map already has an entry for the URI. A download counts as
     * ours, and releases its count, when it was tagged with the current file or is still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String toFilename = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (toFilename != null && toFilename.equals(currentFileName));
            if("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The status change goes through internalListener, which stamps the dirty time
                    // and sends STATUS_CHANGE.
                    if(isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // This is an if, not an else-if, but the action strings are distinct, so at most one
            // branch runs for any result.
            if("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH");
                        // Availability is set before the status so that the STATUS_CHANGE
                        // broadcast already reflects the file being present.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the URI is removed from pending, since the removal would
                        // make isPending false.
                        boolean wasOurs = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (wasOurs) {
                            --activeDownloadCount;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also forwarded to
                    // AudioCacheUpdater. The forward carries every extra of the result plus KEY
                    // and PATH so that file can record it. The updater's outcome comes back
                    // through AudioCacheUpdaterReceiver.
                    if(!isCurrentFile) {
                        String toPath = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH");
                        if(toFilename != null && toFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // send updater
                            Intent updaterIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUDIO_CACHE_FILENAME", toFilename);
                            updaterIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.KEY", fromUri);
                            updaterIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String origPath = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI");
                if(origPath != null && origPath.length() > 0) {
                    if(isCurrentFile || cacheMap.hasItem(origPath)) {
                        long progress = intent.getLongExtra("id.norlavan.gamelanjawalengkap.extra.PROGRESS_BYTES", 0L);
                        long fileSize = intent.getLongExtra("id.norlavan.gamelanjawalengkap.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Keeps the text after the last '/', or after the last backslash if
                            // there is none. Example: "/cache/song.mp3" shows "song.mp3", and a
                            // path without either separator is shown whole.
                            int separator = path.lastIndexOf('/');
                            if (separator < 0)
                                separator = path.lastIndexOf("\\");
                            if (separator >= 0)
                                filename = path.substring(separator + 1);
                            else
                                filename = path;
                        }

                        // The byte counts are narrowed to int for setProgress. Example: 524288 of
                        // 1048576 bytes shows a half-full bar. The notification keeps the
                        // foreground id, so it replaces the one shown by startForeground.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) fileSize, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Only the status is changed. The entry's availability is left as it was.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // A download started before a switch of cache file is still ours to release.
                    boolean wasOurs = isCurrentFile || isPending(fromUri);
                    if (wasOurs) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("id.norlavan.gamelanjawalengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is passed on with the URI. Without one,
                        // the generic error with an empty FILE extra is sent.
                        String message = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("id.norlavan.gamelanjawalengkap.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                    }
                    // Released the same way as a cancel, including for downloads that were started
                    // before a switch of cache file.
                    boolean wasOurs = isCurrentFile || isPending(fromUri);
                    if (wasOurs) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
