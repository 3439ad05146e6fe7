/*
 * Each test starts the host and a local server, takes the host's AudioCacheService, and records
 * its DOWNLOADED, ALREADY_IN_CACHE, DELETED and SAVED broadcasts in order. Requests go in either
 * as intents built by action or as direct calls, Host.settle runs the queued work, and actions
 * flattens the recorded broadcasts into a string such as "DOWNLOADED DELETED" so a whole sequence
 * is checked at once. The eviction test uses an AudioCacheMap alone, with no service.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.garvevik.cougar.AudioCache.broadcast.";
    private static final String EXTRA = "com.garvevik.cougar.extra.";
    private List<Intent> broadcasts;
    private CacheTestServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new CacheTestServer();
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioCacheService.class);
        broadcasts = Host.broadcasts(BROADCAST, "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an explicit intent to the service with one string extra under the extra prefix, for
     * example action "DOWNLOAD" with FROM_URI set to a url.
     */
    private Intent action(String name, String extra, String value) {
        return new Intent("com.garvevik.cougar.AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    private String actions() {
        final StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Strips the shared prefix, so "...AudioCache.broadcast.DELETED" reads "DELETED".
            names.append(' ').append(intent.getAction().substring(BROADCAST.length()));
        }
        return names.toString().trim();
    }

    @Test
    public void downloadsByIntentAndThroughTheBinderWithAutoplay() {
        final String one = server.url("/one.mp3");
        final String two = server.url("/two.mp3");
        app.startService(action("DOWNLOAD", "FROM_URI", one));
        final PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("com.garvevik.cougar.test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The binder holds a reference to the service, and the download made through it is the
        // only one given a PendingIntent.
        final LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        ((AudioCacheService) binder.serviceRef.get()).download(two, false, true, play);
        Host.settle();

        assertEquals("DOWNLOADED DOWNLOADED", actions());
        for (String uri : Arrays.asList(one, two)) {
            assertTrue(service.hasItemFile(uri));
            assertTrue(new File(service.getItemPath(uri)).exists());
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        }
        assertTrue(service.getItemName(two).endsWith(".mp3"));
        assertEquals("com.garvevik.cougar.test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        // No second activity follows, because only that one download carried a PendingIntent.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // With both downloads done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPresentFileIsAlreadyInCacheUntilDeletedThenRemoved() {
        final String one = server.url("/one.mp3");
        service.enqueueDownload(one);
        Host.settle();
        final String path = service.getItemPath(one);

        // A second request for a file already present sends nothing to the server and answers
        // ALREADY_IN_CACHE with status READY.
        service.enqueueDownload(one);
        Host.settle();
        assertEquals(1, server.requests);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(one).status);
        // No download was started, so the service is not left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting a downloaded file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(action("DELETE", "FROM_URI", one));
        Host.settle();
        // The third broadcast, after DOWNLOADED and ALREADY_IN_CACHE, is the DELETED one, and it
        // carries the removed file's path.
        assertEquals(path, broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItemFile(one));

        // Removing the entry sends a second DELETED, after which the uri is no longer cached at
        // all.
        service.removeFromCache(one, 0);
        Host.settle();
        assertEquals("DOWNLOADED ALREADY_IN_CACHE DELETED DELETED", actions());
        assertFalse(service.isItemCached(one));
    }

    @Test
    public void savedCacheLoadsBack() {
        final String one = server.url("/one.mp3");
        service.enqueueDownload(one);
        Host.settle();
        app.startService(action("SAVE_CACHE", "FILENAME", "copy.dat"));
        Host.settle();
        assertTrue(actions().endsWith("SAVED"));

        // The copy is registered before LOAD_CACHE so that getCacheMap can return it afterwards,
        // as a separate map with the same path and status.
        AudioCacheService.registerCache("copy.dat", null);
        app.startService(action("LOAD_CACHE", "FILENAME", "copy.dat"));
        Host.settle();
        final AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.isDownloaded(one));
        assertEquals(service.getItemPath(one), loaded.getPath(one));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(one));
    }

    @Test
    public void aFullMapEvictsTheLowestPriorityLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        final List<String> evicted = new ArrayList<>();
        // The map has room for two entries, and the listener logs each evicted key with whether
        // its file was deleted.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));
        new File(map.getDirectory()).mkdirs();
        // Real files exist so that eviction has something to delete.
        for (String key : new String[]{"a", "b", "c", "d"}) {
            new File(map.getDirectory(), key + ".mp3").createNewFile();
        }
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b.mp3");
        map.get("a");
        map.setFileName("c", "c.mp3");
        // Adding c over the limit evicted b, the least recently used after get(a); with a raised
        // to priority 1, adding d evicts c even though a was used earlier.
        map.setPriority("a", 1);
        map.setFileName("d", "d.mp3");

        assertEquals(Arrays.asList("b true", "c true"), evicted);
        assertFalse(new File(map.getDirectory(), "b.mp3").exists());
        assertFalse(new File(map.getDirectory(), "c.mp3").exists());
        assertTrue(map.contains("a") && map.contains("d"));
        // The file of a survives along with its entry.
        assertTrue(new File(map.getPath("a")).exists());
    }
}
