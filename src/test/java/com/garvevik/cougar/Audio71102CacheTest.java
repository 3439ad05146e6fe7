/*
 * setUp starts the host, a local server and mounted external storage, registers both cache files,
 * and saves a three-track playlist before any test launches the screen. Each test then drives the
 * context menu through choose, lets Host.settle run the queued work, and checks the cache
 * service's entries against the files on disk.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

// The screen's cache jobs, on a saved playlist of remote tracks served by the test's own server.
@RunWith(RobolectricTestRunner.class)
public class Audio71102CacheTest {
    /**
     * CACHE is the current cache file, the same name SetRingtoneService looks up, and OLD_CACHE is
     * the older file that launch merges in.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio71102_cache.dat";
    private CacheTestServer server;
    private Application app;
    private String[] tracks;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new CacheTestServer();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(OLD_CACHE, null);
        // The third track sits under /slow/, the path whose transfer the cancel test holds midway.
        tracks = new String[]{server.url("/t0.mp3"), server.url("/t1.mp3"), server.url("/slow/t2.mp3")};
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio71102/playlist_0";
        builder.setTracks(tracks, new String[]{"T0", "T1", "T2"}, new String[]{"", "", ""},
                new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"});
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio71102_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The menu item's id is the track index and its group id picks the action; in the first test,
     * for example, group 12 downloads.
     */
    private static void choose(Audio71102 activity, int group, int track) {
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    // Hands the next started service to the host's instance of the downloader, without waiting for it.
    private void startDownloader() {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the command is delivered here by hand with start
        // id 1.
        Host.service(FileDownloader.class).onStartCommand(intent, 0, 1);
    }

    @Test
    public void trackMenuDownloadsPlaysDeletesAndRemoves() {
        final Audio71102 activity = Host.launch().get();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(activity, 12, 0);
        Host.settle();
        final String path = cache.getItemPath(tracks[0]);
        assertTrue(cache.hasItemFile(tracks[0]) && new File(path).exists());

        // Group 19 removes the downloaded file, and the path was read beforehand because the check
        // still needs it.
        choose(activity, 19, 0);
        Host.settle();
        assertFalse(cache.hasItemFile(tracks[0]) || new File(path).exists());

        choose(activity, 11, 1);
        Host.settle();
        final AudioService player = Host.service(AudioService.class);
        assertEquals(tracks[1], player.getCurrentItem().uri);
        // Group 11 plays the track from its cached file rather than streaming it.
        assertTrue(player.isPlaying() && !player.isStreaming());

        final String played = cache.getItemPath(tracks[1]);
        // Group 18 drops the cache entry as well as its file.
        choose(activity, 18, 1);
        Host.settle();
        assertFalse(cache.isItemCached(tracks[1]) || new File(played).exists());
    }

    @Test
    public void trackMenuCancelsARunningDownload() throws Exception {
        final Audio71102 activity = Host.launch().get();
        choose(activity, 12, 2);
        startDownloader();
        server.awaitMidway();
        // The cancel from group 13 reaches a second downloader while the first is still blocked at
        // the server; the release then lets the first end, and the track is left CANCELLED with no
        // partial file.
        choose(activity, 13, 2);
        startDownloader();
        server.release.countDown();
        Host.settle();

        final AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(tracks[2]).status);
        assertFalse(new File(cache.getItemPath(tracks[2])).exists());
    }

    @Test
    public void launchMergesTheOldCacheAndSyncsTheTracks() throws Exception {
        // The map has room for eight entries and no eviction listener; tracks[0] is marked
        // downloaded at a file that never exists, and tracks[1] is only queued.
        final AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFileName(tracks[0], "gone.mp3");
        saved.setDownloaded(tracks[0], true);
        saved.setStatus(tracks[1], CacheItem.Status.QUEUED);
        saved.write(app, CACHE);
        final String old = server.url("/old.mp3");
        final AudioCacheMap oldMap = new AudioCacheMap(8, null);
        oldMap.setFileName(old, "old.mp3");
        oldMap.setDownloaded(old, true);
        oldMap.write(app, OLD_CACHE);
        new File(oldMap.getDirectory()).mkdirs();
        new File(oldMap.getPath(old)).createNewFile();

        Host.launch();
        final AudioCacheMap open = AudioCacheService.getCacheMap(CACHE);
        // After launch, the entry without a file is no longer downloaded, the queued one has been
        // fetched, and the old cache's entry is merged in while the old cache file is removed.
        assertFalse(open.isDownloaded(tracks[0]));
        assertTrue(open.isDownloaded(tracks[1]) && new File(open.getPath(tracks[1])).exists());
        assertTrue(open.isDownloaded(old));
        assertFalse(app.getFileStreamPath(OLD_CACHE).exists());
    }
}
