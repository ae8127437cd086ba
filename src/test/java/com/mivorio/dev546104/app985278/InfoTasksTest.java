/*
 * Tests the tasks that fetch stream station info and track tags off the main thread and report
 * them to a listener, and BlinkTask's repeating timer. Each task runs on its own one-thread
 * executor; the test waits for it to end and then idles the main looper, where callbacks arrive,
 * so a Recorder sees them in order. Station info comes from a stub server or a local HttpServer
 * over loopback, and tags from ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.dev546104.stubs.LiveStation;
import com.mivorio.dev546104.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    /** Records what a task calls back, in order. */
    static class Recorder implements StreamInfoTask.ResultListener, InfoCallback {
        /**
         * Holds infos as they arrive and, for an error, its code then its uri, so comparing whole
         * lists checks order as well as content.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onStationInfo(StationInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(code);
            calls.add(uri);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    /** Runs the task on its own thread, waits for it and then for its callback on the main thread. */
    @SafeVarargs
    private static <P> void run(InfoTask<P, ?> task, P... params) throws Exception {
        // A new executor per run lets shutdown and awaitTermination wait for this task alone.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, params);
        executor.shutdown();
        // The bounded wait fails the test instead of hanging it if the task never ends.
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        // The task's result is posted to the main looper, so callbacks happen only on this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stationInfoFromTheStubsStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort.
        StubServer stub = new StubServer(new File("stubs/files"), 0);
        stub.station.setTitle("Tones, vol. 1");
        stub.start();
        String live = "http://127.0.0.1:" + stub.getPort() + "/live";
        // Reading a byte keeps one listener connected while the task runs, which the status
        // reports as 1 current, peak and unique listener.
        try (InputStream listener = new URL(live).openStream()) {
            listener.read();
            Recorder recorder = new Recorder();
            run(new StreamInfoTask(recorder), live);
            assertEquals(1, recorder.calls.size());
            StationInfo info = (StationInfo) recorder.calls.get(0);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(1, info.peakListeners);
            assertEquals(LiveStation.MAX_LISTENERS, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Tones, vol. 1", info.getSongTitle());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aPageThatIsNotAStatusPageGoesToOnErrorThenEmptyInfo() throws Exception {
        // An array so the handler sees the code change between the two runs.
        final int[] status = {200};
        final String page = "<html><body><h1>No status here</h1></body></html>";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html answers; the two runs below differ only in its status, 200 giving code -1
        // and 404 giving -3, each followed by StationInfo.empty().
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Recorder recorder = new Recorder();
            run(new StreamInfoTask(recorder), uri);
            status[0] = 404;
            run(new StreamInfoTask(recorder), uri);
            assertEquals(Arrays.asList(-1, uri, StationInfo.empty(), -3, uri, StationInfo.empty()),
                    recorder.calls);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio543816/playlist_0/tone.wav");
        // Tags are registered under the asset's DataSource, which the task's retriever reads.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Recorder recorder = new Recorder();
        run(new AssetInfoTask(recorder), asset);
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals("Tone Maker", info.artist);
        assertEquals("Test Tones", info.album);
        assertEquals("2001", info.year);

        String uri = "http://127.0.0.1:1/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Away");
        run(new ShoutcastInfoTask(recorder), uri);
        info = (TrackInfo) recorder.calls.get(1);
        assertEquals("Remote", info.title);
        assertEquals("Far Away", info.artist);
        // No year was registered for the remote uri, so it stays null.
        assertNull(info.year);

        // A source the retriever can't read gives null, which still ends the page's wait.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        run(new ShoutcastInfoTask(recorder), "http://127.0.0.1:1/bad.mp3");
        assertEquals(3, recorder.calls.size());
        // The unreadable source is the third call and it is null.
        assertNull(recorder.calls.get(2));
    }

    @Test
    public void aCancelledTaskCallsNothingBack() throws Exception {
        // A backlog of 1 is enough: accept below returns once the task has connected, so cancel
        // lands while the fetch is under way.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Recorder recorder = new Recorder();
            StreamInfoTask task = new StreamInfoTask(recorder);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            task.executeOnExecutor(executor, "http://127.0.0.1:" + server.getLocalPort() + "/stream");
            Socket connection = server.accept();
            task.cancel(true);
            // The fetch now fails, which would report an error and empty info were it not cancelled.
            connection.close();
            // Closing the socket and server ends the fetch instead of leaving it blocked.
            server.close();
            executor.shutdown();
            assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(recorder.calls.isEmpty());
        }
    }

    @Test
    public void blinkTaskRunsBetweenStartAndStop() {
        final int[] runs = {0};
        BlinkTask blinker = new BlinkTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(BlinkTask.INTERVAL_MILLIS * 4, TimeUnit.MILLISECONDS);
        // The second start adds no second schedule: four intervals give four runs, not eight.
        assertEquals(4, runs[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(BlinkTask.INTERVAL_MILLIS * 4, TimeUnit.MILLISECONDS);
        // After stop, four more intervals add no runs.
        assertEquals(4, runs[0]);
    }
}
