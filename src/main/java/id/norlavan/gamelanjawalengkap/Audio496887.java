/*
 * Runs one audio playlist screen. It shows the tracks in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in the seek bar, time labels, title and play/pause
 * buttons. The playlist is built straight from four resource arrays or, when expandable, loaded,
 * expanded and saved by Audio496887_PlaylistManager, which answers through local broadcasts to
 * PlaylistManagerReceiver. The playlist field and the service's copy are reconciled on bind, after
 * each load and on every play request, so both agree on index and modes. Row context menus lead to
 * sound setting behind permission checks, sharing, cache actions and a track-info dialog filled by
 * background lookup tasks.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import id.norlavan.gamelanjawalengkap.AudioCacheControl.CacheStatusListener;

public class Audio496887 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
    private static boolean analyticsEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls, taken from onToolbarSwatchReady whenever that
     * callback reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * as StatusText, restored in onCreate, and compared with the no_track string to decide whether
     * a new title may overwrite it.
     */
    private String statusText;
    /**
     * Bound playback service, null until onServiceConnected runs and again after onDestroy. Each
     * use is guarded by a null test or by isPlayingCurrentPlaylist, which tests it too.
     */
    private AudioService audioService;
    /**
     * The three local receivers are registered in onStart and unregistered and nulled in onStop;
     * the null test in onStart keeps each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheServiceConnection, possibly null. Download and delete actions send
     * an intent to AudioCacheService instead when it is null; cancel-download then does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver registration goes through it, so the receivers hear
     * only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with the files on disk and the player; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. refreshTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, applied by refreshTrackInfoViews and saved as
     * TrackInfoScrollY; every new lookup resets it to 0 so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, one field per section. The lookup callbacks fill them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after recreation without another lookup. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while dialog 3 is up; non-null means a lookup is in
     * progress. It is saved as GettingTrackInfo so onCreate knows a lookup was pending and
     * onPrepareDialog can start it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task. The metadata, asset and local-file tasks are all stored here, so the
     * progress dialog's cancel and onDestroy can cancel whichever one runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist goes through the playlist manager instead of being built from
     * resources. It enables the refresh action, the reload in onRestart and the save in onStop,
     * and is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and the service are both available. onCreate sets
     * it only for a fresh launch that did not come from a notification, and it is cleared after
     * the first attempt.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu is built and whenever refresh is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for while refreshMenuItem was null.
     * onCreateOptionsMenu applies it once the item exists, and it is saved as
     * StartProgressWhenActionReady so it survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; set from playlistExpandable in
     * onCreate and saved as NeedRefreshAction.
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 should be on screen. The OK button and cancel clear it; it gates
     * refreshTrackInfoViews and the scroll saving in onSaveInstanceState, and a restored true
     * value makes onCreate reload with age 0.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. It is replaced by a new object when the manager reports a load
     * or expand, and by the service's own copy on bind when the two match, so a reference kept to
     * the old object can stop reflecting the screen.
     */
    private Playlist playlist;
    private CacheStatusListener cacheListener;
    /**
     * Player views are looked up lazily and cached. onStop drops seekBar and trackTitleView so the
     * next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label resource for the app name used in share text; -1 means not read yet, and onCreate
     * reads it once.
     */
    int appTitleRes = -1;
    /**
     * Pending sound-setting request: the type (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index it applies to. Both are -1 when nothing is pending and are always set and
     * cleared together, so a permission answer arriving later knows what to apply.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundTrack = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors overwrites both from the toolbar theme in onCreate
     * and again from the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound tracks an established connection; serviceBindRequested stops onStart and
     * playTrack from binding a second time while a bind is under way. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the row context menu entries; onContextItemSelected checks them again before
     * acting on a chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced to show as a toolbar action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;
    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so lookup callbacks
     * post their dialog changes through it to run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It takes precedence over
     * autoPlayOnStart and is consumed once, either on bind or in refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen to AudioService. On connect it refreshes the player, restarts the blink
     * for a paused service, reconciles the local and service playlists, and then carries out any
     * pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceRef, and get() may return
            // null. Every later step therefore checks audioService before using it.
            Audio496887.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio496887.this.serviceBound = true;
            Audio496887.this.updatePlayerUi();
            if (Audio496887.this.audioService != null && Audio496887.this.isPlayingCurrentPlaylist()
                    && Audio496887.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio496887.this.startBlinking();
            }
            // Reconciling needs both sides; without a local playlist the pending auto-play waits
            // until refreshList runs after the playlist arrives.
            if (Audio496887.this.playlist != null && Audio496887.this.audioService != null) {
                Playlist servicePlaylist = Audio496887.this.audioService.getPlaylist();
                // A non-empty service list that matches this one is adopted as the local list, so
                // the UI shows its live index and state. A non-empty list that does not match
                // stays in the service unless the auto-play below starts a track, since playTrack
                // hands over the local list. An empty or null service list is replaced by the
                // local one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio496887.this.playlist.matches(servicePlaylist)) {
                        Audio496887.this.playlist = servicePlaylist;
                        // These two resets go with the hand-over, as they do in playTrack.
                        Audio496887.this.audioService.startIndex = 0;
                        Audio496887.this.audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio496887.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio496887.this.audioService.setPlaylist(Audio496887.this.playlist);
                    Audio496887.this.audioService.startIndex = 0;
                    Audio496887.this.audioService.setResumePending(false);
                }
                // Example: launched with AutoPlayTrack 4, track 4 starts and both requests are
                // cleared; launched fresh without the extra, track 0 starts. Clearing both keeps
                // refreshList from starting playback a second time.
                if (Audio496887.this.autoPlayTrack >= 0) {
                    Audio496887.this.playTrack(Audio496887.this.autoPlayTrack);
                    Audio496887.this.autoPlayTrack = -1;
                    Audio496887.this.autoPlayOnStart = false;
                } else if (Audio496887.this.autoPlayOnStart) {
                    Audio496887.this.playTrack(0);
                    Audio496887.this.autoPlayOnStart = false;
                }
            }
            // Runs on every connect, even with no playlist yet, so the indicators match the stored
            // modes.
            Audio496887.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio496887.this.serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService. On connect it calls mergeCacheFile with the shared
     * audio_cache.dat before setCurrentFile with this screen's Audio496887_cache.dat, in that
     * order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio496887.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio496887.this.cacheServiceBound = true;
            Audio496887.this.cacheService.mergeCacheFile("audio_cache.dat");
            Audio496887.this.cacheService.setCurrentFile("Audio496887_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio496887.this.cacheServiceBound = false;
            // The cache listener is dropped together with the connection.
            Audio496887.this.cacheListener = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // VISIBLE and INVISIBLE alternate. INVISIBLE keeps the label's space, so the
            // layout does not shift while blinking.
            if (Audio496887.this.currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and the second
                // shows it again; stopBlinking forces it visible whatever the phase.
                if (Audio496887.this.blinkVisible) {
                    Audio496887.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio496887.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio496887.this.blinkVisible = !Audio496887.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position. It re-posts itself
     * every 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop; updatePlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio496887.this.audioService != null) {
                if (Audio496887.this.seekBar != null) {
                    int position = Audio496887.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        Audio496887.this.seekBar.setProgress(position);
                        Audio496887.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio496887.this.seekBar.setProgress(position);
                        Audio496887.this.setCurrentTime("0:00");
                    }
                    if (Audio496887.this.audioService.isPlaying()) {
                        Audio496887.this.seekBar.postDelayed(Audio496887.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cached state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the pass reads. The class has no constructor, so the creator sets
         * this before execute; doInBackground then reads the fields from the background thread.
         */
        Audio496887 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry was rewritten, so onPostExecute redraws the list
            // only then.
            boolean changedAnyItems = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass: whether caching is on at all, and whether queued items may
                // start downloading.
                boolean cachingEnabled = AutoCacheSettings.isEnabled();
                boolean autoDownload = AutoCacheSettings.isQueueEnabled();
                // With a service the pass also syncs the playback marks of entries; without one it
                // only checks disk availability.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty();
                    // isCurrentItem is only used together with isCurrentPlaylist below, so its
                    // value does not matter then.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each iteration, so a cancel from onStop ends the
                    // pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry counts as available only when caching is on and its
                                // file exists. Example: with caching switched off, each available
                                // entry is made unavailable; a DOWNLOADED but unavailable entry
                                // whose file exists is made available again, and one whose file is
                                // gone drops back to NONE.
                                if (cacheItem.available) {
                                    if (!(cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        changedAnyItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAnyItems = true;
                                }
                                // state comes from the entry read above. QUEUED entries start
                                // downloading when queueing is on and the item is downloadable and
                                // not live; a PLAYING or STREAMING mark on any item that is not
                                // the service's current item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedAnyItems = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the player. When the player is neither playing nor paused, continue
                            // skips the item and leaves changedAnyItems as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changedAnyItems = true;
                            }
                        }
                    }
                } else {
                    // Same availability rules as above with no playback marks to sync; continue
                    // skips entries that need no change, so only real rewrites set
                    // changedAnyItems.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedAnyItems = true;
                            }
                        }
                    }
                }
            }
            return changedAnyItems;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast holds for every finished pass.
            Boolean changed = (Boolean) result;
            // A cancelled pass or a list with no adapter redraws nothing; notifyDataSetChanged
            // redraws every row because the pass does not track which ones changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share line for one item: title with an optional bracket of artist, album and
     * year, plus the URI for remote items, or the bare URI when the title is empty. Example: title
     * Song, artist A, year 1999, remote at u gives "Song (A, 1999) u", then wrapped in
     * listening_to; album B alone gives "Song (B)".
     */
    private String buildShareText(AudioItem item) {
        String share = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their URI, separated by a space when a title precedes it;
                // local items share the title alone.
                share = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    share = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string. An empty share stays empty, so callers
        // can fall back to the app name.
        return share.length() == 0 ? share : getString(id.norlavan.gamelanjawalengkap.R.string.listening_to, share);
    }

    /**
     * Applies a track as ringtone (1), notification (2) or alarm (3) sound once storage write
     * permission is held. The type is kept as the pending request and is also the permission
     * request code, so onRequestPermissionsResult can map the answer back to the sound type.
     */
    private void requestSoundSetting(int type, int index) {
        this.permissionRequestCode = type;
        this.pendingSoundTrack = index;
        // Any result other than PERMISSION_GRANTED requires the storage
        // permission to be asked for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog comes first. Only its positive
            // button goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(id.norlavan.gamelanjawalengkap.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button and any other outcome drop the pending request,
                        // so a later permission result cannot act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio496887.this.permissionRequestCode = -1;
                                Audio496887.this.pendingSoundTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio496887.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio496887.this.permissionRequestCode);
                                return;
                            default:
                                Audio496887.this.permissionRequestCode = -1;
                                Audio496887.this.pendingSoundTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio496887.this.permissionRequestCode = -1;
                        Audio496887.this.pendingSoundTrack = -1;
                    }
                });
                return;
            }
            // No rationale advised: ask straight away; the answer comes back in
            // onRequestPermissionsResult with the type as request code, and the pending track
            // stays set until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already held: apply now and clear the pending request. An unknown type only
        // clears it.
        switch (type) {
            case 1:
                setTrackSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingSoundTrack = -1;
    }

    /**
     * Asks Audio496887_PlaylistManager to load the saved playlist file; maxAgeMillisecs travels as
     * an extra, and callers pass one day (86400000) or 0. The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.action.LOAD", null, this, Audio496887_PlaylistManager.class);
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILENAME", "Audio496887_playlist.json");
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields after a stream lookup. Artist, album and year are emptied in both
     * branches, so refreshTrackInfoViews hides those sections; only title, stream statistics and
     * description remain.
     */
    private void setTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that exact object counts as no
        // data; null comes from a failed fetch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty stream name is added below the title after a blank line, giving "title",
            // two line separators, then the stream name.
            if (metadata.getStreamName().length() > 0) {
                this.trackInfoTitle = trackItem.title + separator + separator + metadata.getStreamName();
            } else {
                this.trackInfoTitle = trackItem.title;
            }
            // Five lines joined by the system line separator: online or offline (any non-zero
            // streamStatus counts as online), current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            shoutcast = getString(metadata.streamStatus != 0 ? id.norlavan.gamelanjawalengkap.R.string.metadata_status_online
                    : id.norlavan.gamelanjawalengkap.R.string.metadata_status_offline)
                    + separator + getString(id.norlavan.gamelanjawalengkap.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(id.norlavan.gamelanjawalengkap.R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator + getString(id.norlavan.gamelanjawalengkap.R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator + getString(id.norlavan.gamelanjawalengkap.R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = trackItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    /**
     * Ends a stream lookup: the task references are cleared at once, and the switch from the
     * progress dialog to the info dialog is posted to uiHandler so it runs on the main thread
     * whichever thread called.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops dialog 3 entirely, so the next lookup gets a freshly
                    // built progress dialog.
                    Audio496887.this.removeDialog(3);
                    Audio496887.this.setTrackInfo(trackItem, metadata);
                    Audio496887.this.trackInfoScrollY = 0;
                    Audio496887.this.trackInfoShowing = true;
                    Audio496887.this.showDialog(2);
                    Audio496887.this.isNewFailure(trackItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: shuffle on keeps the current drawable and uses controlColor;
     * sequential or any other mode sets the shuffle icon with accentColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(id.norlavan.gamelanjawalengkap.R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(id.norlavan.gamelanjawalengkap.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's copy, reshuffling where
     * needed, then updates the icon, stores the mode name under PLAYLIST_MODE and shows the
     * message if there is one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service copy is reshuffled only when there is no local playlist, or when
            // isSameAs reports it differs from the local one shuffled above.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameAs(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode call already reads
                // the new name.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint per repeat mode: OFF shows the repeat icon in accentColor, ONE_TRACK the
     * repeat-one icon in controlColor, ALL_TRACKS the repeat icon in controlColor, which is the
     * filter set last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(id.norlavan.gamelanjawalengkap.R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(id.norlavan.gamelanjawalengkap.R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(id.norlavan.gamelanjawalengkap.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, id.norlavan.gamelanjawalengkap.R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(id.norlavan.gamelanjawalengkap.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and stores
     * the name under REPEAT_MODE; the stored value is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back goes to cancelListener instead, so callers must clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this playlist. Exactly one of
     * play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: the service is playing another screen's playlist, so isPlaying is true but the
        // match fails and the play button shows.
        boolean showPause;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * No cache service, a null or empty file name, or a file that does not exist all count as not
     * cached.
     */
    private boolean isCachedOnDisk(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a URL other than the last one whose stream metadata fetch failed, so
     * onPrepareDialog does not fetch again for a stream that just failed; a null URL is never new.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(this.lastFailedHtml);
    }

    /**
     * Reached only on API 23 and later, where canWriteSettings can be false. After a confirm
     * dialog it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        this.permissionRequestCode = type;
        this.pendingSoundTrack = track;
        showConfirmDialog(getString(id.norlavan.gamelanjawalengkap.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio496887.this.permissionRequestCode = -1;
                        Audio496887.this.pendingSoundTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:id.norlavan.gamelanjawalengkap"));
                        Audio496887.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio496887.this.permissionRequestCode = -1;
                        Audio496887.this.pendingSoundTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio496887.this.permissionRequestCode = -1;
                Audio496887.this.pendingSoundTrack = -1;
            }
        });
    }

    /**
     * Carries the playback position from the service's list into a newly loaded one before handing
     * it over. If the service's list is not equal to the loaded one but matches it, the current
     * index is copied or found again by item and then by URI; if it matches neither way, nothing
     * changes. Playback state is copied whenever the service has a list.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds its current item, so the item
                    // is searched in the loaded list, first as an item and then by URI; -1 from
                    // both searches leaves the loaded index untouched because isValidIndex fails.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.get(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no list, which then receives the loaded one
            // without a copied state.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing; the first message creates the shared Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets controlColor and accentColor and tints the player. -1 asks for the control colour from
     * the toolbar theme; any other value is used as given. accentColor, used on the shuffle and
     * repeat indicators, blends the theme style with controlColor, or equals controlColor when the
     * theme has no style.
     */
    private void applyThemeColors(int customColor) {
        int themeStyle;
        if (customColor == -1) {
            themeStyle = ThemeUtils.resolveToolbarTheme(this, id.norlavan.gamelanjawalengkap.R.attr.toolbar_theme);
            // A theme style of 0 leaves controlColor at its previous value.
            if (themeStyle != 0) {
                customColor = ThemeUtils.readColor(ThemeUtils.resolveStyle(this, themeStyle));
                this.controlColor = customColor;
            }
        } else {
            this.controlColor = customColor;
        }
        this.accentColor = this.controlColor;
        themeStyle = ThemeUtils.resolveToolbarTheme(this, id.norlavan.gamelanjawalengkap.R.attr.toolbar_theme);
        if (themeStyle != 0) {
            this.accentColor = ThemeUtils.blendColor(ThemeUtils.resolveStyle(this, themeStyle), this.controlColor);
        }
        ImageView playButtonImage = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(id.norlavan.gamelanjawalengkap.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(id.norlavan.gamelanjawalengkap.R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.controlColor);
        }
        ImageView prevButton = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(id.norlavan.gamelanjawalengkap.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(id.norlavan.gamelanjawalengkap.R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; the first
     * failure shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the sound type.
     */
    private void setTrackSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.get(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(id.norlavan.gamelanjawalengkap.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.norlavan.gamelanjawalengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.norlavan.gamelanjawalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("id.norlavan.gamelanjawalengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(id.norlavan.gamelanjawalengkap.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Same lazy lookup as setCurrentTime; without the view the text is dropped.
     */
    private void setTotalTime(String value) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(id.norlavan.gamelanjawalengkap.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    /**
     * Selects and starts a track. The local index moves first; then, only when the adapter has an
     * item there and the service is known, the playlist goes to the service with a play intent
     * carrying TRACK_INDEX. An unbound service is bound with the same intent and
     * onServiceConnected redraws the player; a bound one is redrawn here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at the index and audioService is set.
        if ((audioAdapter != null ? (AudioItem) audioAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi's title check true, so the new
            // track's now-playing text replaces the old title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String value) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(id.norlavan.gamelanjawalengkap.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId = id.norlavan.gamelanjawalengkap.R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = id.norlavan.gamelanjawalengkap.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = id.norlavan.gamelanjawalengkap.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated before the view lookup, so the title is kept for saving even when the
     * view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(id.norlavan.gamelanjawalengkap.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * A playlist shell with the saved modes is handed to the manager through setLoadedPlaylist
     * before the service starts. The manager builds the expanded list from it and the four track
     * resource arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496887_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same key as the resource-built playlist in onCreate.
        builder.key = "Audio496887/playlist_932161_677140_496887";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist's owner here and in onCreate, so both build paths give
        // the same owner.
        builder.owner = getClass().getName();
        Audio496887_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILES_RES_ID", id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_files);
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.TITLES_RES_ID", id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_titles);
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_descriptions);
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_types);
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILENAME", "Audio496887_playlist.json");
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
        // ERROR_EXPANDING, hides it.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: creates the adapter on first use or swaps its list, scrolls back
     * to the row saved under listIndex, and then carries out a pending auto-play request when a
     * playlist and the service are both present.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, id.norlavan.gamelanjawalengkap.R.layout.audio_list_row_audio496887));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity, unlike getAppPreferences, which holds the
        // mode settings.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean isSameAsAudioService;
            // Example: with autoPlayTrack 2 and the service playing another list, playback is left
            // alone; stopped, or paused on another list, starts track 2. The request is cleared
            // either way.
            if (this.autoPlayTrack >= 0) {
                isSameAsAudioService = this.playlist.matches(this.audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or is paused on a
                // different playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAsAudioService)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                isSameAsAudioService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAsAudioService)) {
                    playTrack(0);
                }
            }
            // Cleared after any attempt, played or not, so a later reload does not start playback.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, read by getShuffleMode and getRepeatMode and written by
     * the two setters.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("id.norlavan.gamelanjawalengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF when none is stored; the playlist and service
     * fall-backs apply only when there are no preferences. A stored string that is no constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.PlaylistMode mode = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex (0 when no row is fully visible) and,
     * with a playlist, its playback state name and current index; refreshList reads listIndex
     * back.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether or not it is playing;
     * callers check the service state separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings is granted at install, so no check is needed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a phone radio cannot take a ringtone. A missing
     * TelephonyManager counts as having one.
     */
    private boolean hasTelephony() {
        // "phone" is the Context.TELEPHONY_SERVICE name.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view now if the menu item exists; otherwise records the request
     * in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startWhenAvailable;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenAvailable = false;
        } else {
            startWhenAvailable = true;
        }
        this.refreshSpinning = startWhenAvailable;
    }

    /**
     * Zeroes the bar and label, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(id.norlavan.gamelanjawalengkap.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the spinner and also drops any request deferred until the menu exists.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Redraws the player from the service. When the service holds this playlist the bar is enabled
     * and, once prepared, filled with duration, position and times; the progress loop starts if
     * playing and a seek listener is installed. Otherwise the controls go idle: bar disabled,
     * times 0:00, title no_track, blinking stopped and the list redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(id.norlavan.gamelanjawalengkap.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped, no title was set, or
                    // it shows no_track, so a title set by a NOW_PLAYING broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(id.norlavan.gamelanjawalengkap.R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser is false for the setProgress calls this class makes, so only
                        // drags seek. A drag while another list plays moves the label but not the
                        // service.
                        if (fromUser && Audio496887.this.audioService != null) {
                            if (Audio496887.this.isPlayingCurrentPlaylist()) {
                                Audio496887.this.audioService.seekTo(progress);
                            }
                            Audio496887.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Playing here still means playing this playlist, since updatePlayPauseButtons
                // checks the match again.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(id.norlavan.gamelanjawalengkap.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the playlist through the manager's static slot and starts a SAVE into the same file
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.action.SAVE", null, this, Audio496887_PlaylistManager.class);
        intent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILENAME", "Audio496887_playlist.json");
        Audio496887_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Started when the service is paused on this playlist, from bind, from a load and from the
     * Paused broadcast.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses its action as group id and the row position as
     * item id, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Track info needs a non-null item; ringtone also needs telephony.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(id.norlavan.gamelanjawalengkap.R.string.Audio496887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens treated as this one's parents.
        return getResources().getStringArray(id.norlavan.gamelanjawalengkap.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. With the setting now allowed, the
     * pending request continues through requestSoundSetting, which still checks storage
     * permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingSoundTrack != -1) {
                    requestSoundSetting(this.permissionRequestCode, this.pendingSoundTrack);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingSoundTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands the playlist to a known service and plays its
     * current index, or 0 with no playlist; pause and stop send their actions. Prev and next go
     * through the service when it holds this playlist, else only move the local index and redraw.
     * Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == id.norlavan.gamelanjawalengkap.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index can be -1 when nothing is selected; it is passed on as it
                    // is.
                    playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == id.norlavan.gamelanjawalengkap.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == id.norlavan.gamelanjawalengkap.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == id.norlavan.gamelanjawalengkap.R.id.prev) {
                // With another list playing, prev and next only move this screen's selection
                // without touching playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == id.norlavan.gamelanjawalengkap.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == id.norlavan.gamelanjawalengkap.R.id.indicator_shuffle) {
                // The stored mode decides the toggle, so it follows what was saved rather than the
                // playlist field.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(id.norlavan.gamelanjawalengkap.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(id.norlavan.gamelanjawalengkap.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == id.norlavan.gamelanjawalengkap.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(id.norlavan.gamelanjawalengkap.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(id.norlavan.gamelanjawalengkap.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(id.norlavan.gamelanjawalengkap.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu encodes the track position in the item id and the action in the group
        // id (see onRowContextMenu). An id of -1 carries no track, so it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        // Group 6 (track info) is handled at the end; every other group, including the cache and
        // playback groups 11 to 19, goes through this switch.
        if (menuGroup != 6) {
            Intent intent = null;
            AudioItem audioItem;
            outer:
            switch (menuGroup) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings permission is sorted out first; requestSoundSetting then
                        // handles storage permission.
                        if (canWriteSettings()) {
                            requestSoundSetting(1, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(2, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(3, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            audioItem = this.playlist.get(trackIndex);
                            if (audioItem != null) {
                                String share = buildShareText(audioItem);
                                // An empty share text falls back to listening_to with the app
                                // name.
                                String text = share.length() == 0
                                        ? getString(id.norlavan.gamelanjawalengkap.R.string.listening_to, AppInfo.getAppName(this, this.appTitleRes))
                                        : share;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (menuGroup) {
                        // Download then play: builds a PendingIntent to AudioService's PLAY action
                        // with track index, player type, playlist id, manager prefix, title, and a
                        // nested PendingIntent that reloads the saved playlist file. The cache
                        // service, or a DOWNLOAD intent with AUTOPLAY true, receives it.
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.get(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                    // The play intent and the playlist-load intent get separate
                                    // request codes from RequestCodes. PendingIntents that differ
                                    // only in extras would otherwise match and replace each other.
                                    int requestId = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("id.norlavan.gamelanjawalengkap.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio496887_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio496887_PlaylistManager.createLoadIntent(this, "Audio496887_playlist.json");
                                    playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                    if (pendingIntent != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                                            // break ends the inner switch, which then returns
                                            // true.
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break outer;
                        // Download only, for downloadable non-live items; without a bound cache
                        // service the same request goes by intent with AUTOPLAY false.
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.get(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break outer;
                        // Cancel needs the bound cache service; without it the choice falls
                        // through to the final return true with nothing done.
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                audioItem = this.playlist.get(trackIndex);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break outer;
                        // Both 14 and 15 start the row's track.
                        case 14:
                        case 15:
                            playTrack(trackIndex);
                            break;
                        // Pause and stop act only when the service plays this playlist and the
                        // track is its current one.
                        case 16:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setResumePending(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break outer;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setResumePending(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break outer;
                        // Rewind seeks the service to 0 when this track is the service's current
                        // track in this playlist. Otherwise it only resets the saved progress in
                        // the cache.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changedPlayerState = false;
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setResumePending(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                    }
                                    changedPlayerState = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                    changedPlayerState = true;
                                }
                                if (changedPlayerState) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break outer;
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.get(trackIndex);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteAudio(audioItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break outer;
                        default:
                            // Unknown groups go to the superclass.
                            return super.onContextItemSelected(item);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (this.playlist != null) {
            AudioItem audioItem = this.playlist.get(trackIndex);
            if (audioItem != null) {
                audioItem.streamInfo.isLive();
                this.pendingTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(id.norlavan.gamelanjawalengkap.R.string.Audio496887_activity_title);
        // The player controls come from a ViewStub filled with the music_controls layout.
        ViewStub musicStub = (ViewStub) findViewById(id.norlavan.gamelanjawalengkap.R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(id.norlavan.gamelanjawalengkap.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout. onToolbarSwatchReady
            // finds it as R.id.music_controls.
            musicStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(id.norlavan.gamelanjawalengkap.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Rows form a vertical list; setHasFixedSize tells RecyclerView that content changes do
        // not change its own size.
        this.recyclerView = (RecyclerView) findViewById(id.norlavan.gamelanjawalengkap.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appTitleRes == -1) {
            this.appTitleRes = AppInfo.getLabelId(this);
        }
        boolean trackInfoPending;
        // Restores the track-info, title and refresh state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                // A pending lookup counts as track info in progress even if the dialog was not yet
                // showing; this makes the reload age in the call below 0.
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack asks for a given track; fromNotification marks a launch from the
            // playback notification.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a rotation brings saved state, and a tap on the notification sets
        // fromNotification, so neither auto-plays; a fresh launch plays track 0 once ready.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // With no manager load running, the playlist source is decided now; otherwise a load is
        // already under way and only the flags and spinner are restored.
        if (!Audio496887_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_types, id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // A saved playlist is reused for up to one day unless track info is being shown.
                loadPlaylist(!this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built straight from the four resource arrays with the
                // stored modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio496887/playlist_932161_677140_496887";
                Playlist.Builder resourceBuilder = builder.fromResources(this, id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_files,
                        id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_titles,
                        id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_descriptions,
                        id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.mode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Saved state already restored these flags, so they are recomputed only on a fresh
                // start.
                this.playlistExpandable = Playlist.isExpandable(this, id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_types, id.norlavan.gamelanjawalengkap.R.array.Audio496887_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Audio496887_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust playback volume in this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(id.norlavan.gamelanjawalengkap.R.id.contentAdLayout));
        // "window" is the Context.WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 is the track-info alert, whose inflated view is kept in trackInfoView; dialog 3
        // is the indeterminate progress shown during a lookup.
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(id.norlavan.gamelanjawalengkap.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(id.norlavan.gamelanjawalengkap.R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio496887.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio496887.this.trackInfoShowing = false;
                    }
                }).create();
            // Cancelling the progress dialog aborts the running lookup and removes the dialog so
            // the next lookup gets a fresh one; with no task the cancel only closes it.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(id.norlavan.gamelanjawalengkap.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        if (Audio496887.this.trackInfoTask != null) {
                            Audio496887.this.trackInfoTask.cancel(true);
                            Audio496887.this.trackInfoTask = null;
                            Audio496887.this.pendingTrackInfoItem = null;
                            Audio496887.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(id.norlavan.gamelanjawalengkap.R.menu.audio_list_options_menu, menu);
        // Share becomes an always-shown action with its own icon or is removed from the menu.
        if (this.shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(id.norlavan.gamelanjawalengkap.R.id.share);
            if (shareMenuItem != null) {
                // Share is shown as an action with its own icon.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(id.norlavan.gamelanjawalengkap.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(id.norlavan.gamelanjawalengkap.R.id.share);
        }
        // Refresh stays only when refreshAvailable, and a deferred spinner request is applied now
        // that the item exists.
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(id.norlavan.gamelanjawalengkap.R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(id.norlavan.gamelanjawalengkap.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(id.norlavan.gamelanjawalengkap.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference, so callbacks arriving afterwards
     * see no service.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items not handled here, including the shuffle items after their mode change, are passed
        // to the superclass.
        switch (item.getItemId()) {
            case id.norlavan.gamelanjawalengkap.R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, id.norlavan.gamelanjawalengkap.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.refresh:
                // The list position is saved first, since the expanded playlist replaces the
                // adapter's list.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.share: {
                String share = "";
                // Share text prefers the service's now-playing text with the URI of a remote
                // current item; with no prepared service it uses the playlist's current item, and
                // with neither the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(id.norlavan.gamelanjawalengkap.R.string.no_track))) {
                        share = getString(id.norlavan.gamelanjawalengkap.R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    share = buildShareText(this.playlist.getCurrentItem());
                }
                String text = share.length() == 0 ? getString(id.norlavan.gamelanjawalengkap.R.string.listening_to, AppInfo.getAppName(this, this.appTitleRes)) : share;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case id.norlavan.gamelanjawalengkap.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case id.norlavan.gamelanjawalengkap.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position each time the screen leaves the foreground.
        savePlaylistPosition();
        this.retainingConfig = false;
    }

    /**
     * Clears the pending lookup once its result is in.
     */
    void clearPendingTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll offset, so the next track's info opens at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields, when the dialog is showing.
     */
    void refreshTrackInfoViews() {
        // Each section (artist, album, year, stream statistics, description) shows heading, rule
        // and text only when its field is non-empty; an empty title shows track_has_no_title
        // instead.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            TextView titleView = (TextView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleView.setText(getString(id.norlavan.gamelanjawalengkap.R.string.track_has_no_title));
                } else {
                    titleView.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.artist_line);
            TextView artistView = (TextView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.album_line);
            TextView albumView = (TextView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.year_line);
            TextView yearView = (TextView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.shoutcast_line);
            TextView shoutcastView = (TextView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.description_line);
            TextView descriptionView = (TextView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(this.trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll happens after the dialog has been laid out; the saved
                    // offset is applied only when a description is shown.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio496887.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is refilled from the fields. Dialog 3 starts a lookup for pendingTrackInfoItem:
        // live streams use MetadataTask, packaged assets AssetTrackInfoTask, anything else
        // LocalTrackInfoTask; with no item, dialog 3 is removed.
        switch (dialogId) {
            case 2:
                refreshTrackInfoViews();
                return;
            case 3:
                final AudioItem trackItem = this.pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.streamInfo.isLive()) {
                        // A stream whose last fetch failed is not fetched again; its info shows
                        // title and description only.
                        if (isNewFailure(trackItem.uri)) {
                            this.pendingTrackInfoItem = trackItem;
                            MetadataTask metadataTask = new MetadataTask(new MetadataTask.Listener() {
                                @Override
                                public void onComplete(TrackMetadata metadata) {
                                    if (metadata == null) {
                                        // A null result records this URI as the last failure,
                                        // which isNewFailure checks on the next attempt.
                                        Audio496887.this.lastFailedHtml = trackItem.uri;
                                    }
                                    Audio496887.this.showTrackInfo(trackItem, metadata);
                                }
                            });
                            this.trackInfoTask = metadataTask;
                            // The stream URI is the task's only argument; onComplete above
                            // receives the result.
                            metadataTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = trackItem;
                    // The tag callback runs from the task's onPostExecute on the UI thread. It
                    // clears the task references at once and posts the dialog switch to uiHandler.
                    MetadataAsyncTaskHandler handler = new MetadataAsyncTaskHandler() {
                        @Override
                        public void onTagsLoaded(final String artist, final String album, final String year) {
                            // References are cleared at once, before the posted switch runs, so a
                            // cancel of dialog 3 in between finds no task to cancel.
                            Audio496887.this.trackInfoTask = null;
                            Audio496887.this.pendingTrackInfoItem = null;
                            if (Audio496887.this.uiHandler != null) {
                                Audio496887.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio496887.this.removeDialog(3);
                                        Audio496887.this.trackInfoTitle = trackItem.title;
                                        Audio496887.this.trackInfoArtist = artist;
                                        Audio496887.this.trackInfoAlbum = album;
                                        Audio496887.this.trackInfoYear = year;
                                        Audio496887.this.trackInfoShoutcast = "";
                                        Audio496887.this.trackInfoDescription = trackItem.description;
                                        Audio496887.this.trackInfoScrollY = 0;
                                        Audio496887.this.trackInfoShowing = true;
                                        Audio496887.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        // Asset tracks are read through an AssetFileDescriptor opened from the
                        // packaged assets.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(handler);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            // A restored dialog is prepared before the playlist has loaded; the path
                            // then has no folder, and the dialog shows the title and description only.
                            String sourceFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder music and file a.mp3 open music/a.mp3; an empty or
                            // null folder opens a.mp3 as it is.
                            String packaged = sourceFolder != null && !"".equals(sourceFolder) ? sourceFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(packaged)});
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets the dialog, without tags.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio496887.this.removeDialog(3);
                                        Audio496887.this.setTrackInfo(trackItem, TrackMetadata.empty());
                                        Audio496887.this.trackInfoScrollY = 0;
                                        Audio496887.this.trackInfoShowing = true;
                                        Audio496887.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read from its URI by LocalTrackInfoTask.
                    LocalTrackInfoTask fileTask = new LocalTrackInfoTask(handler);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // Nothing to look up: dialog 3 is removed by a posted call instead of during its
                // own preparation.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio496887.this.removeDialog(3);
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(id.norlavan.gamelanjawalengkap.R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? id.norlavan.gamelanjawalengkap.R.id.shuffle_mode_off
                        : id.norlavan.gamelanjawalengkap.R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(id.norlavan.gamelanjawalengkap.R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatModeEnum = getRepeatMode();
                // OFF keeps repeat_mode_off.
                int menuIdToUse = id.norlavan.gamelanjawalengkap.R.id.repeat_mode_off;
                switch (repeatModeEnum) {
                    case ONE_TRACK:
                        menuIdToUse = id.norlavan.gamelanjawalengkap.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuIdToUse = id.norlavan.gamelanjawalengkap.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(menuIdToUse);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestSoundSetting; a grant applies the
        // pending track, a denial does nothing. The pending request is cleared afterwards for
        // every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(this.pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(this.pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(this.pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingSoundTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-driven lists the manager's last status decides: EXPANDED expands again,
        // SAVED reloads a copy up to a day old, and any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistLoadResult status = Audio496887_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadResult.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistLoadResult.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is being retained across a configuration change; onPause
        // clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress is saved; with no item nothing is written and onCreate reads
        // null.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is read and saved only while the info dialog is showing. Otherwise
        // TrackInfoScrollY is not saved and onCreate reads 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(id.norlavan.gamelanjawalengkap.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // These flags let onCreate restore the refresh action and spinner without asking the
        // manager again.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds to AudioService once, registers the three local receivers, and redraws the player.
        // When audioService is still null the redraw shows idle controls, and onServiceConnected
        // redraws them after the bind.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Bind once per start; if playTrack already bound, serviceBindRequested is set and this is
        // skipped.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("id.norlavan.gamelanjawalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
            // The START action with player type 0 binds, creating the service if needed.
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("id.norlavan.gamelanjawalengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("id.norlavan.gamelanjawalengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("id.norlavan.gamelanjawalengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves a manager-driven list, cancels the cache pass, unbinds, unregisters the receivers,
        // drops cached views and hides the spinner. Resetting both bind flags lets the next
        // onStart bind again.
        super.onStop();
        // isSaving keeps a second save from starting while one runs.
        if (this.playlistExpandable && !Audio496887_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are dropped so the next use finds them again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int controlColor) {
        // -1 means no background colour; the control colour is applied in every case.
        if (bkgndColor != -1) {
            this.toolbarColor = bkgndColor;
            // music_controls is the id the inflated stub root keeps, as set up in onCreate.
            LinearLayout controlLayout = (LinearLayout) findViewById(id.norlavan.gamelanjawalengkap.R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(id.norlavan.gamelanjawalengkap.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.norlavan.gamelanjawalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.norlavan.gamelanjawalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager broadcasts. LOADED and EXPANDED adopt the manager's playlist with the stored
     * modes, merge it with the service, redraw and hand it to the service when syncService stays
     * true; LOADED also saves it and redraws the player. NOT_LOADED falls back to expanding, and
     * an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncService = true;
            // syncService is decided against the old local playlist, before it is replaced: false
            // with no service or when the service holds a different list. Example: with no bound
            // service it is false, so the setPlaylist call below is skipped.
            if (loaded) {
                if (Audio496887.this.audioService == null
                        || Audio496887.this.audioService.getPlaylist() != null && !Audio496887.this.audioService.getPlaylist().matches(Audio496887.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio496887.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio496887.this.getShuffleMode();
                Playlist loadedPlaylist = Audio496887_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The modes just read from preferences override whatever the loaded file
                    // carried.
                    Audio496887.this.playlist = loadedPlaylist;
                    Audio496887.this.playlist.repeatMode = repeatMode;
                    Audio496887.this.playlist.playlistMode = shuffleMode;
                    // mergeLoadedPlaylist hands the list to the service with the carried-over
                    // index before the syncService hand-over below.
                    Audio496887.this.mergeLoadedPlaylist(Audio496887.this.playlist);
                    Audio496887.this.refreshList();
                    Audio496887.this.updateModeIcons();
                    // Saving right after a load writes the list with the applied modes.
                    Audio496887.this.savePlaylist();
                    if (syncService) {
                        Audio496887.this.audioService.setPlaylist(Audio496887.this.playlist);
                        Audio496887.this.audioService.startIndex = 0;
                    }
                    Audio496887.this.updatePlayerUi();
                    // A paused service on this list restarts the blinking time label.
                    if (Audio496887.this.audioService != null && Audio496887.this.isPlayingCurrentPlaylist()
                            && Audio496887.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio496887.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy: build the list afresh by expanding.
            if ("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio496887.this.expandPlaylist();
                return;
            }
            if ("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio496887.this.audioService == null
                        || Audio496887.this.audioService.getPlaylist() != null && !Audio496887.this.audioService.getPlaylist().matches(Audio496887.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio496887.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio496887.this.getShuffleMode();
                Playlist loadedPlaylist = Audio496887_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio496887.this.playlist = loadedPlaylist;
                    Audio496887.this.playlist.repeatMode = repeatMode;
                    Audio496887.this.playlist.playlistMode = playlistMode;
                    Audio496887.this.mergeLoadedPlaylist(Audio496887.this.playlist);
                    Audio496887.this.refreshList();
                    Audio496887.this.updateModeIcons();
                    if (syncService) {
                        Audio496887.this.audioService.setPlaylist(Audio496887.this.playlist);
                        Audio496887.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                Audio496887.this.hideRefreshProgress();
                return;
            }
            if (!"id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status that is no PlaylistLoadResult name makes valueOf throw
                    // IllegalArgumentException.
                    switch (PlaylistLoadResult.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio496887.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the player, only while the service holds this playlist; every
     * broadcast, errors included, is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio496887.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("id.norlavan.gamelanjawalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.STATE");
                intent.getIntExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio496887.this.audioService != null) {
                            Audio496887.this.setTrackTitle(Audio496887.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and zeroes the time.
                        Audio496887.this.updatePlayPauseButtons(true);
                        Audio496887.this.stopBlinking();
                        if (Audio496887.this.seekBar != null) {
                            Audio496887.this.seekBar.setProgress(0);
                        }
                        Audio496887.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio496887.this.resetSeekBar();
                        Audio496887.this.updatePlayPauseButtons(false);
                        Audio496887.this.stopBlinking();
                        // Stopped blanks a real title but keeps no_track.
                        if (Audio496887.this.statusText != null && !Audio496887.this.statusText.equals(Audio496887.this.getString(id.norlavan.gamelanjawalengkap.R.string.no_track))) {
                            Audio496887.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio496887.this.updatePlayerUi();
                        Audio496887.this.updatePlayPauseButtons(true);
                        Audio496887.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        Audio496887.this.updatePlayPauseButtons(false);
                        Audio496887.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so their playback marks follow.
                RecyclerView.Adapter adapter = Audio496887.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("id.norlavan.gamelanjawalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio496887.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("id.norlavan.gamelanjawalengkap.extra.SEEK_POSITION", 0);
                    Audio496887.this.seekBar.setProgress(seekPosition);
                    Audio496887.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("id.norlavan.gamelanjawalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped and a
                // real title is shown is blanked instead.
                if (message != null && message.length() != 0) {
                    if (Audio496887.this.audioService != null && Audio496887.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio496887.this.statusText != null
                            && !Audio496887.this.statusText.equals(Audio496887.this.getString(id.norlavan.gamelanjawalengkap.R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = Audio496887.this.getString(id.norlavan.gamelanjawalengkap.R.string.no_track);
                }
                Audio496887.this.setTrackTitle(message);
                return;
            }
            // ERROR puts the service's message in the title; TRACK_CHANGED changes nothing here.
            if (!"id.norlavan.gamelanjawalengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "id.norlavan.gamelanjawalengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio496887.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Passes metadata results to showTrackInfo and records failed stream URLs: status codes -1 and
     * -3 store html as lastFailedHtml, and other codes are ignored.
     */
    static final class MetadataCallback implements MetadataTask.TrackCallback
    {
        final Audio496887 activity;
        final AudioItem item;

        MetadataCallback(Audio496887 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata)
        {
            // showTrackInfo posts its UI work to uiHandler, so this may be called from any thread.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onStatus(String html, int code)
        {
            switch (code)
            {
            default:
                return;

            case -1: 
            case -3: 
                activity.lastFailedHtml = html;
                break;
            }
        }
    }

    /**
     * Opens dialog 2 from a tag lookup: closes dialog 3, clears the pending lookup, copies the
     * tags with the item's title and description, and resets the scroll.
     */
    static final class TrackInfoLoadCallback
        implements LoadCallback
    {
        final Audio496887 activity;
        final AudioItem item;

        TrackInfoLoadCallback(Audio496887 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info)
        {
            // Touches the dialogs directly rather than through uiHandler.
            activity.removeDialog(3);
            activity.clearPendingTrackInfo();
            activity.trackInfoTitle = item.title;
            // A null info still opens the dialog, with artist, album and year blanked instead of
            // left over from an earlier track.
            if (info != null)
            {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The views are filled before showDialog; onPrepareDialog fills them again from the
            // same fields.
            activity.refreshTrackInfoViews();
            activity.trackInfoShowing = true;
            activity.resetTrackInfoScroll();
            activity.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with only the item's title and description, every other section empty and the
     * scroll reset.
     */
    static final class ShowTrackInfoTask
        implements Runnable
    {
        final Audio496887 activity;
        final AudioItem item;

        ShowTrackInfoTask(Audio496887 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.clearPendingTrackInfo();
            activity.resetTrackInfoScroll();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.refreshTrackInfoViews();
            activity.trackInfoShowing = true;
            activity.showDialog(2);
        }
    }

    /**
     * Reports a failed lookup in a long toast without opening dialog 2 or changing the trackInfo
     * fields.
     */
    static final class UnableToGetTrackInfoTask
        implements Runnable
    {
        final Audio496887 activity;

        UnableToGetTrackInfoTask(Audio496887 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Dialog 3 is removed before the message appears.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
