/*
 * Drives a soundboard player through started-service intents and checks what it plays next. Each
 * test builds a Playlist and hands it to the player. It then sends the player's play action with a
 * TRACK_INDEX extra and lets Host.settle run the started services, queued tasks and main looper
 * before asserting. Host.start gives every media source a 500 ms duration, so finishTrack's 600 ms
 * of looper time runs the current track past its end. The list field holds the playlist last
 * handed over, and assertPlaying checks the player's index and item against it.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's rules: moving on at the end of a track under the repeat modes, where a track plays from, its
 * errors, and a PLAY that waits for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extra key naming the zero-based track that a play action starts from.
     */
    private static final String TRACK_INDEX = "com.garvevik.cougar.extra.TRACK_INDEX";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private Playlist list;

    @Before
    public void setUp() {
        Host.start();
        // Host.service caches one instance per class, and Host binds that same instance for the
        // app, so the playlist set here is what the sent intents act on.
        player = Host.service(SoundboardService.class);
    }

    /**
     * Four cases on the three-track list. OFF from track 0 moves to track 1. OFF from the last
     * track, index 2, stops. ONE_TRACK from track 1 replays track 1 from its start, so the
     * position is back under the 500 ms length. ALL_TRACKS from track 2 wraps round to track 0.
     */
    @Test
    public void endOfTrackUnderRepeatModes() {
        play(Playlist.RepeatMode.OFF, 0);
        finishTrack();
        assertPlaying(1);
        play(Playlist.RepeatMode.OFF, 2);
        finishTrack();
        assertTrue(player.isStopped());
        play(Playlist.RepeatMode.ONE_TRACK, 1);
        finishTrack();
        assertPlaying(1);
        assertTrue(player.getCurrentPosition() < 500);
        play(Playlist.RepeatMode.ALL_TRACKS, 2);
        finishTrack();
        assertPlaying(0);
    }

    @Test
    public void remoteFileStreamsUnlessDownloaded() throws Exception {
        // Every data source the shadow player opens is recorded, so the test can tell a stream of
        // the URL apart from a play of the cached file.
        final CacheTestServer server = new CacheTestServer();
        final List<DataSource> sources = new ArrayList<DataSource>();
        // Replaces Host's provider but keeps the same 500 ms duration, so the source still counts
        // as playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        final String url = server.url("/web.mp3");
        list = single(url, "REMOTE_FILE");
        player.setPlaylist(list);
        // No cache is registered yet, so this first play must stream straight from the server URL.
        send(player.getPlayAction(), 0);
        assertTrue(player.isStreaming());
        assertEquals(DataSource.toDataSource(url), sources.get(0));
        // A cache that marks the URL as downloaded under a file name; once registered, the second
        // play must open that file's path instead of the URL.
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(url, "web.mp3");
        cache.setDownloaded(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(player.getPlayAction(), 0);
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
            assertEquals(DataSource.toDataSource(cache.getPath(url)), sources.get(1));
        } finally {
            // Unregistering in finally keeps this static cache from reaching later tests even when
            // an assertion fails; stopping the server ends its threads.
            AudioCacheService.registerCache("audio_cache.dat", null);
            server.stop();
        }
    }

    /**
     * An asset name with no such asset must leave the player stopped and send exactly one ERROR
     * broadcast whose message uses the track's title.
     */
    @Test
    public void missingAssetReportsAnError() {
        final List<Intent> errors = Host.broadcasts("com.garvevik.cougar.broadcast.", "ERROR");
        list = single("missing.wav", "ASSET");
        player.setPlaylist(list);
        send(player.getPlayAction(), 0);
        assertTrue(player.isStopped());
        assertEquals(1, errors.size());
        assertEquals("Unable to play T0", errors.get(0).getStringExtra("com.garvevik.cougar.extra.ERROR_MESSAGE"));
    }

    /**
     * A play for playlist "waited" at track 1 waits: a loaded playlist with another id leaves the
     * player stopped, and the matching one starts it at its item 1. With auto-play off, an
     * expanded playlist for the pending id "later" becomes the player's playlist, but the current
     * item stays the one from the earlier list.
     */
    @Test
    public void playForAnotherPlaylistWaitsForIt() {
        final AudioService audio = Host.service(AudioService.class);
        playFor(audio, "waited", 1);
        AudioService.onPlaylistLoaded(playlist("other", Playlist.RepeatMode.OFF));
        Host.settle();
        assertTrue(audio.isStopped());
        list = playlist("waited", Playlist.RepeatMode.OFF);
        AudioService.onPlaylistLoaded(list);
        Host.settle();
        assertTrue(audio.isPlaying());
        assertEquals(list.getItem(1), audio.getCurrentItem());
        playFor(audio, "later", 0);
        audio.setAutoPlay(false);
        AudioService.onPlaylistExpanded(playlist("later", Playlist.RepeatMode.OFF));
        Host.settle();
        assertEquals("later", audio.getPlaylist().playlistId);
        assertEquals(list.getItem(1), audio.getCurrentItem());
    }

    /**
     * Starts AudioService itself rather than the soundboard, with the id of the playlist to wait
     * for and a PendingIntent aimed at the playlist manager service.
     */
    private void playFor(AudioService audio, String playlistId, int track) {
        final Intent load = new Intent(app, Audio71102_PlaylistManager.class);
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra(TRACK_INDEX, track)
                .putExtra("com.garvevik.cougar.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.garvevik.cougar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)));
        Host.settle();
    }

    /**
     * Replaces list with a fresh three-track playlist in the given repeat mode and starts it at
     * the given track.
     */
    private void play(Playlist.RepeatMode repeat, int track) {
        list = playlist("test", repeat);
        player.setPlaylist(list);
        send(player.getPlayAction(), track);
    }

    /**
     * Three asset tracks titled T0 to T2; the first and last share a file, so only position and
     * title tell them apart.
     */
    private Playlist playlist(String id, Playlist.RepeatMode repeat) {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = id;
        builder.repeatMode = repeat;
        builder.setTracks(new String[] {"tone_a.wav", "tone_b.wav", "tone_a.wav"}, new String[] {"T0", "T1", "T2"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"});
        return builder.build();
    }

    private Playlist single(String uri, String type) {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "test";
        builder.setTracks(new String[] {uri}, new String[] {"T0"}, new String[] {""}, new String[] {type});
        return builder.build();
    }

    /**
     * Targets SoundboardService and settles, so the intent has been handled before the caller
     * asserts.
     */
    private void send(String action, int track) {
        app.startService(new Intent(action, null, app, SoundboardService.class).putExtra(TRACK_INDEX, track));
        Host.settle();
    }

    /**
     * 600 ms passes the 500 ms length that each media source is given, so completion fires; settle
     * then runs the work that completion starts.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.settle();
    }

    /**
     * Checks the list's own current index as well as the player's item, so both sides must agree
     * on the track.
     */
    private void assertPlaying(int index) {
        assertTrue(player.isPlaying());
        assertEquals(index, list.getCurrentIndex());
        assertEquals(list.getItem(index), player.getCurrentItem());
    }
}
