/*
 * Tests the track info dialog and the stream status parser under Robolectric. setUp starts a local
 * HTTP server whose /7.html answers the page field, and base is its root URL. The live-stream
 * tests stop it and reuse its port for a stub stream server, or for nothing. trackInfo launches a
 * fresh screen, appends an item if given, chooses track info and settles, then returns the latest
 * dialog. fetch runs MetadataFetchTask against the server and returns the result its callback
 * received.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String base;
    /**
     * The server's handler thread reads this while the test thread sets it in fetch, hence
     * volatile.
     */
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The test's own status server: /7.html answers `page`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // fetch hands the task base + "stream", and the status page it parses is served from this
        // path.
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Chooses track info (menu group 6) on the track as the system would, with no settling.
    private static Audio71102 chooseTrackInfo(Audio71102 activity, int index) {
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return activity;
    }

    // Launches the screen, adds the item to its playlist (null: takes the first bundled track),
    // chooses track info on it and returns dialog 2. Robolectric prepares a managed dialog only
    // when it builds it, so each dialog 2 comes from a new screen.
    private static Dialog trackInfo(AudioItem item) {
        final Audio71102 activity = Host.launch().get();
        final Playlist playlist = Audio71102_PlaylistManager.getCurrentPlaylist();
        if (item != null) {
            playlist.items.add(item);
        }
        // An appended item is last, at size - 1; with no item the first bundled track, index 0, is
        // used.
        chooseTrackInfo(activity, item != null ? playlist.size() - 1 : 0);
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a hidden view, so assertions can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheStreamServersFigures() throws Exception {
        // Stopping the test server frees its port for the stub stream server, so base now points
        // at the stub.
        server.stop(0);
        final int port = server.getAddress().getPort();
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the stub source file in a separate Java process, passing the port, the song title
        // to report and the sound file to stream.
        final Process stub = new ProcessBuilder(java, "stubs/StreamServer.java", "" + port, "Tune, live",
                "src/main/assets/tone_a.wav").redirectErrorStream(true).start();
        try {
            // It prints "Streaming ..." once it listens.
            final BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            String line;
            // Blocks until the stub reports it is listening; a null line means the process ended.
            do {
                line = output.readLine();
            } while (line != null && !line.startsWith("Streaming"));
            // Opening base and reading one byte keeps one listener connected, which the stub
            // counts as 1 listener, 1 unique and a peak of 1.
            final InputStream listener = new URL(base).openStream();
            listener.read();
            final Dialog dialog = trackInfo(new AudioItem(base, "Radio", "On air", AudioItem.Type.LIVE_STREAM));
            listener.close();
            // The dialog title joins the item's title and the server's current song with a blank
            // line between them.
            assertEquals("Radio\n\nTune, live", text(dialog, R.id.title_text));
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals("On air", text(dialog, R.id.description_text));
        } finally {
            stub.destroy();
            // Waits up to 10 seconds for the stub to exit, so its port is free for the next test.
            stub.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void liveStreamWithTheServerDownShowsTitleAndDescription() {
        // Nothing listens on the port, so the status fetch fails and the dialog keeps only title
        // and description, with the status text hidden.
        server.stop(0);
        final Dialog dialog = trackInfo(new AudioItem(base, "Radio", "On air", AudioItem.Type.LIVE_STREAM));
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("On air", text(dialog, R.id.description_text));
    }

    @Test
    public void assetAndRemoteFileShowTitleDescriptionAndEmbeddedTitle() {
        Dialog dialog = trackInfo(null);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A short tone at 440 Hz", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // A remote file is read from its URI, or from the downloaded copy once the cache holds one.
        final String uri = base + "song.mp3";
        final AudioItem song = new AudioItem(uri, "Song", "A remote file", AudioItem.Type.REMOTE_FILE);
        dialog = trackInfo(song);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("A remote file", text(dialog, R.id.description_text));
        // Marking the URI as downloaded to song.mp3 makes the dialog read metadata from
        // cache.getPath(uri), where the shadow retriever has been given an embedded title.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setFileName(uri, "song.mp3");
        cache.setDownloaded(uri, true);
        ShadowMediaMetadataRetriever.addMetadata(cache.getPath(uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded");
        assertEquals("Song\n\nEmbedded", text(trackInfo(song), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() {
        // Without settling, the task is still running and its progress dialog is the latest
        // dialog.
        final Audio71102 activity = chooseTrackInfo(Host.launch().get(), 0);
        final TrackInfoLoader task = activity.trackInfoTask;
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling the main looper runs the dialog's cancel handling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        Host.settle();
        // After settling, no result dialog replaced the progress dialog, and the screen has
        // dropped its task reference.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.trackInfoTask);
    }

    // Runs the stream task against the test's server answering `body` at /7.html.
    private TrackMetadata fetch(String body) {
        page = body;
        // A one-element array gives the callback lambda a slot to write; it stays null if the
        // callback never runs.
        final TrackMetadata[] result = new TrackMetadata[1];
        new MetadataFetchTask(metadata -> result[0] = metadata).execute(base + "stream");
        Host.settle();
        return result[0];
    }

    @Test
    public void statusPageParsing() {
        // The fields are read in order as current listeners, status, peak, max, unique and
        // bitrate, and the song title is the rest. So "3,1,5,32,2,128,Song, live" gives 3, 1, 5,
        // 32, 2, 128 and "Song, live", commas included.
        final TrackMetadata metadata = fetch("<html><body>3,1,5,32,2,128,Song, live</body></html>");
        assertEquals("3 1 5 32 2 128 Song, live", metadata.currentListeners + " " + metadata.status + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
                + metadata.bitrate + " " + metadata.getSongTitle());
        // An empty seventh field still parses, giving an empty song title.
        assertEquals("", fetch("0,0,0,32,0,64,").getSongTitle());
        // An empty body, a line with only six fields and a non-number field each yield the shared
        // TrackMetadata.empty() instance; the bad input is used as the assertion message.
        for (String bad : new String[]{"", "<html><body>3,1,5,32,2,128</body></html>", "3,1,five,32,2,128,Song"}) {
            assertSame(bad, TrackMetadata.empty(), fetch(bad));
        }
    }
}
