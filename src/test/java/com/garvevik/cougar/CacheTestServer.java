/*
 * Serves a fixed body over HTTP from a free local port for the download and streaming tests. Each
 * request bumps a counter and answers 200 with a Content-Length of BODY's size. Paths under /slow/
 * write 4 bytes, count down midway and block on release, so a test can act while a transfer is
 * half done. stop opens release before closing the server and its pool.
 */
package com.garvevik.cougar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The tests' HTTP server on 127.0.0.1: any path answers BODY, as text/html for *.html and audio/mpeg
 * otherwise; a path under /slow/ sends 4 bytes, then waits (at most 10 s) for release.
 */
final class CacheTestServer {
    static final byte[] BODY = "RIFF....WAVEfmt test audio".getBytes();
    /**
     * Counted down once a slow response has sent its first 4 bytes.
     */
    final CountDownLatch midway = new CountDownLatch(1);
    /**
     * Opened by the test or by stop; a slow handler waits on it for at most 10 s, then sends the
     * rest anyway.
     */
    final CountDownLatch release = new CountDownLatch(1);
    volatile int requests;
    /**
     * A cached pool gives each request its own thread, so a blocked slow request does not hold up
     * others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    CacheTestServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            requests++;
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (path.startsWith("/slow/")) {
                    out.write(BODY, 0, 4);
                    out.flush();
                    sent = 4;
                    midway.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                // For a body of length n, the slow path writes bytes 4 to n here and the normal
                // path writes all n from 0.
                out.write(BODY, sent, BODY.length - sent);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt from shutdownNow is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void awaitMidway() throws InterruptedException {
        if (!midway.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no request reached the server");
        }
    }

    void stop() {
        // Releasing first lets a handler stuck on the latch finish instead of waiting out its 10
        // s.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }
}
