/*
 * Drives one audio playlist screen: it lists the tracks in a RecyclerView and mirrors the playback
 * state of a bound AudioService in the seek bar, time labels, title and play/pause buttons. User
 * actions go to that service as intents. The playlist comes either straight from resource arrays
 * or from Audio496787_PlaylistManager, which loads, expands and saves it in the background and
 * reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * player service and registers the receivers, onServiceConnected reconciles this screen's list
 * with the service's, and onStop saves, unbinds and unregisters. Shuffle and repeat modes live in
 * shared preferences, which every reader consults first. Context-menu actions cover cache
 * downloads, a track-info dialog filled by background tasks, sharing, and setting a track as a
 * system sound after a two-step permission flow.
 */
package id.norlavan.gamelanjawalengkap;

import android.Manifest;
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

/**
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * row context-menu requests from the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Audio496787 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
	/**
	 * Off the main thread, reconciles each playlist entry's cache record with the files on disk
	 * and with what the player service is doing, then redraws the list once if any record changed.
	 * It reads and writes the activity's playlist, cacheService and audioService fields directly
	 * while it runs.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a null
		 * check.
		 */
		Audio496787 activity;

		@Override
		protected final Object doInBackground(Object... values) {
			// Set whenever a cache record is altered; the boxed result tells onPostExecute whether
			// the list needs a redraw.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made while the task runs takes
				// effect only on the next run.
				boolean saveEnabled = AutoCacheSettings.isEnabled();
				boolean queueEnabled = AutoCacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// row of this list counts as the current track and the playing-status block
					// further down is skipped.
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked per item so that cancel(true) from onStop ends the walk between
						// entries rather than after the whole list.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.sameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked available loses that mark when saving is
								// switched off or its file is gone from the cache folder.
								if (cacheItem.available) {
									if (!saveEnabled || !activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(url, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED entry not marked available becomes available
									// again if its file is still on disk and saving is on.
									// Otherwise its state falls back to NONE, so the row no longer
									// claims a download.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (saveEnabled && activity.hasCachedFile(cacheItem.fileName)) {
											activity.cacheService.setItemAvailable(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// The state comes from the cacheItem fetched at the top of this
								// iteration.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when queue processing is
								// enabled; the second check keeps live streams and
								// non-downloadable items out of the download.
								if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
									// Double check that it's actually downloadable.
									if (item.isDownloadable() && !item.streamInfo.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current track of this list is stale, so it becomes
									// STOPPED.
									if (!playingThis || !currentTrack) {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, untouched in any other state.
							// This runs whether or not the cache already held a record for the
							// url.
							if (playingThis && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the availability checks run, and playback
					// statuses are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.available) {
									if (!saveEnabled || !activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (saveEnabled && activity.hasCachedFile(cacheItem.fileName)) {
											activity.cacheService.setItemAvailable(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}

		/**
		 * Cache changes the loop has already made are not undone on cancel.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Every path of doInBackground returns a Boolean, so this cast matches.
			boolean shouldRedraw = ((Boolean) result).booleanValue();
			// A task cancelled after its loop finished still skips the redraw.
			if (!isCancelled() && shouldRedraw) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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
	 * Turns player-service broadcasts into UI updates. Every broadcast is ignored while the
	 * service plays a list other than this screen's, so another screen's playback never moves
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("id.norlavan.gamelanjawalengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.STATE");
				intent.getIntExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the STATE extra is missing or names no PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Paused shows the play button and starts blinking the current time. Playing,
				// Preparing and Stopped each stop the blinking again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					// refreshControls runs first so the seek bar range and the times match the new
					// track before the buttons switch.
					refreshControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Preparing:
					if (audioService != null) {
						// While preparing, the title is the service's now-playing text and the
						// position resets to 0:00.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop clears the cached seek bar, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null) {
						// The title is blanked unless it already shows the no_track text, which is
						// kept.
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so the per-row playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("id.norlavan.gamelanjawalengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is applied straight to the seek bar, whose range
					// refreshControls sets from getDuration; a missing extra gives 0.
					int position = intent.getIntExtra("id.norlavan.gamelanjawalengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("id.norlavan.gamelanjawalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A non-empty text is blanked while the
				// service is stopped and the title is not already no_track, so a stopped player
				// does not keep showing a track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("id.norlavan.gamelanjawalengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("id.norlavan.gamelanjawalengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("id.norlavan.gamelanjawalengkap.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies results from Audio496787_PlaylistManager. The list itself comes through the
	 * manager's static getCurrentPlaylist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: the service gets the
				// new list only when it holds no list or holds this screen's list.
				boolean shouldUpdate = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				// The saved modes override whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio496787_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					
					// mergePlaylist keeps the service's current track position in the new list
					// before handing the list over.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager with the current modes.
					savePlaylist();
					if (shouldUpdate) {
						audioService.setPlaylist(playlist);
						// Resets the service's start index, as every hand-over of a list in this
						// class does.
						audioService.startIndex = 0;
					}
					refreshControls();
					if (audioService != null) {
						// If this list is playing and paused, the current time starts blinking
						// again.
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the list is rebuilt from the resource arrays;
				// schedulePlaylistExpand also shows the refresh progress.
				schedulePlaylistExpand();
			} else if ("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldUpdate = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio496787_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Collapses the refresh progress even when the manager had no list to give back.
				hideRefreshProgress();
			} else if ("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name matches no PlaylistLoadResult constant.
					PlaylistLoadResult status = PlaylistLoadResult.valueOf(statusName);
					switch (status) {
					// Only an expansion failure ends the visible refresh; load and save failures
					// leave the UI as it is.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("id.norlavan.gamelanjawalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("id.norlavan.gamelanjawalengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Keys for the instance-state bundle that onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String STATE_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Managed-dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
	 * index from the item id.
	 */
	private static final int DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int DOWNLOAD_MENU = 12;
	private static final int CANCEL_DOWNLOAD_MENU = 13;
	private static final int PLAY_DOWNLOADED_MENU = 14;
	private static final int PLAYLIST_MENU = 15;
	private static final int PAUSE_MENU = 16;
	private static final int STOP_MENU = 17;
	private static final int STOP_AND_RESET_MENU = 18;
	private static final int DELETE_DOWNLOAD_MENU = 19;

	/**
	 * These group ids double as permission request codes: setSoundWithPermission passes them to
	 * requestPermissions, and onRequestPermissionsResult switches on them. They must stay distinct
	 * from each other and from REQUEST_WRITE_SETTINGS.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int TRACK_INFO = 6;
	private static final int SHARE = 4;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean startupFlag = true;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarSwatch;

	/**
	 * Local broadcasts reach only receivers in this process. All three receivers are registered
	 * through it in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	protected RecyclerView recyclerView;
	/**
	 * Null until cacheConnection connects. While it is null, the menu actions start
	 * AudioCacheService with intents instead.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask syncTask;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by playerConnection. Binding is asynchronous, so nearly every method checks it for null.
	 */
	private AudioService audioService;
	/**
	 * The list this screen shows. After onServiceConnected it can be the same object the service
	 * holds.
	 */
	private Playlist playlist;
	/**
	 * Volatile so reads from any thread see the latest value; it is saved and restored with the
	 * instance state.
	 */
	volatile String lastHtml;
	/**
	 * True while the track-info dialog is meant to be showing; refreshTrackInfoView fills views
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being looked up. It is saved as a parcelable so a recreated activity
	 * restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Texts shown by the track-info dialog, filled by setTrackInfo and carried across recreation
	 * in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Mirrors the title text view, so the title survives recreation and can be compared with the
	 * no_track string.
	 */
	private String statusText;
	/**
	 * Whether the track arrays need expanding by the playlist manager; it decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu.
	 */
	private boolean needRefresh;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	private boolean retaining;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	int appLabelId = -1;

	/**
	 * Sound request and track waiting on a permission answer, -1 when none. The two are set and
	 * cleared together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Tints used until applyColorTheme computes them from the toolbar theme or the swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection. bindPending stops onStart and playTrackAt from binding
	 * again while a bind is already in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;
	/**
	 * Receives the player service through ServiceBinder's serviceRef and reconciles this screen's
	 * list with the service's.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio496787.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio496787.this.serviceBound = true;
			// Controls refresh before the lists are reconciled, so they first show whatever the
			// service is already playing.
			Audio496787.this.refreshControls();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// If the service holds a non-empty list that matches this one, the screen
					// adopts the service's object, so both share one list and one current index.
					// If the service holds a different non-empty list, neither side changes.
					if ((serviceList != null) && (serviceList.size() != 0)) {
						if (playlist.matches(serviceList)) {
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setResumePending(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						// An empty or absent service list is replaced with this screen's list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setResumePending(false);
					}
					// An explicit AutoPlayTrack index wins over the plain auto-play flag. Both are
					// cleared once used, so a reconnect does not replay.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrackAt(0);
							autoPlayPending = false;
						}
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; onStop reads it to decide whether to unbind.
			Audio496787.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the player connection.
			Audio496787.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio496787.this.cacheBound = true;
			// Entries from audio_cache.dat are merged in first, and only then is this screen's own
			// cache file made current.
			Audio496787.this.cacheService.mergeCacheFile("audio_cache.dat");
			Audio496787.this.cacheService.setCurrentFile("Audio496787_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio496787.this.cacheBound = false;
			Audio496787.this.cacheSession = null;
		}
	};
	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time label. blinkVisible starts false, so the first tick hides
			// the label and the next shows it, alternating until stopBlinking leaves it visible.
			if (Audio496787.this.currentTimeView != null) {
				// Invisible keeps the text's space, so the layout does not shift while blinking.
				if (Audio496787.this.blinkVisible) {
					Audio496787.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio496787.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio496787.this.blinkVisible = !Audio496787.this.blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and the current time, then reposts itself every 1000 ms as long as the
	 * service reports playing; the first check that finds it not playing ends the chain.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio496787.this.audioService != null) {
				if (Audio496787.this.seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * File the playlist manager loads from and saves to.
	 */
	private static final String JSON_FILE_NAME = "Audio496787_playlist.json";
	private static final String SHARED_PREFS_NAME = "id.norlavan.gamelanjawalengkap.AudioActivity";
	private static final String PLAYLIST_UUID = "Audio496787/playlist_932161_677140_496787";
	/**
	 * Keys for the activity's own getPreferences file, separate from the SHARED_PREFS_NAME file
	 * that holds the two mode keys below.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String B_TOKEN = "Audio";
	/**
	 * Display rotation read in onCreate, -1 until then.
	 */
	private int rotation = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl cacheSession;

	/**
	 * Builds the share text for a track: the title followed by whichever of album, artist and year
	 * exist, in parentheses. For a title "Song" with artist "Band" and year "1999" but no album,
	 * this gives "Song (Band, 1999)". Remote items add a space and their uri. With no title only
	 * the uri is used. The result is wrapped in the listening_to string; with neither it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// With an album the order is album, artist, year: title "Song" with album "Live"
				// and year "1999" gives "Song (Live, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasArtist) {
							description += artist;
							if (hasYear) {
								description += ", " + year;
							}
						} else {
							if (hasYear) {
								description += year;
							}
						}
					}
					description += ")";
				} else {
					description = title;
				}

				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		}

		return (description.length() == 0) ? description : getString(R.string.listening_to, description);
	}

	/**
	 * Records the request and track so they survive the asynchronous permission answer. With
	 * storage permission already granted, the sound is set at once and the pending values are
	 * cleared. The request code passed to the system is soundRequest itself.
	 */
	private void setSoundWithPermission(int soundRequest, int trackIndex) {
		pendingPermissionRequest = soundRequest;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the confirm dialog explains first. The
			// permission is requested only on OK, using the code stored in
			// pendingPermissionRequest.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio496787.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The negative button, or any other, drops the pending
									// request.
									pendingTrackIndex = -1;
									pendingPermissionRequest = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingTrackIndex = -1;
								pendingPermissionRequest = -1;
							}
						});
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundRequest);
			}
		} else {
			// Request codes other than the three sound ones do nothing here but still clear the
			// pending values.
			switch (soundRequest) {
			case SET_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the JSON playlist file and passes the age limit.
	 * The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.action.LOAD", null,
				this, Audio496787_PlaylistManager.class);
		loadIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILENAME", JSON_FILE_NAME);
		loadIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info fields from an item and optional stream metadata; item must not be
	 * null. Artist, album and year are cleared on every path.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
		if (trackMetadata != null) {
			// Compares by reference with TrackMetadata.empty(), so only that exact instance counts
			// as no metadata.
			if (trackMetadata != TrackMetadata.empty()) {
				String lineSeparator = System.getProperty("line.separator");

				boolean hasStreamName = (trackMetadata.getStreamName().length() > 0);
				// With a stream name, the title gets the name after two line separators: item
				// "Radio" with stream "Jazz" becomes "Radio", a blank line, then "Jazz".
				trackInfoTitle = (hasStreamName ? (item.title + lineSeparator + lineSeparator
						+ trackMetadata.getStreamName()) : item.title);

				// Five lines: online or offline status, current and unique listeners, peak
				// listeners, maximum listeners and bitrate.
				trackInfoShoutcast = getString(trackMetadata.streamStatus != 0 ? R.string.metadata_status_online
						: R.string.metadata_status_offline) + lineSeparator
						+ getString(R.string.metadata_current_listeners,
								trackMetadata.currentListeners,
								trackMetadata.uniqueListeners) + lineSeparator
						+ getString(R.string.metadata_peak_listeners,
								trackMetadata.peakListeners) + lineSeparator
						+ getString(R.string.metadata_max_listeners,
								trackMetadata.maxListeners) + lineSeparator
						+ getString(R.string.metadata_bitrate,
								trackMetadata.bitrate);
			} else {
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
			}

			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
		} else {
			// Null metadata, as after a failed asset lookup, leaves only the title and
			// description.
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
	}

	/**
	 * Finishes a lookup. It clears the pending state at once, then posts the dialog switch to the
	 * main-thread handler, so it can be called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		pendingItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup gets
					// a fresh one from onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, trackMetadata);
					// A new result opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the drawable and
	 * tints it inactive. Any other mode resets the drawable, tints it inactive and returns early.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = activeColor;
			switch (shuffleMode) {
			case SHUFFLE:
				break;
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The screen's list and the service's list each get the new mode. With SHUFFLE, the screen's
	 * list is shuffled, and the service's list too unless it is the same object.
	 */
	private void setShuffleMode(Playlist.PlaylistMode newShuffleMode, String text) {
		if (playlist != null) {
			playlist.playlistMode = newShuffleMode;
			if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playlistMode = newShuffleMode;
			if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// avoid shuffling the same list twice
				if (playlist != null ? !serviceList.isSameAs(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);
		// getShuffleMode reads the mode from preferences first, so this write is what later reads
		// see; commit writes synchronously.
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end up tinted activeColor by the last setColorFilter, OFF with
	 * inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = activeColor;
			switch (repeatMode) {
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			case OFF:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, to this screen's list and to the indicator, then stores it
	 * under PREF_REPEAT_MODE for getRepeatMode. A null or empty text skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button shows only when pause is wanted and the service plays this screen's list.
	 * Otherwise play shows. The other is GONE, so only one of the two buttons takes the slot.
	 */
	private void updatePlayPauseButtons(boolean wantPause) {
		boolean showPause = (wantPause && isPlayingThisPlaylist());

		// Buttons are looked up lazily and cached, because this can run before onCreate has wired
		// them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name. Otherwise true only if the
	 * service's path for the name exists on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastHtml; a null uri never counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null) && !uri.equals(lastHtml);
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package. The return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which goes on to
	 * the storage-permission step. Declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int soundRequest,
			final int trackIndex) {
		pendingPermissionRequest = soundRequest;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent requestIntent;
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							requestIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							requestIntent.setData(Uri.parse("package:"
									+ "id.norlavan.gamelanjawalengkap"));
							startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingTrackIndex = -1;
							pendingPermissionRequest = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingTrackIndex = -1;
						pendingPermissionRequest = -1;
					}
				});
	}

	// Hands the new list to the service, keeping the service's current track in it.
	private void mergePlaylist(Playlist targetList) {
		// Without a bound service or a target list nothing happens.
		if ((audioService != null) && (targetList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.empty();
				// When the service's list neither equals this screen's list nor matches the
				// target, the service is playing something else, and its list stays untouched.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(targetList)) {
						return;
					}
					// The service's own index is trusted only when it points at the item the
					// service reports as current. Otherwise that item is searched for in the
					// target, first as an item and then by its uri.
					int serviceTrack = serviceList.getCurrentIndex();
					if ((serviceTrack == -1)
							|| !AudioItem.isSame(serviceList.get(serviceTrack),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							serviceTrack = targetList.indexOf(current);
							if (serviceTrack == -1) {
								serviceTrack = targetList.indexOf(current.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the target's index as it was.
					if (targetList.isValidIndex(serviceTrack)) {
						targetList.setCurrentIndex(serviceTrack);
					}
				}
				// The target takes the service's playback state, so the rows show the right marks.
				targetList.playbackState = audioService.getState();
			}
			// Reached when the service holds no list or the lists match; the target becomes the
			// service's list.
			audioService.setPlaylist(targetList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
	 * text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * An accentColor of -1 means the active tint comes from the toolbar theme; any other value is
	 * used as is. The inactive tint blends the toolbar style with the active tint, or equals the
	 * active tint when there is no toolbar theme.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.readColor(
						ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		} else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveStyle(this, toolbarTheme),
					activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start out inactive here; updateShuffleIndicator and
		// updateRepeatIndicator set their final tint for each mode.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in turn, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones, that the device has a phone. The first
	 * failing check shows a long toast. If all pass, SetRingtoneService is started with the item,
	 * the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.get(trackIndex);
				}
				if (item != null) {
					if (item.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// hasPhoneService is false only for PHONE_TYPE_NONE, and only ringtones
						// are refused on such devices; notification and alarm sounds still go
						// through.
						if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("id.norlavan.gamelanjawalengkap.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("id.norlavan.gamelanjawalengkap.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("id.norlavan.gamelanjawalengkap.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves this screen's list to the index, hands the list to the service and starts the service
	 * with a play intent for that index. When the adapter or the service is missing, only the
	 * index moves. recyclerView must already exist.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter's item at that index only serves as a check that the index points at a
		// track.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// When the screen is not yet bound, the play intent doubles as the bind intent;
			// refreshControls then runs in onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * B_TOKEN "Audio" in lower case gives "audio_event".
	 */
	private static String getEventName() {
		return B_TOKEN.toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	/**
	 * statusText is updated even when the view is not found, so the saved state and the no_track
	 * comparisons match the requested text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist built with PLAYLIST_UUID and the current modes, but no track resources,
	 * as the manager's current list. It then asks the manager to expand the resource arrays into
	 * that list and save the result. The answer is a PLAYLIST_EXPANDED or an ERROR broadcast, and
	 * either one ends the progress shown here.
	 */
	private void schedulePlaylistExpand() {
		Intent expandIntent = new Intent("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio496787_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = PLAYLIST_UUID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.mode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio496787_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496787_track_files);
		expandIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496787_track_titles);
		expandIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496787_track_descriptions);
		expandIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496787_track_types);
		expandIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILENAME", JSON_FILE_NAME);
		expandIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and swaps the list into it on later calls, restores
	 * the saved scroll position, then handles any auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio496787));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top when no position was saved.
			int currentIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean shouldUpdate = (playlist.matches(audioService.getPlaylist()));

				// Auto-play starts only when the service is stopped or paused on another list, so
				// it never interrupts this list. With autoPlayTrack 3 and the service paused on
				// another list, track 3 plays; paused on this list, nothing plays, but both
				// requests are still cleared.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !shouldUpdate)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean shouldUpdate = (playlist.matches(audioService.getPlaylist()));
				if (audioService.isStopped() ||
						(audioService.isPaused() && !shouldUpdate)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads PREF_REPEAT_MODE with OFF as the default; valueOf throws for a stored name that
	 * matches no constant. The playlist, service and OFF fallbacks apply only if the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String savedRepeat = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedRepeat);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			return Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String savedShuffleMode = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.PlaylistMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistMode.valueOf(savedShuffleMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}

			if (audioService != null) {
				return audioService.getPlaylistMode();
			}

			return Playlist.PlaylistMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row so refreshPlaylistView can scroll back; -1, when no row is
	 * fully visible, becomes 0. With a playlist it also stores the playback state and current
	 * index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, currentIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for most controls: true only when both exist and this screen's list matches the
	 * service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below Build.VERSION_CODES.M there is no runtime write-settings grant, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists, the request
	 * waits in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Brings every control in line with the service. The seek bar is looked up on each call
	 * because onStop clears it. With this list playing, the seek bar is enabled and, once the
	 * track is prepared, takes the duration and position, and the progress loop starts while
	 * playing. Otherwise every control resets to 0:00 and no_track.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no view is cached, no text was set, or it
					// shows no_track, so an error or now-playing text from a broadcast stays.
					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String currentTime = "";
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormat.format(progress);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration)
							: "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is the one playing; the
						// time label follows the drag in both cases.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// The rows are redrawn so they drop any playing marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list goes to the manager through setCurrentPlaylist before the SAVE intent starts,
	 * because the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.action.SAVE", null,
				this, Audio496787_PlaylistManager.class);
		saveIntent.putExtra("id.norlavan.gamelanjawalengkap.PlaylistManager.extra.FILENAME", JSON_FILE_NAME);

		Audio496787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing while the time view has not been found. Otherwise it stops the timer and leaves
	 * the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onRowClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. An invalid index adds nothing. A null item still gets the
	 * sound and share entries, but no track-info entry.
	 */
	@Override
	public final void onRowContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.get(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_INFO, trackIndex, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(SET_RINGTONE, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(SET_NOTIFICATION_SOUND, trackIndex, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(SET_ALARM_SOUND, trackIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496787_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker.
		return parentChecker.canReach(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The grant is read from canWriteSettings, not from resultCode. If writing is allowed and a
	 * request is pending, the flow continues with the storage-permission step; if writing is not
	 * allowed, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's list to the service and plays its current index, or 0 without a
	 * list. Pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("id.norlavan.gamelanjawalengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// With this list playing, previous and next go to the service; otherwise only this
				// screen's cursor moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
				// preferences.
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.RepeatMode newRepeatMode;
				String newRepeatText;
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case ONE_TRACK:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					newRepeatText = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newRepeatMode = Playlist.RepeatMode.OFF;
					newRepeatText = getString(R.string.repeat_is_off);
					break;
				case OFF:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					newRepeatText = getString(R.string.repeating_current_song);
					break;
				default:
					return;
				}
				setRepeatMode(newRepeatMode, newRepeatText);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indexes; an id of -1 leaves the selection to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			// Every listed group returns true, even when its checks skip the action.
			switch (groupId) {
			case TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(trackIndex);
					if (audioItem != null) {
						boolean isLive = audioItem.streamInfo.isLive();
						// The lookup starts in onPrepareDialog, which reads pendingItem when the
						// progress dialog shows.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_MENU: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
						// Two separate RequestCodes.next() values keep the play and load
						// PendingIntents from being treated as the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentList = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("id.norlavan.gamelanjawalengkap.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYLIST_ID",
									currentList.id);
						}
						playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio496787_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent for the manager's load intent of
						// this playlist file.
						Intent loadIntent = Audio496787_PlaylistManager.createLoadIntent(this,
								JSON_FILE_NAME);
						playIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound, the download goes straight to it.
							// Otherwise an intent starts AudioCacheService with the same uri and
							// auto-play intent.
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							String eventName = getEventName();
							String activityName = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case DOWNLOAD_MENU: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_MENU: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case PLAY_DOWNLOADED_MENU:
			case PLAYLIST_MENU: {
				playTrackAt(trackIndex);
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			}
			case PAUSE_MENU: {
				// Pause and stop act only on the row that is the current track of the list the
				// service plays.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case STOP_MENU: {
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case STOP_AND_RESET_MENU: {
				// Resets the row's saved progress to 0, and when the row is the playing track the
				// service also seeks back to 0. Without a cache service only the playing track is
				// reset.
				if ((audioService != null) && (playlist != null)) {
					boolean shouldUpdate = false;
					boolean isPlayingTrack = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (isPlayingTrack) {
						audioService.startIndex = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						shouldUpdate = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						shouldUpdate = true;
					}

					if (shouldUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case DELETE_DOWNLOAD_MENU: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("id.norlavan.gamelanjawalengkap.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("id.norlavan.gamelanjawalengkap.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case SET_RINGTONE: {
				if (ringtoneEnabled) {
					// Write-settings access is handled first; once granted, setSoundWithPermission
					// handles the storage permission. The group id is passed on as the request
					// code.
					if (canWriteSettings()) {
						setSoundWithPermission(groupId, trackIndex);
					} else {
						requestWriteSettingsPermission(groupId, trackIndex);
					}
				}
				break;
			}
			case SET_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(groupId, trackIndex);
					} else {
						requestWriteSettingsPermission(groupId, trackIndex);
					}
				}
				break;
			}
			case SET_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(groupId, trackIndex);
					} else {
						requestWriteSettingsPermission(groupId, trackIndex);
					}
				}
				break;
			}
			case SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// An empty description falls back to a listening_to text with the app
							// name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, appLabelId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here, before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio496787_activity_title);

		// Inflates the music controls into the stub, and hides the stub if inflation returns no
		// view.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its layout instead of taking the stub's.
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain this view; later code dereferences recyclerView without checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		boolean restoringTrackInfo = false;

		// Restores the dialog and status fields. A saved pendingItem counts as restoring the
		// dialog, so the lookup resumes.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO_DIALOG);
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted only on a fresh launch, not on recreation and not when opened from
		// the notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// With the manager idle, an expandable list is loaded from its saved file, and a fixed
		// list is built from resources at once. With the manager busy, its broadcast will deliver
		// the list, so only the flags and the progress are set.
		if (!Audio496787_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio496787_track_types, R.array.Audio496787_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// one day, or a cached playlist of any age while restoring the track info dialog
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = PLAYLIST_UUID;
				builder.fromResources(this, R.array.Audio496787_track_files,
						R.array.Audio496787_track_titles,
						R.array.Audio496787_track_descriptions,
						R.array.Audio496787_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.mode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio496787_track_types, R.array.Audio496787_track_files);

				needRefresh = playlistExpandable;
			}

			if (Audio496787_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies an accent.
		applyColorTheme(-1);
	}

	/**
	 * Managed dialogs: the Activity creates each id once and reuses it on later showDialog calls
	 * until removeDialog, while onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The view is kept so that refreshTrackInfoView and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag marks the dialog as no longer showing, for
							// refreshTrackInfoView and the saved state.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running lookup and removes the
					// dialog, so a later request builds a new one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progress;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item shows as an action with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefresh is set. A progress request made earlier
		// is replayed now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the running lookup and drops the pending item and the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		// While the service has a prepared track, the share text is its now-playing text, plus the
		// uri for remote items. Otherwise it describes this list's current item. For example,
		// now-playing "Song" on a local item gives listening_to of "Song".
		case R.id.share: {
			String shareText = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null) {
					if (shareItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += shareItem.uri;
					}
				}
			} else if (playlist != null) {
				int playingIndex = playlist.getCurrentIndex();
				if (playingIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
			}

			// Falls back to listening_to with the app name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before the list is rebuilt.
			savePlaylistPosition();
			schedulePlaylistExpand();

			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			// handled false passes the item on to super even after the shuffle mode has changed.
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat items are handled only when a playlist exists; without one they pass on to
			// super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		}
		default:
			handled = false;
			break;
		}
		// Unhandled items go to the base class.
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position each time the screen leaves the foreground.
		savePlaylistPosition();
		retaining = false;
	}

	/**
	 * Fills the track-info dialog's views from the trackInfo fields while the dialog is showing.
	 * Each section is shown only when its text is non-empty.
	 */
	private void refreshTrackInfoView() {
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows track_has_no_title.
					titleTextView.setText((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after this pass has set the text and
							// visibility.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Static entry points let helpers that hold the activity reach its private state.
	 */
	static void refreshTrackInfoView(Audio496787 activity) {
		activity.refreshTrackInfoView();
	}

	/**
	 * Resets the stored scroll offset, so the track-info dialog opens at the top for the next track.
	 */
	static void resetTrackInfoScroll(Audio496787 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending lookup once its result is in.
	 */
	static void clearPendingTrackInfo(Audio496787 activity) {
		activity.pendingItem = null;
		activity.infoTask = null;
	}

	/**
	 * Runs on every showDialog. For the progress dialog it starts the lookup that suits
	 * pendingItem. A live stream's metadata is fetched only when its uri differs from lastHtml;
	 * otherwise the dialog opens at once with empty metadata. Assets are read through a file
	 * descriptor, and other items by uri. Without a pending item, the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Fills the info dialog from the fields each time it shows.
			refreshTrackInfoView();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			if (pendingItem != null) {
				boolean isLive = pendingItem.streamInfo.isLive();
				if (isLive) {
					if (isNewHtml(pendingItem.uri)) {
						final AudioItem audioItem = pendingItem;
						pendingItem = audioItem;
						MetadataTask task = new MetadataTask(new TrackInfoTask.Listener() {
							@Override
							public void onComplete(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						});
						infoTask = task;
						task.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else {
					final AudioItem audioItem = pendingItem;
					pendingItem = audioItem;
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadCallback(this, audioItem));
						infoTask = task;
						try {
							String path = audioItem.uri;
							// A restored dialog is prepared before the playlist has loaded; the
							// path then has no folder, and the dialog opens without metadata.
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder when one is set.
							if (folder != null) {
								if (!"".equals(folder)) {
									path = folder + "/" + path;
								}
							}
							// openFd throws for a missing asset, and also for a compressed asset,
							// which cannot be opened as a file descriptor.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// On failure the info dialog still opens, showing only the title and
							// description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(new TrackInfoLoadCallback(this, audioItem));
						infoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With nothing to look up, as when a restored dialog had no saved item, the
				// progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int shuffleMenuId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int repeatMenuId;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatMenuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatMenuId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					repeatMenuId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatMenuItem = subMenu.findItem(repeatMenuId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the SET_* group id that setSoundWithPermission passed; a denied or
		// empty result does nothing. The pending values are cleared afterwards for every code.
		switch (requestCode) {
		case SET_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists refresh on restart. An EXPANDED status starts a new expansion, a
		// SAVED status a reload with a one-day age limit, and other statuses change nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistLoadResult result = Audio496787_PlaylistManager.getStatus(this);
			if (result == PlaylistLoadResult.EXPANDED) {
				schedulePlaylistExpand();
				return;
			} else if (result == PlaylistLoadResult.SAVED) {
				// one day
				requestPlaylistLoad(86400000L);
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
		// Marks the instance as retained across a configuration change; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A saved pendingItem makes the recreated activity restart the lookup.
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);
		// The scroll offset is read and saved only while the dialog is showing. Otherwise none is
		// saved, and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read again from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds with BIND_AUTO_CREATE; bindPending stops a second bind before the
		// connection arrives.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("id.norlavan.gamelanjawalengkap.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("id.norlavan.gamelanjawalengkap.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when none is held. onStop unregisters and nulls them,
		// so each start registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("id.norlavan.gamelanjawalengkap.broadcast.STATE_CHANGED");
			audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.POSITION_CHANGED");
			audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.TRACK_CHANGED");
			audioFilter.addAction("id.norlavan.gamelanjawalengkap.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("id.norlavan.gamelanjawalengkap.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("id.norlavan.gamelanjawalengkap.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The controls show what is known of the service so far; onServiceConnected refreshes them
		// again.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio496787_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stops a running cache sync so it does not update the list while the screen is hidden.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding also clears bindPending, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A swatch of -1 leaves the controls' background as it is. The accent is passed on, where
		// -1 again means the toolbar theme.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyColorTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the screen layout to the base activity.
		setContentView(R.layout.audio_main);
	}

}
