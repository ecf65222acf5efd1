/*
 * Checks Playlist under Robolectric in two ways. The first test serves an .m3u file from a local
 * HTTP server and expects the Expander to splice the file's entries into the track list in place
 * of the entry that names it. The second builds a three-track playlist from resources and walks
 * advance and previous through each repeat mode and through shuffle. A Builder must be constructed
 * before the Expander is used, and the second test changes one playlist's public fields in
 * sequence, so each block starts from the state the block before it left.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the playlist managers and the service rest on: .m3u expansion and advancing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void m3uEntriesBecomeTracks() throws Exception {
		// Port 0 lets the system pick a free port; base is read back from the bound address so the
		// list can point at this same server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Header, titled URL, blank line, bare name: the expected result below shows the blank
		// line skipped, the URL titled from its EXTINF line and typed REMOTE, and the bare name
		// titled with itself and typed ASSET.
		byte[] m3u = ("#EXTM3U\n#EXTINF:61,Remote gong\n" + base + "/gong.mp3\n\nlocal.wav\n").getBytes(StandardCharsets.UTF_8);
		server.createContext("/list.m3u", exchange -> {
			// The length comes from the byte array, so the body is sent with a fixed content
			// length.
			exchange.sendResponseHeaders(200, m3u.length);
			exchange.getResponseBody().write(m3u);
			exchange.close();
		});
		server.start();
		try {
			// As in the app, a Builder has handed Playlist the context the Expander reads assets with.
			new Playlist.Builder(context);
			// Four parallel arrays, one slot per entry: file, title, description, type. The
			// "playlist" entry is replaced by the list's tracks, and the "asset" entry is kept as
			// it is.
			Playlist playlist = new Playlist.Expander("Audio496887/list", "List").addTracks(
					new String[] { "bonang.wav", base + "/list.m3u" }, new String[] { "Bonang", "Web" },
					new String[] { "b", "w" }, new String[] { "asset", "playlist" }).build();
			StringBuilder tracks = new StringBuilder();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.get(i);
				tracks.append(item.uri).append('|').append(item.title).append('|').append(item.description).append('|')
						.append(item.streamInfo).append('\n');
			}
			// Expanded tracks take the description of the entry that named the list ("w") and keep
			// the list's order after the entries before it.
			assertEquals("bonang.wav|Bonang|b|ASSET\n" + base + "/gong.mp3|Remote gong|w|REMOTE\nlocal.wav|local.wav|w|ASSET\n",
					tracks.toString());
			assertEquals("Audio496887", playlist.folder);

			// A list entry that cannot be read leaves no playlist at all: build returns null
			// rather than a shorter list.
			assertNull(new Playlist.Expander("Audio496887/list", "List").addTracks(new String[] { "none.m3u" },
					new String[] { "None" }, new String[] { "" }, new String[] { "playlist" }).build());
			// The test expects true for one screen's type and file arrays and false for the
			// other's.
			assertTrue(Playlist.isExpandable(context, R.array.Audio496887_track_types, R.array.Audio496887_track_files));
			assertFalse(Playlist.isExpandable(context, R.array.Audio496787_track_types, R.array.Audio496787_track_files));
		} finally {
			// Stopped in finally with no delay, so a failed assertion still frees the port.
			server.stop(0);
		}
	}

	@Test
	public void advanceFollowsRepeatModeAndShuffle() {
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audio496787_track_files,
				R.array.Audio496787_track_titles, R.array.Audio496787_track_descriptions, R.array.Audio496787_track_types);
		// The key is set by hand before build; the first test shows the folder being taken from
		// the part of a key before the slash.
		builder.key = "Audio496787/playlist_932161_677140_496787";
		Playlist playlist = builder.build();
		Playlist.AdvanceMode auto = Playlist.AdvanceMode.AUTOMATIC;

		// Index 2 is the last of the three tracks.
		playlist.setCurrentIndex(2);
		// With repeat off, an automatic advance at the end reports false and stays put, while a
		// manual one wraps around to 0.
		assertFalse(playlist.advance(auto));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// previous wraps backward from 0 to the last track.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// A nonzero position shows that repeating one track rewinds it to 0.
		playlist.position = 700;
		assertTrue(playlist.advance(auto));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(0, playlist.position);
		// Repeating one track holds only automatic advances; a manual one still moves on, wrapping
		// 2 to 0.
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// With all tracks repeating, an automatic advance from the last track wraps to 0 and
		// reports true.
		assertTrue(playlist.advance(auto));
		assertEquals(0, playlist.getCurrentIndex());

		// Shuffled: every track once, starting from the current one, then the end of the order.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// shuffle is called after the index is set, because the order it builds is the one that
		// starts from the current track.
		playlist.shuffle();
		Set<Integer> heard = new HashSet<>();
		heard.add(playlist.getCurrentIndex());
		// The loop ends when an automatic advance returns false at the end of the shuffled order;
		// the set keeps distinct indices, so a size of 3 means no track was skipped or repeated.
		while (playlist.advance(auto)) {
			heard.add(playlist.getCurrentIndex());
		}
		assertEquals(3, heard.size());
		int last = playlist.getCurrentIndex();
		// A manual advance past the end returns to the start of the order, track 1, and previous
		// from there goes back to the last track of the order.
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(last, playlist.getCurrentIndex());
	}
}
