/*
 * Drives AudioService under Robolectric through the instance its binder exposes, while recording
 * every local broadcast it sends. Setup installs the media info the player shadow answers with and
 * registers the receiver before the service is created. Each command goes in as a start intent and
 * is followed by idling the main looper, so queued callbacks and broadcasts have arrived before
 * the asserts. Time only moves when a test idles the looper for a given span. Teardown destroys
 * the service, because its static hooks would otherwise still see it in later tests.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "id.norlavan.gamelanjawalengkap.";
	/**
	 * The media info provider returns null for this source alone, so the player shadow has no
	 * media for it; the test expects that to end in an error broadcast.
	 */
	private static final String BAD_URL = "http://127.0.0.1:9/missing.mp3";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds every broadcast in arrival order; last() searches it from the newest end.
	 */
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	/** A service left running would answer the managers' hooks in later tests. */
	@After
	public void destroy() {
		controller.destroy();
	}

	@Before
	public void bind() {
		// The host's part: every source but BAD_URL is a 2 s track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(BAD_URL)) ? null
				: new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The service's broadcast names; any other action is not recorded.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the service is built, so broadcasts sent during create and the first
		// command are also caught.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
		start.putExtra(P + "extra.PLAYER_TYPE", 0);
		// Only create() runs here; the start intent is stored with the controller and passed
		// straight to onBind on the next line.
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The test works on the instance held by the binder's reference, not on the controller's
		// object.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
	}

	/**
	 * The key matches the id the hook test compares, and the owner is the activity the
	 * notification opens.
	 */
	private Playlist screenList() {
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audio496787_track_files,
				R.array.Audio496787_track_titles, R.array.Audio496787_track_descriptions, R.array.Audio496787_track_types);
		builder.key = "Audio496787/playlist_932161_677140_496787";
		builder.owner = P + "Audio496787";
		return builder.build();
	}

	private void send(String action, Integer index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (index != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		// Flags 0 and start id 1; idle(0) then runs what the command queued without moving the
		// clock.
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	private static void idle(int millis) {
		// Advances the paused main looper's clock, which moves the shadow player's position,
		// completion and scheduled errors.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns null when no broadcast of that name arrived, so lastState() would throw in that
	 * case.
	 */
	private Intent last(String name) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(P + "broadcast." + name)) {
				return received.get(i);
			}
		}
		return null;
	}

	private String lastState() {
		return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
	}

	@Test
	public void boundServicePlaysPausesSkipsAndStops() {
		Playlist playlist = screenList();
		service.setPlaylist(playlist);
		// Index 1 of the three-track list is "Kenong".
		send(service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		assertEquals("Kenong", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertTrue(last("TRACK_CHANGED") != null && service.isPrepared() && service.isPlaying());
		assertEquals(2000, service.getDuration());
		assertSame(playlist.get(1), service.getCurrentItem());
		// Half of the two-second track passes, so the position broadcast reports 1000.
		idle(1000);
		assertEquals(1000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio496787", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), null);
		assertEquals("Paused", lastState());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
		// Seeking while paused: the next play resumes from 500, not from the start.
		service.seekTo(500);
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(500, service.getCurrentPosition());

		// From index 1, next gives 2 ("Saron"); two previous steps then return to 0 ("Gong").
		send(service.getNextAction(), null);
		assertEquals("Saron", service.getNowPlayingText());
		send(service.getPreviousAction(), null);
		send(service.getPreviousAction(), null);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Gong", service.getNowPlayingText());

		send(service.getStopAction(), null);
		assertTrue(service.isStopped() && !service.isPrepared());
		// A stopped service reports -1 as its position.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void completionFollowsRepeatMode() {
		Playlist playlist = screenList();
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 2 is the last track; idling 2100 ms passes its 2000 ms end, and ALL_TRACKS wraps
		// play to index 0.
		send(service.getPlayAction(), 2);
		idle(2100);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Gong", service.getNowPlayingText());
	}

	@Test
	public void badSourceBroadcastsErrorAndStops() {
		String live = "http://127.0.0.1:9/live";
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// The stream fails 300 ms in, so the idle(400) below is past the error.
		failing.scheduleErrorAtOffset(300, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), failing);
		Playlist remote = new Playlist.Expander("Audio496787/remote", null).addTracks(new String[] { BAD_URL, live },
				new String[] { "Missing", "Radio" }, new String[] { "", "" }, new String[] { "remote", "live" }).build();
		service.setPlaylist(remote);

		send(service.getPlayAction(), 0);
		assertEquals("Stopped", lastState());
		assertEquals("Unable to play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

		// Cleared, so that the later state and error checks see only what the second track caused.
		received.clear();
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying() && service.isStreaming());
		idle(400);
		assertEquals("Stopped", lastState());
		assertEquals("Unable to play Radio", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void managerHooksKeepThePlayingTrackInTheNewList() {
		service.setPlaylist(screenList());
		send(service.getPlayAction(), 2);
		idle(1000);

		Playlist loaded = screenList();
		// Same id as the playing list, so the hook copies index 2 and the 1000 ms position into
		// it.
		AudioService.onPlaylistLoaded(loaded);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(1000, loaded.position);

		Playlist other = screenList();
		// A different id leaves the loaded list at its default index 0.
		other.id = "Audio496887/playlist_932161_677140_496887";
		AudioService.onPlaylistLoaded(other);
		assertEquals(0, other.getCurrentIndex());

		Playlist expanded = screenList();
		Playlist.Builder shell = new Playlist.Builder(context);
		shell.key = "Audio496787/playlist_932161_677140_496787";
		// The shell shares only the key; the list set afterwards still gets index 2 and play goes
		// on.
		AudioService.onPlaylistExpanded(shell.build());
		service.setPlaylist(expanded);
		assertEquals(2, expanded.getCurrentIndex());
		assertTrue(service.isPlaying());

		// After destroy, the hook no longer changes a newly loaded list.
		controller.destroy();
		Playlist afterDestroy = screenList();
		AudioService.onPlaylistLoaded(afterDestroy);
		assertEquals(0, afterDestroy.getCurrentIndex());
	}
}
