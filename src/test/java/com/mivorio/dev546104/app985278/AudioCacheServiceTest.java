/*
 * Tests AudioCacheService and the IntentServices it starts (FileDownloader, AudioCacheLoader and
 * AudioCacheSaver) against a local stub HTTP server, recording the local broadcasts they send. The
 * service is created once per test and then fed intents through its controller. Work it hands off
 * is found in Robolectric's list of started services and run by hand, so each test fixes the order
 * of downloads, loads and saves. The cache registry is reached statically by index file name, so
 * tearDown clears the default key. Some steps finish on other threads, so broadcast and a few
 * loops poll for up to five seconds.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix on which every action, extra and broadcast name below is built.
     */
    private static final String P = "com.mivorio.dev546104.app985278.";

    private Application app;
    private StubServer stub;
    private ServiceController<AudioCacheService> controller;
    /**
     * Every local broadcast the recorder saw, in arrival order. broadcast() returns the earliest
     * match, so a test that needs a fresh one must clear this list first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 is passed and url() reads the port back from the stub, so no test depends on a
        // fixed port.
        stub = new StubServer(new File("stubs/files"), 0);
        stub.start();
        IntentFilter filter = new IntentFilter();
        // Only these six AudioCache broadcasts are recorded.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // With the default category in the filter, broadcasts carrying it still match; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the static entry for the default index so a cache map can't carry over into the
        // next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        stub.stop();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + stub.getPort() + "/" + name;
    }

    private Intent download(String url) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        return intent;
    }

    /**
     * Creates the service only on the first call. Every later call sends its intent to the same
     * instance with start id 1, so state builds up across calls within one test.
     */
    private AudioCacheService start(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** The next service the app started of the given class (earlier ones of other classes are skipped). */
    private Intent started(Class<?> service) {
        Intent intent;
        // Reading drains Robolectric's queue, so services of other classes passed over here can't
        // be found by a later call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        fail("no " + service.getSimpleName() + " started");
        return null;
    }

    /** The IntentService as Android creates it, with the intent the app started it with handled. */
    private <T extends android.app.IntentService> T handle(Class<T> service, Intent intent) {
        // Idling the main looper afterwards delivers work the worker posted to the main thread,
        // such as local broadcasts.
        T worker = Robolectric.buildIntentService(service, intent).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        return worker;
    }

    private Intent broadcast(String action) {
        // Polls for five seconds, idling the main looper on each pass, because broadcasts sent
        // from worker threads reach the recorder only when that looper runs.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    return intent;
                }
            }
            Thread.yield();
        }
        fail("no " + action + " broadcast");
        return null;
    }

    @Test
    public void downloadFromStubIsCachedAndStartsAutoplay() {
        String track = url("tone.wav");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        Intent request = download(track);
        request.putExtra(P + "extra.AUTOPLAY", true);
        // The autoplay extra carries a PendingIntent for AudioService's PLAY action, which the
        // test expects to be started once the file is downloaded.
        request.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        AudioCacheService service = start(request);
        // Right after the start command the item is only queued; the download waits until the test
        // runs the started FileDownloader.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(track).state);

        handle(FileDownloader.class, started(FileDownloader.class));

        Intent done = broadcast("DOWNLOADED");
        File file = new File(service.getFilePath(track));
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        // The cached copy must be exactly 2444 bytes, the length expected of the stub's tone.wav.
        assertEquals(2444, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(track).state);
        assertTrue(service.isCached(track));
        assertEquals(P + "audio.action.PLAY", started(AudioService.class).getAction());
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file and leaves the service out of the foreground.
        start(download(track));
        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelSkipsTheQueuedDownloadOnly() {
        String track = url("tone.wav");
        String other = url("episode1.wav");
        // Two downloads are started before either runs, and each hands one intent to
        // FileDownloader.
        AudioCacheService service = start(download(track));
        Intent first = started(FileDownloader.class);
        start(download(other));
        Intent second = started(FileDownloader.class);

        // cancelDownload starts a third FileDownloader intent, which is read back just below and
        // delivered through onStartCommand with start id 3.
        service.cancelDownload(track);
        // One downloader gets the cancel as Android delivers it, then works through its queue.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, first).create().get();
        downloader.onStartCommand(started(FileDownloader.class), 0, 3);
        downloader.onHandleIntent(first);
        downloader.onHandleIntent(second);
        // The cancel itself was queued last, on the downloader's own thread: it downloads nothing.
        long end = System.currentTimeMillis() + 5000;
        // stopSelf with id 3 shows that the downloader's own thread has handled the cancel;
        // waiting for it keeps the state checks from running too early.
        while (shadowOf(downloader).getStopSelfId() != 3 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Only the cancelled source ends CANCELLED with no file, while the other download
        // completes.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(track).state);
        assertFalse(new File(service.getFilePath(track)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(other).state);
        assertTrue(new File(service.getFilePath(other)).exists());
    }

    @Test
    public void cancelWithoutExtrasLeavesTheQueuedDownload() {
        String track = url("tone.wav");
        AudioCacheService service = start(download(track));
        Intent request = started(FileDownloader.class);

        // A cancel with no source stops whatever runs, and nothing does yet.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // Start id 2 with no FROM_URI extra, so this cancel names no source.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 2);
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        // The request handled after the cancel still completes.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(track).state);
    }

    @Test
    public void downloadsBeforeTheFirstKeyAreKeptUnderIt() {
        String track = url("tone.wav");
        AudioCacheService service = start(download(track));
        handle(FileDownloader.class, started(FileDownloader.class));

        // A page binds and names a cache file that was never saved.
        service.setCurrentKey("audio_cache.dat");
        // Naming the key starts a loader. Once it has run, the earlier download is still cached
        // and the registry holds a map under that key.
        handle(AudioCacheLoader.class, started(AudioCacheLoader.class));

        assertTrue(service.isCached(track));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(track));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String track = url("tone.wav");
        AudioCacheService service = start(download(track));
        handle(FileDownloader.class, started(FileDownloader.class));
        File file = new File(service.getFilePath(track));
        assertTrue(file.exists());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", track);
        start(delete);

        assertEquals(track, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
        assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
    }

    @Test
    public void missingFileOnTheServerEndsInError() {
        String track = url("missing.wav");
        AudioCacheService service = start(download(track));
        handle(FileDownloader.class, started(FileDownloader.class));

        Intent error = broadcast("ERROR");
        assertEquals(track, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(track).state);
        assertFalse(service.isCached(track));
        assertFalse(new File(service.getFilePath(track)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void indexIsSavedAndLoadedBackWithAPagesPreload() throws Exception {
        String track = url("tone.wav");
        // START brings the service up with no download, so the key and its loader are handled
        // before the first download.
        AudioCacheService service = start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        service.setCurrentKey("audio_cache.dat");
        handle(AudioCacheLoader.class, started(AudioCacheLoader.class));
        start(download(track));
        handle(FileDownloader.class, started(FileDownloader.class));
        // The finished download saves the index.
        handle(AudioCacheSaver.class, started(AudioCacheSaver.class));
        // SAVED names the index file, which now exists in the app's private files.
        assertEquals("audio_cache.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A page's own index from before, written by the saver as well.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        legacy.setFileName("http://example.invalid/old.mp3", "old.mp3");
        legacy.setDownloaded("http://example.invalid/old.mp3", true);
        AudioCacheService.registerCache("Audio543816_cache.dat", legacy);
        Intent save = new Intent(app, AudioCacheSaver.class);
        save.putExtra(P + "extra.FILENAME", "Audio543816_cache.dat");
        handle(AudioCacheSaver.class, save);
        // Unregistering leaves the written file as the only copy of that index.
        AudioCacheService.registerCache("Audio543816_cache.dat", null);

        // A new process: the registry is empty and the service reads the index back.
        controller.destroy();
        controller = null;
        // With the default key cleared too, the loader has to rebuild the main index from its
        // file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        broadcasts.clear();
        service = start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        service.setCurrentKey("audio_cache.dat");
        // Two loaders are now queued. The first, run at once, restores the default index; the
        // second merges the other page's older index.
        service.preload("Audio543816_cache.dat");
        handle(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(track).state);
        // The restored item's fileName resolves through getFilePath to a file that still exists.
        assertTrue(new File(service.getFilePath(service.getItem(track).fileName)).exists());

        handle(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertTrue(service.isCached("http://example.invalid/old.mp3"));
        assertTrue(service.isCached(track));
        long end = System.currentTimeMillis() + 5000;
        // The merged legacy file is deleted, possibly off the main thread, so the test polls up to
        // five seconds for it to disappear.
        while (app.getFileStreamPath("Audio543816_cache.dat").exists() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertFalse(app.getFileStreamPath("Audio543816_cache.dat").exists());
        // Merged once: a later preload of the same file starts no loader.
        service.preload("Audio543816_cache.dat");
        // The repeated preload started no service of any class.
        assertNull(shadowOf(app).getNextStartedService());
        // The default map stays registered after the merge.
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
    }
}
