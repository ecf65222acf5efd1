/*
 * Owns the single MediaPlayer and the playback state. Screens call its public methods through the
 * binder, and it is also started with intents whose actions come from the get*Action methods. A
 * play request moves the playlist's cursor and either resumes the loaded track or builds a new
 * player, which prepares asynchronously and starts in onPrepared. Every state change is copied
 * into the playlist and broadcast locally, and a ticker stores and broadcasts the position while
 * playing. Playlist managers reach the running instance through static hooks, so a reloaded or
 * expanded playlist keeps the track being played.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service both screens bind (START action) and start with the actions its getters
 * name. It plays the current track of the playlist it was given with one MediaPlayer: asset
 * tracks through the asset file descriptor in the playlist's folder, remote files and live
 * streams by url. When a track ends the playlist's repeat and shuffle modes pick the next one.
 * State, position, now-playing text, track changes and errors go out as local broadcasts, and a
 * foreground notification stays while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The names are sent in the STATE extra, and the screens read them back with valueOf.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "id.norlavan.gamelanjawalengkap.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/**
	 * The running instance, for the playlist managers' static hooks.
	 */
	private static volatile AudioService runningService;

	/**
	 * The track a PLAY intent without TRACK_INDEX starts at.
	 */
	public int startIndex;
	/**
	 * Volatile because the static hooks read it from playlist managers' worker threads; it is
	 * replaced only through setPlaylist.
	 */
	private volatile Playlist playlist;
	/**
	 * Changed by setState and read by keepPlace, which may run on a worker thread, hence volatile.
	 */
	private volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * The track in the player (or last in it), which may differ from the playlist's cursor.
	 */
	private volatile AudioItem currentItem;
	/**
	 * Id of a playlist a manager has just replaced by its expansion: the replacement, when it is
	 * handed over, gets the track being played as its current one.
	 */
	private volatile String replacedId;
	/**
	 * The repeat mode kept while no playlist is set; getRepeatMode prefers the playlist's own
	 * value.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. Position, duration and seeks use the player
	 * only while it is true. Otherwise they return -1 or only store the position.
	 */
	private boolean prepared;
	/**
	 * Set through setResumePending. onPrepared uses it once, seeking to the stored position, and
	 * clears it whether or not it sought.
	 */
	private boolean resumePending;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound to the main looper, so the ticker always runs on the main thread whoever posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Sends the position once a second while playing and keeps it in the playlist.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// The ticker stops reposting once the state leaves Playing; started() posts it again.
			if ((player != null) && (state == PlaybackState.Playing)) {
				int position = player.getCurrentPosition();
				if (playlist != null) {
					// The stored position is what keepPlace hands to a reloaded playlist and what
					// onPrepared seeks to on a resume.
					playlist.position = position;
				}
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, position);
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Called by a playlist manager on its worker thread with a playlist it has just loaded. When
	 * the running service plays a playlist with the same id, the loaded one takes the track
	 * being played and its position.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		// The instance is read once into a local, so a service destroyed meanwhile cannot turn the
		// reference null between the check and the call.
		AudioService service = runningService;
		if ((service != null) && (playlist != null) && playlist.matches(service.playlist)) {
			service.keepPlace(playlist);
		}
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist it has just replaced by
	 * its expansion. When the running service plays a playlist with that id, the expanded list it
	 * is handed next keeps the track being played and its position.
	 */
	public static void onPlaylistExpanded(Playlist oldPlaylist) {
		AudioService service = runningService;
		if ((service != null) && (oldPlaylist != null) && oldPlaylist.matches(service.playlist)) {
			// Only the id is remembered here. The expanded list gets the place later, in
			// setPlaylist, when it is handed over.
			service.replacedId = oldPlaylist.id;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android 8 (API 26). On older versions the builder's
		// channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		// The static reference is cleared only if it still points here, so a newer instance
		// created meanwhile stays reachable.
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is handled like an unknown action: nothing happens.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without a TRACK_INDEX extra, the track at startIndex is played; play ignores an
			// invalid index.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				// The track the cursor lands on is played, or resumed if it is the paused track
				// already in the player.
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// Playback moves only when the playlist agrees to advance in MANUAL mode; otherwise
			// the current track keeps playing.
			if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Makes the track at index current and plays it. The track already in the player is resumed
	 * when paused and otherwise left playing.
	 */
	private void play(int index) {
		// Returns without a word when there is no playlist or the index is out of range, so a
		// stale index from an old intent does nothing.
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.get(index);
		playlist.setCurrentIndex(index);
		// PLAY for the track already in the player resumes it from its pause point when Paused,
		// and leaves it alone when Playing or Preparing. A different track, or no player after
		// stop or an error, goes through startTrack.
		if ((player != null) && item.sameAs(currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				started();
			}
			return;
		}
		startTrack(item);
	}

	/**
	 * Opens item in a new player and prepares it; onPrepared starts it.
	 */
	private void startTrack(AudioItem item) {
		// The old player is released first so only one player exists at a time, and the ticker
		// stops with it.
		releasePlayer();
		// Set before the track is opened so that a failure message from fail() names this track.
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Folder "music" and uri "intro.mp3" open the asset "music/intro.mp3"; with no
				// folder, the uri alone is the asset path.
				String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The player no longer needs the descriptor once setDataSource returns. The
					// finally block closes it even when setDataSource throws.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// The state, track and text broadcasts go out before prepareAsync, so screens show the
			// new track while it loads.
			setState(PlaybackState.Preparing);
			broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
			Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
			broadcastManager.sendBroadcast(intent);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
			// Any failure to open the track, including a missing asset, ends in the same stopped
			// state and error broadcast as a player error.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Only a positive stored position is sought, since 0 starts from the beginning anyway.
		if (resumePending && (playlist != null) && (playlist.position > 0)) {
			player.seekTo(playlist.position);
		}
		resumePending = false;
		player.start();
		started();
	}

	private void started() {
		setState(PlaybackState.Playing);
		// startForeground is called on every start, resumes included, because pause gave up the
		// foreground but kept the notification.
		startForeground(R.id.audio_playback_notification, buildNotification());
		// Removing the ticker first keeps a single ticker chain running even when started() runs
		// twice without a pause in between.
		handler.removeCallbacks(positionTicker);
		handler.post(positionTicker);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the AUTOMATIC advance declines, playback stops. When it agrees, the new track
		// always opens fresh through startTrack.
		if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			startTrack(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Stops, then tells the screens which track could not be played.
	 */
	private void fail() {
		// The message names the track in currentItem, which releasePlayer leaves in place.
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void pause() {
		// In any other state, such as Preparing, pausing does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			if (playlist != null) {
				playlist.position = player.getCurrentPosition();
			}
			handler.removeCallbacks(positionTicker);
			setState(PlaybackState.Paused);
			// The notification stays, but no longer keeps the service in the foreground.
			stopForeground(false);
		}
	}

	/**
	 * Stops playback and rewinds the current track; the service ends once nothing is bound.
	 */
	private void stop() {
		releasePlayer();
		if (playlist != null) {
			// Resetting the position means the next play of this playlist starts from the
			// beginning, even with resumePending set.
			playlist.position = 0;
		}
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Copied into the playlist, just as setPlaylist copies the current state into a newly
			// set one, so the two always agree.
			playlist.playbackState = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type sent is always 0.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Receivers' filters must list CATEGORY_DEFAULT, since an IntentFilter matches only when
		// it contains every category the intent carries.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * The notification shows the track; a tap opens the playlist's screen, which is told not to
	 * start playing by itself.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		if ((playlist != null) && (playlist.owner != null)) {
			Intent intent = new Intent();
			intent.setClassName(this, playlist.owner);
			// CLEAR_TOP together with SINGLE_TOP brings an existing instance of the screen forward
			// and hands it this intent through onNewIntent, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("fromNotification", true);
			// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
			// PendingIntent, and its extras are replaced by the latest intent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	/**
	 * Makes the track being played current in list, with its position, when list has it.
	 */
	private void keepPlace(Playlist list) {
		AudioItem item = currentItem;
		Playlist playing = playlist;
		// Nothing to carry over when stopped or before any track has been played.
		if ((item == null) || (playing == null) || (state == PlaybackState.Stopped)) {
			return;
		}
		int index = list.indexOf(item);
		if (index == -1) {
			index = list.indexOf(item.uri);
		}
		if (list.isValidIndex(index)) {
			list.setCurrentIndex(index);
			list.position = playing.position;
		}
	}

	/**
	 * The service keeps playing its track; a list handed over after its expansion first takes
	 * that track as its current one.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// Only the first list with the replaced id takes the place. replacedId is then cleared, so
		// a later list with that id starts from its own cursor.
		if ((newPlaylist != null) && (newPlaylist.id != null) && newPlaylist.id.equals(replacedId)) {
			keepPlace(newPlaylist);
			replacedId = null;
		}
		playlist = newPlaylist;
		if (newPlaylist != null) {
			// The new list takes the service's current state rather than whatever it held.
			newPlaylist.playbackState = state;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The next play of the current track starts at the playlist's stored position.
	 */
	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		// Without a playlist, the mode reported is SEQUENTIAL.
		return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * The title of the track in the player, its uri when it has none, "" without a track.
	 */
	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null) {
			return "";
		}
		return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * The player holds a prepared track, so position and duration are known.
	 */
	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * The player plays from the network (a remote file or a live stream).
	 */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		// A remote item counts only while a player exists; after stop or an error this is false.
		return (player != null) && (item != null) && item.isRemote();
	}

	/**
	 * Milliseconds into the track, -1 when unknown.
	 */
	public int getCurrentPosition() {
		// Before onPrepared, or after stop or an error, this is -1.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Length of the track in milliseconds, -1 when unknown.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			// Before preparation only the stored position changes, and with resumePending set,
			// onPrepared seeks there.
			player.seekTo(position);
		}
		if (playlist != null) {
			playlist.position = position;
		}
	}

	/**
	 * The action strings are private. Callers build start intents for onStartCommand with these
	 * getters.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
