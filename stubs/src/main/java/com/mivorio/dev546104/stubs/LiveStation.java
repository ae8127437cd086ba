package com.mivorio.dev546104.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The stub's radio station: counts the listeners of the live stream it wraps (listen) and serves
 * the SHOUTcast v1 status page /7.html from its own state: listeners connected now, status, peak,
 * max, unique addresses connected now, the stream's bitrate (from its WAV source's header) and the
 * title playing.
 */
public class LiveStation implements HttpHandler {
    public static final int MAX_LISTENERS = 32;

    private final File source;
    private final Map<InetAddress, Integer> connected = new HashMap<>();
    private int listeners;
    private int peak;
    private volatile String title;

    public LiveStation(File source, String title) {
        this.source = source;
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Wraps the stream's handler, counting each listener while it is connected. */
    public HttpHandler listen(final HttpHandler stream) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InetAddress address = exchange.getRemoteAddress().getAddress();
                synchronized (LiveStation.this) {
                    if (listeners >= MAX_LISTENERS) {
                        exchange.sendResponseHeaders(503, -1);
                        exchange.close();
                        return;
                    }
                    listeners++;
                    peak = Math.max(peak, listeners);
                    connected.merge(address, 1, Integer::sum);
                }
                try {
                    stream.handle(exchange);
                } finally {
                    synchronized (LiveStation.this) {
                        listeners--;
                        connected.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
                    }
                }
            }
        };
    }

    /** The status page: one comma list in the body. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            figures = listeners + ",1," + peak + "," + MAX_LISTENERS + "," + connected.size() + ","
                    + bitrate() + "," + title;
        }
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures
                + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        exchange.close();
    }

    /** Kilobits per second: the byte rate in the WAV header (offset 28, little-endian) times 8. */
    private int bitrate() throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(source, "r")) {
            wav.seek(28);
            return Integer.reverseBytes(wav.readInt()) * 8 / 1000;
        }
    }
}
