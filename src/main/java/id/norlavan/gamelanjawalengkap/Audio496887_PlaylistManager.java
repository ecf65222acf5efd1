/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by each intent's action. Each step records a PlaylistLoadResult both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. Results go out as LocalBroadcastManager
 * intents carrying the file name, playlist id or status name. The playlist last loaded or expanded
 * sits in a static field that expand and save read, so those actions fail until a load or
 * setLoadedPlaylist has filled it. Cancel intents are acted on in onStartCommand, which sets flags
 * that the running request checks.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496887_PlaylistManager extends IntentService {
	private static final String PREFIX = "id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.";
	private static final String EXTRA_PREFIX = "id.norlavan.gamelanjawalengkap.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. The l suffixes keep the product in long
	 * arithmetic. It is used when a load intent carries no max-age extra.
	 */
	public static final long MAX_AGE_DEFAULT_MILLISECS = 24l * 60l * 60l * 1000l;
	public static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.Loader playlistStore;
	private volatile PlaylistLoadResult status;
	private volatile boolean cancelled;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Static, so the playlist is still available to later service instances and to callers of
	 * getLoadedPlaylist after this instance stops.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio496887_PlaylistManager() {
		super("Audio496887_PlaylistManager");
		status = PlaylistLoadResult.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio496887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.Loader();
		if (playlistStore == null)
			return null;
		try {
			// The time is read before open, so time spent opening the file does not count toward
			// the playlist's age.
			long curTimeMillis = System.currentTimeMillis();
			playlistStore.open(this, fileName);
			// Returns null without setting a status, so the status stays LOADING from
			// onHandleIntent; the caller then checks the cancel flags.
			if (playlistStore.isCancelled() || playlistStore.isFailed())
				return null;
			long ageMillis;
			ageMillis = curTimeMillis - playlistStore.timestamp;
			// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
			// the limit and the result is STALE with null. A negative age, meaning a timestamp in
			// the future, is also treated as stale.
			if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistLoadResult.STALE);
				return null;
			}
			playlist = playlistStore.load(this);
			setStatus(PlaylistLoadResult.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistLoadResult.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadResult.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the value that
	 * setStatus last committed.
	 */
	static PlaylistLoadResult readStatus(ContextWrapper context) {
		PlaylistLoadResult status = PlaylistLoadResult.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY))
			status = PlaylistLoadResult.valueOf(settings.getString(STATUS_KEY, PlaylistLoadResult.UNKNOWN.name()));
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name is rejected before any write and reported as ERROR_SAVING.
		if (playlist == null || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistLoadResult.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistLoadResult.SAVING);
		playlistStore = new Playlist.Loader(playlist);
		if (playlistStore == null)
			return;
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistLoadResult.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadResult.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistLoadResult newStatus) {
		// The field is updated first because broadcastError and the not-loaded broadcast read
		// status.name() right after setStatus.
		status = newStatus;
		// commit() writes synchronously, so readStatus sees the new value at once.
		SharedPreferences prefs = getSharedPreferences("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// Reads the current status field, so every caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistLoadResult status = readStatus(context);
		if (status == PlaylistLoadResult.EXPANDING)
			result = true;
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistLoadResult status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		if (status == PlaylistLoadResult.LOADING || status == PlaylistLoadResult.EXPANDING)
			result = true;
		return result;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistLoadResult status = readStatus(context);
		if (status == PlaylistLoadResult.SAVING || status == PlaylistLoadResult.EXPANDING)
			result = true;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// In-progress loader work is marked cancelled unless the status is SAVING, so a save being
		// written is not cancelled here.
		if (status != PlaylistLoadResult.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = Playlist.Loader.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistLoadResult.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistLoadResult.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancel flag takes priority over the result, so even a loaded playlist is
				// reported as CANCELLED_LOADING.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistLoadResult.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					// The static field is set before the broadcast, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistLoadResult.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistLoadResult.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// Each id must name a string-array resource for getStringArray; a missing extra
				// gives 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
				if (cancelled) {
					setStatus(PlaylistLoadResult.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// The old playlist's current index, repeatMode, playlistMode and
							// position are copied to the expander, so the built playlist keeps
							// that playback state.
							playlistExpander.currentIndex = oldPlaylist.currentIndex;
							playlistExpander.repeat = oldPlaylist.repeatMode;
							playlistExpander.shuffle = oldPlaylist.playlistMode;
							playlistExpander.position = oldPlaylist.position;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistLoadResult.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistLoadResult.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				setStatus(PlaylistLoadResult.EXPANDED);
				// AudioService receives the old playlist before loadedPlaylist is replaced below.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs only after the expanded playlist is published and the EXPANDED
				// broadcast is sent, so a failed save does not undo the expansion.
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no loaded
				// playlist.
				setStatus(PlaylistLoadResult.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
			// request already running in onHandleIntent. The cancelled flag is not reset on this
			// instance, so any later load or expand handled by the same instance also reports
			// cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.Loader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
