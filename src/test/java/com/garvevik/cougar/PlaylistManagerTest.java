/*
 * Tests the playlist manager service by calling onHandleIntent directly, as its worker thread
 * would. It checks the broadcasts the manager sends, its static current playlist, its status and
 * the JSON file it reads and writes in private storage. setUp resets the static current playlist
 * so it does not carry between tests, and records each broadcast as its short name plus any STATUS
 * extra. handle returns the names one intent produced and clears them. The last tests go through
 * Host: one has an AudioService waiting for the expanded playlist, one launches the screen twice.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.garvevik.cougar.Audio71102.PlaylistManager.";
    /**
     * Taken from the manager itself, so the extras built here match the keys it reads.
     */
    private static final String EXTRA = Audio71102_PlaylistManager.EXTRA_PREFIX;
    /**
     * The one file every load, save and expand in these tests uses.
     */
    private static final String FILE = "Audio71102_playlist.json";

    private final List<String> broadcasts = new ArrayList<String>();
    private Application app;
    private ServiceController<Audio71102_PlaylistManager> controller;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Built directly rather than through Host, so handle can call onHandleIntent on it and the
        // cancel case can call onStartCommand.
        controller = Robolectric.buildService(Audio71102_PlaylistManager.class).create();
        Audio71102_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // "broadcast." is 10 characters, so this keeps the name after it; e.g. the ERROR
                // broadcast with STATUS ERROR_SAVING becomes "ERROR:ERROR_SAVING".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /**
     * The FILENAME extra is put even when null, as the CANCEL call passes.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audio71102_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * EXPAND with the four parallel string-array resources; the expand test shows they give three
     * tracks titled Tone A, Tone B and Tone B again.
     */
    private Intent expandIntent() {
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio71102_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio71102_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio71102_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio71102_track_types);
    }

    // Runs the intent on the manager as its worker would, delivers the broadcasts and names them.
    private String handle(Intent intent) {
        controller.get().onHandleIntent(intent);
        // Broadcasts go out through the main looper, so idling it is what delivers them before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        final String names = String.join(" ", broadcasts);
        broadcasts.clear();
        return names;
    }

    /**
     * Two tracks, an asset and a remote file, built anew on each call so tests compare separate
     * instances.
     */
    private Playlist tones() {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "test/tones";
        return builder.setTracks(new String[] {"tone_a.wav", "http://localhost/b.mp3"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"ASSET", "REMOTE_FILE"}).build();
    }

    /**
     * Overwrites the playlist file with raw text, so tests can supply files the manager did not
     * write itself.
     */
    private void write(String text) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    static String describe(Playlist playlist) {
        final StringBuilder text = new StringBuilder();
        for (AudioItem item : playlist.items) {
            text.append(text.length() > 0 ? "|" : "").append(item.uri).append(' ').append(item.title).append(' ').append(item.type);
        }
        return text.toString();
    }

    /**
     * A file saved by PlaylistLoader loads as the same playlist with equal items, and leaves the
     * status FRESH.
     */
    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistLoader(tones()).save(app, FILE);
        assertEquals("PLAYLIST_LOADED", handle(intent("LOAD", FILE)));
        final Playlist loaded = Audio71102_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSame(tones()));
        assertEquals(tones().items, loaded.items);
        assertEquals(PlaylistStatus.FRESH, Audio71102_PlaylistManager.getStatus(app));
    }

    /**
     * In turn: with no file, LOAD is NOT_FOUND. The 25-hour-old file is STALE under the plain LOAD
     * but loads through createLoadIntent. Truncated JSON fails as ERROR_LOADING even with
     * MAX_AGE_MILLISECS 0. An empty file name gives an ERROR broadcast rather than NOT_LOADED. A
     * CANCEL sent through onStartCommand makes the next load report CANCELLED_LOADING.
     */
    @Test
    public void loadReportsMissingStaleBrokenUnnamedAndCancelled() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(intent("LOAD", FILE)));
        // A file in the README's format, saved 25 hours ago: stale for the one-day default, fine for age 0
        write("{\"timestamp\": " + (System.currentTimeMillis() - 25 * 3600 * 1000L) + ", \"playlistId\": \"old\","
                + " \"items\": [{\"uri\": \"tone_a.wav\", \"title\": \"A\", \"type\": \"ASSET\"}]}");
        assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(intent("LOAD", FILE)));
        assertEquals("PLAYLIST_LOADED", handle(Audio71102_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals("tone_a.wav A ASSET", describe(Audio71102_PlaylistManager.getCurrentPlaylist()));
        write("{\"timestamp\": 1, \"items\": [");
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertEquals("ERROR:ERROR_LOADING", handle(intent("LOAD", "")));
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", handle(Audio71102_PlaylistManager.createLoadIntent(app, FILE)));
    }

    /**
     * Expanding an empty playlist with this key and SAVE_AFTER_EXPANDING sends EXPANDED then
     * SAVED. The key is kept as playlistId, three tracks are filled in, the status becomes SAVED
     * and the file is written. A player sent PLAY for this id at track 1 ends on the second item,
     * Tone B. With no current playlist, EXPAND fails with ERROR_EXPANDING.
     */
    @Test
    public void expandReplacesThePlaylistFileByItsTracksAndSaves() {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio71102/playlist_0";
        Audio71102_PlaylistManager.setCurrentPlaylist(builder.build());
        // A player waiting for this playlist to play its second track
        final AudioService audio = Host.service(AudioService.class);
        // Queued as a started intent and run by Host.settle, so the player holds this request
        // before the expansion is handled.
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.garvevik.cougar.extra.TRACK_INDEX", 1)
                .putExtra("com.garvevik.cougar.extra.PLAYLIST_ID", "Audio71102/playlist_0")
                .putExtra("com.garvevik.cougar.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, new Intent(app, Audio71102_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE)));
        Host.settle();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("Tone B", audio.getCurrentItem().title);
        final Playlist expanded = Audio71102_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio71102/playlist_0", expanded.playlistId);
        assertEquals("tone_a.wav Tone A ASSET|tone_b.wav Tone B ASSET|tone_b.wav Tone B again ASSET", describe(expanded));
        assertEquals(PlaylistStatus.SAVED, Audio71102_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());

        Audio71102_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR:ERROR_EXPANDING", handle(expandIntent()));
    }

    /**
     * The saved file, read back by a fresh PlaylistLoader into a new Playlist, describes the same
     * tracks; with no current playlist, SAVE fails with ERROR_SAVING.
     */
    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio71102_PlaylistManager.setCurrentPlaylist(tones());
        assertEquals("PLAYLIST_SAVED", handle(intent("SAVE", FILE)));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(describe(tones()), describe(new Playlist(loader, app)));

        Audio71102_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR:ERROR_SAVING", handle(intent("SAVE", FILE)));
    }

    /**
     * Status and flags are read through static calls from the manager's SharedPreferences, named
     * PREFIX without its final dot, and the listener samples them on each change. One expand gives
     * two samples: EXPANDING with all three flags true, then EXPANDED with all false. The status
     * is still readable after the service is destroyed.
     */
    @Test
    public void statusIsReadableWithoutTheService() {
        final List<String> seen = new ArrayList<String>();
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(
                Audio71102_PlaylistManager.getStatus(app) + " " + Audio71102_PlaylistManager.isLoadingOrExpanding(app)
                + " " + Audio71102_PlaylistManager.isExpanding(app) + " " + Audio71102_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        Audio71102_PlaylistManager.setCurrentPlaylist(tones());
        handle(expandIntent());
        controller.destroy();
        assertEquals("[EXPANDING true true true, EXPANDED false false false]", seen.toString());
        assertEquals(PlaylistStatus.EXPANDED, Audio71102_PlaylistManager.getStatus(app));
    }

    /**
     * Titles of the rows held by the screen's RecyclerView adapter, in order, as one list string.
     */
    private static String rowTitles(Audio71102 activity) {
        final AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles.toString();
    }

    /**
     * The first launch finds no file, so it expands the resource tracks and saves them. After that
     * screen is destroyed and its work settled, a second launch loads the saved file and saves
     * again, and shows the same three titles.
     */
    @Test
    public void screenShowsTheExpandedListFirstAndTheSavedOneWithinADay() {
        final ActivityController<Audio71102> first = Host.launch();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("[Tone A, Tone B, Tone B again]", rowTitles(first.get()));
        first.pause().stop().destroy();
        Host.settle();
        broadcasts.clear();

        final ActivityController<Audio71102> second = Host.launch();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("[Tone A, Tone B, Tone B again]", rowTitles(second.get()));
    }
}
