package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    /** Records what a task calls back, in order. */
    static class Recorder implements StreamInfoTask.ResultListener, InfoCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onStationInfo(StationInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            calls.add(code);
            calls.add(html);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    /** Runs the task on its own thread, waits for it and then for its callback on the main thread. */
    @SafeVarargs
    private static <P> void run(InfoTask<P, ?> task, P... params) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, params);
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFile() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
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
        assertNull(info.year);

        // A source the retriever can't read gives null, which still ends the page's wait.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        run(new ShoutcastInfoTask(recorder), "http://127.0.0.1:1/bad.mp3");
        assertEquals(3, recorder.calls.size());
        assertNull(recorder.calls.get(2));
    }

    @Test
    public void aCancelledTaskCallsNothingBack() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Recorder recorder = new Recorder();
            StreamInfoTask task = new StreamInfoTask(recorder);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            task.executeOnExecutor(executor, "http://127.0.0.1:" + server.getLocalPort() + "/stream");
            Socket connection = server.accept();
            task.cancel(true);
            // The fetch now fails, which would report an error and empty info were it not cancelled.
            connection.close();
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
        assertEquals(4, runs[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(BlinkTask.INTERVAL_MILLIS * 4, TimeUnit.MILLISECONDS);
        assertEquals(4, runs[0]);
    }
}
