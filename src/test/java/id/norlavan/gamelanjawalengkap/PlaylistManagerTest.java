/*
 * Runs the playlist managers of two screens by calling their intent handlers directly, with the
 * intents the screens send, then idling the main looper so the local broadcasts arrive. Manager
 * bundles one screen's service class, handler call, static get and set of its current playlist and
 * four resource arrays, so every test loops over both screens with the same asserts. Each outcome
 * is read from the newest broadcast as its action's last word plus a status extra. The saved JSON
 * file in the app's private files is rewritten on disk to fake its age, a bad track type and
 * truncated text.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Both screens' playlist managers, driven with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "id.norlavan.gamelanjawalengkap.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long DAY = 86400000L;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shared by both screens within one test; each start() adds a receiver that stays registered
	 * until the test ends.
	 */
	private final List<Intent> received = new ArrayList<>();

	/** One screen's manager and arrays. */
	private static class Manager {
		final String screen;
		final Class<? extends IntentService> type;
		/**
		 * The lambda casts to the concrete manager, so its handler runs at once on the test
		 * thread, not on a worker.
		 */
		final BiConsumer<IntentService, Intent> handle;
		/**
		 * Static accessors: the playlist they hold outlives one intent and is what the next intent
		 * reads or writes.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Order is files, titles, descriptions, types; built() and the expand extras index it the
		 * same way.
		 */
		final int[] arrays;

		Manager(String screen, Class<? extends IntentService> type, BiConsumer<IntentService, Intent> handle,
				Supplier<Playlist> current, Consumer<Playlist> setCurrent, int... arrays) {
			this.screen = screen;
			this.type = type;
			this.handle = handle;
			this.current = current;
			this.setCurrent = setCurrent;
			this.arrays = arrays;
		}

		String id() {
			// substring(5) drops the leading "Audio": "Audio496787" gives
			// "Audio496787/playlist_932161_677140_496787".
			return screen + "/playlist_932161_677140_" + screen.substring(5);
		}

		String file() {
			return screen + "_playlist.json";
		}
	}

	private static final Manager M787 = new Manager("Audio496787", Audio496787_PlaylistManager.class,
			(s, i) -> ((Audio496787_PlaylistManager) s).onHandleIntent(i), Audio496787_PlaylistManager::getCurrentPlaylist,
			Audio496787_PlaylistManager::setCurrentPlaylist, R.array.Audio496787_track_files, R.array.Audio496787_track_titles,
			R.array.Audio496787_track_descriptions, R.array.Audio496787_track_types);
	private static final Manager M887 = new Manager("Audio496887", Audio496887_PlaylistManager.class,
			(s, i) -> ((Audio496887_PlaylistManager) s).onHandleIntent(i), Audio496887_PlaylistManager::getLoadedPlaylist,
			Audio496887_PlaylistManager::setLoadedPlaylist, R.array.Audio496887_track_files, R.array.Audio496887_track_titles,
			R.array.Audio496887_track_descriptions, R.array.Audio496887_track_types);

	private IntentService start(Manager m) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(P + m.screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only create() runs, so nothing is queued to the service's own worker; tests feed intents
		// through handle.
		return Robolectric.buildService(m.type).create().get();
	}

	private Intent intent(Manager m, String action) {
		Intent intent = new Intent(P + m.screen + ".PlaylistManager.action." + action, null, context, m.type);
		// Every intent names this screen's file, so the two screens never share saved data.
		intent.putExtra(EXTRA + "FILENAME", m.file());
		return intent;
	}

	/** Runs one intent and gives the last broadcast's name and status, as "NAME STATUS". */
	private String run(Manager m, IntentService service, Intent intent) {
		// Results come out as "NAME STATUS", for example "PLAYLIST_SAVED null" when there is no
		// status extra. get() throws if the intent sent no broadcast at all.
		m.handle.accept(service, intent);
		// Local broadcasts are posted to the main looper, so they reach received only after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = received.get(received.size() - 1);
		String action = last.getAction();
		return action.substring(action.lastIndexOf('.') + 1) + " " + last.getStringExtra(EXTRA + "STATUS");
	}

	private String load(Manager m, IntentService service, long maxAge) {
		return run(m, service, intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	private Playlist built(Manager m) {
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]);
		builder.key = m.id();
		builder.owner = P + m.screen;
		return builder.build();
	}

	private void rewrite(Manager m, String text) throws Exception {
		try (FileOutputStream out = context.openFileOutput(m.file(), Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject saved(Manager m) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(m.file()).toPath()), StandardCharsets.UTF_8));
	}

	private void setSavedAt(Manager m, long millis) throws Exception {
		// Changes only the stored "timestamp"; the rest of the saved playlist stays as written.
		rewrite(m, saved(m).put("timestamp", millis).toString());
	}

	@Test
	public void saveThenLoadTellsFreshStaleMissingAndBad() throws Exception {
		for (Manager m : Arrays.asList(M787, M887)) {
			IntentService service = start(m);
			// Nothing has been saved yet for this screen's file, so the status is NOT_FOUND.
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(m, service, DAY));

			Playlist saved = built(m);
			saved.setCurrentIndex(1);
			m.setCurrent.accept(saved);
			assertEquals("PLAYLIST_SAVED null", run(m, service, intent(m, "SAVE")));
			// The loaded list is a new object equal to the saved one, keeping index 1 and the
			// owner.
			assertEquals("PLAYLIST_LOADED null", load(m, service, DAY));
			Playlist loaded = m.current.get();
			assertTrue(loaded != saved && loaded.isEqualTo(saved));
			assertEquals(1, loaded.getCurrentIndex());
			assertEquals(P + m.screen, loaded.owner);

			// Two days old against a one-day limit is STALE, while a limit of 0 accepts it.
			setSavedAt(m, System.currentTimeMillis() - 2 * DAY);
			assertEquals("PLAYLIST_NOT_LOADED STALE", load(m, service, DAY));
			assertEquals("PLAYLIST_LOADED null", load(m, service, 0L));
			// A timestamp one day ahead is also refused as STALE under the one-day limit.
			setSavedAt(m, System.currentTimeMillis() + DAY);
			assertEquals("PLAYLIST_NOT_LOADED STALE", load(m, service, DAY));

			// a track type that is no constant name, such as the arrays' word, is as unreadable
			JSONObject json = saved(m);
			json.getJSONArray("tracks").getJSONObject(0).put("type", "asset");
			rewrite(m, json.toString());
			// Even with no age limit, an unknown type name makes the whole file unreadable.
			assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(m, service, 0L));
			rewrite(m, "{\"tracks\": [");
			assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(m, service, DAY));
		}
	}

	@Test
	public void expandBuildsTheTracksKeepsTheCursorAndSaves() {
		for (Manager m : Arrays.asList(M787, M887)) {
			IntentService service = start(m);
			Playlist.Builder builder = new Playlist.Builder(context);
			builder.key = m.id();
			builder.mode = Playlist.PlaylistMode.SHUFFLE;
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			Playlist shell = builder.build();
			// Cursor and position are set on the bare shell; expanding must carry them over.
			shell.currentIndex = 2;
			shell.position = 1500;
			m.setCurrent.accept(shell);

			Intent expand = intent(m, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			String[] names = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
			for (int i = 0; i < 4; i++) {
				expand.putExtra(EXTRA + names[i], m.arrays[i]);
			}
			// SAVE_AFTER_EXPANDING makes the save broadcast the last one; the broadcast before it
			// carries the playlist id.
			assertEquals("PLAYLIST_SAVED null", run(m, service, expand));
			assertEquals(m.id(), received.get(received.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));

			Playlist expanded = m.current.get();
			List<String> uris = new ArrayList<>();
			for (int i = 0; i < expanded.size(); i++) {
				uris.add(expanded.getUri(i));
			}
			// Index 2 is "Saron" in the first screen's three tracks and "Slenthem" in the second
			// screen's four.
			assertEquals(m == M787 ? "[gong.wav, kenong.wav, saron.wav]" : "[bonang.wav, gender.wav, slenthem.wav, kendhang.wav]",
					uris.toString());
			assertEquals(m == M787 ? "Saron" : "Slenthem", expanded.getCurrentItem().title);
			assertEquals(1500, expanded.position);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
			assertEquals(Playlist.PlaylistMode.SHUFFLE, expanded.playlistMode);
			assertEquals(P + m.screen, expanded.owner);

			// A limit of 0 loads the file the expand saved, whatever its age.
			assertEquals("PLAYLIST_LOADED null", load(m, service, 0L));
			assertTrue(m.current.get().isEqualTo(expanded));
		}
	}

	@Test
	public void cancelStopsLoadAndExpand() {
		for (Manager m : Arrays.asList(M787, M887)) {
			IntentService service = start(m);
			Playlist original = built(m);
			m.setCurrent.accept(original);
			// CANCEL goes through onStartCommand, not the handler, and the test expects it to make
			// the next load and the next expand each answer with a single ERROR broadcast.
			service.onStartCommand(intent(m, "CANCEL"), 0, 1);
			assertEquals("ERROR CANCELLED_LOADING", load(m, service, 0L));
			int before = received.size();
			assertEquals("ERROR CANCELLED_EXPANDING", run(m, service, intent(m, "EXPAND")));
			assertEquals("the cancellation is the only answer", before + 1, received.size());
			assertEquals(m.id(), received.get(before).getStringExtra(EXTRA + "PLAYLIST_ID"));
			// A cancelled expand leaves the current playlist as the same object.
			assertTrue(m.current.get() == original);
		}
	}
}
