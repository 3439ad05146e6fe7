/*
 * Tests Playlist navigation and remote-playlist expansion under Robolectric. threeTracks builds a
 * fresh three-track asset list for each test, so repeat and shuffle settings changed in one test
 * never reach another. The first two tests drive moveToNext and moveToPrevious under each repeat
 * and shuffle mode and check the resulting index. The third test serves .m3u and .pls bodies from
 * a local HTTP server and expands a mixed list through PlaylistExpander. It then has the server
 * handler cancel a second expander partway through and checks where expansion stopped.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.garvevik.cougar.Playlist.Trigger.AUTO;
import static com.garvevik.cougar.Playlist.Trigger.MANUAL;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The four arrays are index-aligned, one entry per track, in the order file, title,
     * description, type, so they must all have the same length (three here).
     */
    private static Playlist threeTracks() {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "three";
        return builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void repeatModeDecidesTheNextAndPreviousTrack() {
        final Playlist playlist = threeTracks();
        // OFF: from no track to the first; stops at either end
        assertTrue(playlist.moveToNext(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.moveToPrevious());
        // Jumps straight to the last track, so the AUTO move below tests the upper end of the
        // list.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(AUTO));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK repeats on AUTO only
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK on AUTO replays index 1 and still reports true; the MANUAL move that follows
        // advances normally from 1 to 2.
        assertTrue(playlist.moveToNext(AUTO));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // ALL_TRACKS wraps both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index 2, ALL_TRACKS wraps AUTO next to 0, and previous from 0 wraps back
        // to 2.
        assertTrue(playlist.moveToNext(AUTO));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePicksAnotherTrack() {
        final Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        final Set<Integer> visited = new HashSet<Integer>();
        // Sixty moves alternate between next and previous, so both directions are covered under
        // shuffle.
        for (int i = 0; i < 60; i++) {
            final int before = playlist.getCurrentIndex();
            assertTrue((i % 2 == 0) ? playlist.moveToNext(AUTO) : playlist.moveToPrevious());
            // The index must change on every move, so shuffle never re-picks the current track.
            assertNotEquals(before, playlist.getCurrentIndex());
            visited.add(playlist.getCurrentIndex());
        }
        // With three tracks, a set of size 3 means each of the indices 0, 1 and 2 was reached at
        // least once.
        assertEquals(3, visited.size());
    }

    @Test
    public void expandReadsWebM3uAndPlsUntilCancelled() throws Exception {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
        final Map<String, String> bodies = new HashMap<String, String>();
        // A one-element array lets the handler lambda, which can only capture effectively final
        // locals, see an expander assigned after the server starts.
        final Playlist.PlaylistExpander[] cancelOnRequest = new Playlist.PlaylistExpander[1];
        // Port 0 lets the system choose a free port, which is read back when base is built.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // While the slot is null the handler only serves the body; once it is set, each
            // request cancels that expander before answering, as if a cancel arrived mid-read.
            if (cancelOnRequest[0] != null) {
                cancelOnRequest[0].cancel();
            }
            // getPath drops the query, so the request for "/b.pls?x=1" still finds the "/b.pls"
            // body.
            final byte[] body = bodies.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The expected rows show what the parser does with each entry: duration -1 becomes
            // LIVE_STREAM and 12 becomes REMOTE_FILE. local.wav, which has no EXTINF line, takes
            // the playlist's own title "M3u" and type ASSET, and the blank line adds no row.
            bodies.put("/a.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n" + base + "/live\n#EXTINF:12,Song\n" + base + "/s.mp3\n\nlocal.wav\n");
            // File1, with Title1 and Length1=30, becomes a REMOTE_FILE titled "Pls song". File2
            // has Length2=-1 and no Title2, so it becomes a LIVE_STREAM titled with the playlist's
            // own title "Pls".
            bodies.put("/b.pls", "[playlist]\nFile1=" + base + "/p.mp3\nTitle1=Pls song\nLength1=30\nFile2=" + base
                    + "/live2\nLength2=-1\nNumberOfEntries=2\n");
            final String[] files = {"tone_a.wav", base + "/a.m3u", base + "/b.pls?x=1"};
            final String[] titles = {"Tone", "M3u", "Pls"};
            final String[] descriptions = {"", "", ""};
            final String[] types = {"ASSET", "PLAYLIST", "PLAYLIST"};
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "Web");
            final Playlist playlist = expander.expand(files, titles, descriptions, types).build();
            // Six rows in input order: the asset unchanged, then the three .m3u entries, then the
            // two .pls entries, each written as "file title type" and joined with "|".
            assertEquals("tone_a.wav Tone ASSET|" + base + "/live Radio LIVE_STREAM|" + base + "/s.mp3 Song REMOTE_FILE"
                    + "|local.wav M3u ASSET|" + base + "/p.mp3 Pls song REMOTE_FILE|" + base + "/live2 Pls LIVE_STREAM",
                    PlaylistManagerTest.describe(playlist));
            assertEquals(Playlist.PlaylistExpander.ExpandState.COMPLETE, expander.state);

            // A cancel while the .m3u is read stops before the .pls
            cancelOnRequest[0] = new Playlist.PlaylistExpander("web", "Web");
            // Four is the asset plus the three .m3u entries: the list fetched during the cancel
            // still adds its rows, but no .pls rows follow.
            assertEquals(4, cancelOnRequest[0].expand(files, titles, descriptions, types).build().size());
            assertTrue(cancelOnRequest[0].isCancelled());
        } finally {
            server.stop(0);
        }
    }
}
