package com.mivorio.dev546104.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the hosts the app reaches over HTTP (podcast feeds, downloadable tracks, the live
 * stream): serves the files of a folder on 127.0.0.1, and /live, an endless stream made of a WAV
 * file's samples, with its status page /7.html (LiveStation). Other handlers are added with handle(path, handler) before start().
 *
 * Run alone, from the repo root:
 *   javac -d target/stubs stubs/src/main/java/com/mivorio/dev546104/stubs/*.java
 *   java -cp target/stubs -Dstub.port=8765 com.mivorio.dev546104.stubs.StubServer [folder]
 * The folder defaults to stubs/files, the port (system property stub.port) to 8765, the port the
 * pages' track arrays name.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8765;
    /** The file whose samples /live repeats. */
    public static final String LIVE_SOURCE = "tone.wav";
    private static final int WAV_HEADER = 44;

    private final File root;
    private final HttpServer server;
    /** Counts the listeners of /live; its status page is /7.html. */
    public final LiveStation station;

    public StubServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread per exchange, so an open /live stream does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        station = new LiveStation(new File(root, LIVE_SOURCE), System.getProperty("stub.title", "Stub tone"));
        server.createContext("/live", station.listen(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveLive(exchange);
            }
        }));
        server.createContext("/7.html", station);
    }

    /** The port named by the system property stub.port, or DEFAULT_PORT. */
    public static int configuredPort() {
        return Integer.getInteger("stub.port", DEFAULT_PORT);
    }

    /** Registers a handler for a path (and everything below it); call before start(). */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** The WAV header once, then its samples over and over until the client goes away. */
    private void serveLive(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(new File(root, LIVE_SOURCE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(wav, 0, WAV_HEADER);
            // Paced at the file's byte rate (header bytes 28-31, little-endian), as a live source is.
            int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
            long millis = 1000L * (wav.length - WAV_HEADER) / byteRate;
            while (true) {
                out.write(wav, WAV_HEADER, wav.length - WAV_HEADER);
                out.flush();
                Thread.sleep(millis);
            }
        } catch (IOException | InterruptedException gone) {
            // The client closed the stream, or the server stops.
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".xml") || n.endsWith(".rss")) {
            return "application/rss+xml; charset=utf-8";
        } else if (n.endsWith(".wav")) {
            return "audio/wav";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/files");
        StubServer stub = new StubServer(root, configuredPort());
        stub.start();
        System.out.println("Serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
