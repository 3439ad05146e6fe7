/*
 * Tests the download service through its intents: each request names a URL, a target file or
 * directory and a caller tag. Each outcome is read back from local broadcasts in the order they
 * arrive. setUp starts a local CacheTestServer and records the five FileDownloader broadcast
 * kinds, and actions() reduces them to short names so a whole run is checked as one string.
 * Requests are queued with startService and run by Host.settle. The cancel test instead calls
 * onStartCommand directly, so its cancels interleave with a download that is still receiving data.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of each broadcast action listened for here; actions() strips it.
     */
    private static final String BROADCAST = "com.garvevik.cougar.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garvevik.cougar.extra.";
    private List<Intent> broadcasts;
    private CacheTestServer server;
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new CacheTestServer();
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getCacheDir(), "downloads");
        // Made up front so the directory target and the pre-written kept file have a parent.
        dir.mkdirs();
        broadcasts = Host.broadcasts(BROADCAST, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    }

    @After
    public void tearDown() {
        // stop also opens the release latch, so no slow handler is left waiting after a test.
        server.stop();
    }

    /**
     * Every request carries caller "mine"; a null target leaves TO_PATH out entirely.
     */
    private Intent request(String url, File to) {
        final Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA + "CALLER", "mine");
        if (to != null) {
            intent.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
        }
        return intent.putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * A cancel for one URL stamped with the given timestamp.
     */
    private Intent cancel(String url, long timestamp) {
        return new Intent("com.garvevik.cougar.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    /**
     * E.g. two broadcasts ending in DOWNLOADING and ERROR give "DOWNLOADING ERROR".
     */
    private String actions() {
        final StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            names.append(' ').append(intent.getAction().substring(BROADCAST.length()));
        }
        return names.toString().trim();
    }

    /**
     * Three requests: one to a file, and one to a directory, where the name comes from the URL's
     * last segment, tone.mp3. The third goes to an existing file with OVERWRITE false; it is
     * answered with DOWNLOADED alone, and the server count of 2 shows it was never fetched.
     */
    @Test
    public void downloadsToFileAndToDirectoryAndKeepsAnExistingFile() throws Exception {
        final File file = new File(dir, "one.mp3");
        final File kept = new File(dir, "kept.mp3");
        try (FileWriter writer = new FileWriter(kept)) {
            writer.write("old");
        }
        app.startService(request(server.url("/a/one.mp3"), file));
        app.startService(request(server.url("/b/tone.mp3"), dir));
        app.startService(request(server.url("/c/kept.mp3"), kept).putExtra(EXTRA + "OVERWRITE", false));
        Host.settle();

        assertEquals("DOWNLOADING PROGRESS DOWNLOADED DOWNLOADING PROGRESS DOWNLOADED DOWNLOADED", actions());
        for (Intent intent : broadcasts) {
            assertEquals("mine", intent.getStringExtra(EXTRA + "CALLER"));
        }
        // The body is small, so the single PROGRESS at index 1 reports its whole length as both
        // progress and total.
        assertEquals(CacheTestServer.BODY.length, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(CacheTestServer.BODY.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(CacheTestServer.BODY, Files.readAllBytes(file.toPath()));
        final File named = new File(dir, "tone.mp3");
        // Index 5 is the second download's DOWNLOADED, which names the file created inside the
        // directory.
        assertEquals(named.getPath(), broadcasts.get(5).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(CacheTestServer.BODY, Files.readAllBytes(named.toPath()));
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
        assertEquals(2, server.requests);
    }

    /**
     * Expected order: the HTML page is refused after DOWNLOADING, as is the unreachable port. The
     * request without a target and the intent with no extras each get ERROR with no DOWNLOADING
     * before it.
     */
    @Test
    public void refusedTypeUnreachableServerAndMissingPathGiveError() throws Exception {
        final File page = new File(dir, "page.html");
        app.startService(request(server.url("/page.html"), page).putStringArrayListExtra(
                EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        final int closedPort;
        // Binding a socket to a free port and closing it gives a local port with no listener here.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        app.startService(request("http://127.0.0.1:" + closedPort + "/x.mp3", new File(dir, "x.mp3")));
        app.startService(request(server.url("/tone.mp3"), null));
        app.startService(new Intent(app, FileDownloader.class));
        Host.settle();

        assertEquals("DOWNLOADING ERROR DOWNLOADING ERROR ERROR ERROR", actions());
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // A refused type leaves no partial file behind.
        assertFalse(page.exists());
        // Index 4 is the request with no target, which reports invalid parameters.
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * The download carries timestamp 200, and after awaitMidway it is mid-body. A cancel with the
     * older timestamp 100, and one for another URI with the newer 300, both leave it running, so
     * only DOWNLOADING is seen. A cancel with the same URI and the equal timestamp 200 stops it;
     * releasing the server lets the handler finish, and the partial file is gone.
     */
    @Test
    public void cancelNeedsTheSameUriAndNoOlderTimestamp() throws Exception {
        final FileDownloader downloader = Host.service(FileDownloader.class);
        final String url = server.url("/slow/tone.mp3");
        final File file = new File(dir, "slow.mp3");
        downloader.onStartCommand(request(url, file).putExtra(EXTRA + "TIMESTAMP", 200L), 0, 1);
        server.awaitMidway();
        downloader.onStartCommand(cancel(url, 100L), 0, 2);
        downloader.onStartCommand(cancel(server.url("/other.mp3"), 300L), 0, 3);
        // Delivers the broadcasts queued so far without running the rest of settle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOADING", actions());

        downloader.onStartCommand(cancel(url, 200L), 0, 4);
        server.release.countDown();
        Host.settle();
        assertEquals("DOWNLOADING CANCELLED CANCELLED", actions());
        assertFalse(file.exists());

        // A cancel with no extras at all cancels unconditionally.
        Host.service(FileDownloader.class).onStartCommand(
                new Intent("com.garvevik.cougar.FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 5);
        Host.settle();
        assertEquals("DOWNLOADING CANCELLED CANCELLED CANCELLED", actions());
    }
}
