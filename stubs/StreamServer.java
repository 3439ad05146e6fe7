// Stand-in for a live stream's SHOUTcast-style server, to try the app's track info on this machine.
// Run: java stubs/StreamServer.java PORT TITLE SOUNDFILE
// Binds 127.0.0.1 only. Any path streams SOUNDFILE in a loop to each listener at BITRATE kbps;
// /7.html answers currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
// computed from the listeners connected now.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamServer {

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    // The addresses of the connected listeners, one entry per connection.
    private static final List<String> listeners = new ArrayList<>();
    private static int peakListeners;

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final String title = args[1];
        final byte[] sound = Files.readAllBytes(Paths.get(args[2]));
        final String type = URLConnection.guessContentTypeFromName(args[2]);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", exchange -> {
            final String page;
            synchronized (listeners) {
                // Stream status is always 1 here, while SHOUTcast reports whether a source is
                // connected, and bitrate is the fixed BITRATE, not that of SOUNDFILE.
                page = "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + new HashSet<>(listeners).size() + "," + BITRATE + "," + title + "</body></html>";
            }
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/", exchange -> stream(exchange, title, sound, type != null ? type : "application/octet-stream"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Streaming " + args[2] + " as \"" + title + "\" at http://127.0.0.1:" + port + "/ (status page /7.html)");
    }

    private static void stream(HttpExchange exchange, String title, byte[] sound, String type) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("icy-name", title);
            // Unlike SHOUTcast, which interleaves title metadata in the audio for clients sending
            // Icy-MetaData: 1, this stub ignores that header and sends no icy-metaint.
            exchange.sendResponseHeaders(200, 0);
            // One second of sound per write keeps the pace at BITRATE.
            final int second = BITRATE * 1000 / 8;
            int offset = 0;
            while (true) {
                for (int left = second; left > 0; ) {
                    final int count = Math.min(left, sound.length - offset);
                    out.write(sound, offset, count);
                    offset = (offset + count) % sound.length;
                    left -= count;
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }
}
