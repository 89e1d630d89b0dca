package com.zalveto.afra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote hosts that the sample tracks name, which can't be had here. One local
 * HTTP server on this machine:
 * - /media/NAME serves stubs/media/NAME with its content type; in the podcast feed, {base} becomes
 *   this server's address, so the episodes' enclosures point at files it serves;
 * - /live streams stubs/media/radio.wav, over and over, to each client while it stays connected;
 * - /7.html reports that stream as a stream server does: one line of current listeners, stream
 *   status, peak listeners, max listeners, unique listeners, bitrate and song title, counted from
 *   its own connections and read from the file it streams.
 */
public final class StubServer {
    /**
     * Fixed at 32 here, whereas a stream server reports the listener limit it was configured with.
     */
    public static final int MAX_LISTENERS = 32;
    private static final Path MEDIA = Paths.get("stubs", "media");
    private static final Path STREAM = MEDIA.resolve("radio.wav");

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", this::media);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::statistics);
    }

    /** Starts the server on the loopback address at port. */
    public static StubServer start(int port) throws IOException {
        final StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/media/".length());
        final Path file = MEDIA.resolve(name).normalize();
        if (!file.startsWith(MEDIA) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".xml")) {
            final String feed = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base());
            send(exchange, 200, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/x-wav", Files.readAllBytes(file));
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        final byte[] audio = Files.readAllBytes(STREAM);
        final int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(audio);
                    out.flush();
                }
            }
        } catch (IOException disconnected) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private void statistics(HttpExchange exchange) throws IOException {
        final boolean online = Files.isRegularFile(STREAM);
        int bitrate = 0;
        String title = "";
        if (online) {
            final WavFile wav = WavFile.read(STREAM);
            bitrate = wav.byteRate * 8 / 1000;
            title = wav.tag("INAM") != null ? wav.tag("INAM") : "";
        }
        final String line = listeners.get() + "," + (online ? 1 : 0) + "," + peakListeners.get() + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + title;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
