/*
 * Drives AudioService under Robolectric with start intents, as the pages and the system send them,
 * and checks playback through the local broadcasts it sends and through its getters. setUp gives
 * the shadow MediaPlayer a duration for the bundled asset and the two remote uris so each can
 * prepare, records state, position, text, track and error broadcasts in a list, and binds the
 * service. Each test then sends an action and idles the main looper, so preparation, completion
 * and position updates happen in simulated time. lastState and lastExtra read only the latest
 * matching broadcast, so earlier ones never disturb a check.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action and extra name in this test starts with this prefix.
     */
    private static final String P = "com.mivorio.dev546104.app985278.";
    /**
     * Every registered source plays this long, so idling this many millis from any position at or
     * after 0 reaches the track's end.
     */
    private static final int DURATION = 1000;
    /**
     * The first entry is the bundled tone, typed "asset" in newPlaylist; the other two are remote
     * and typed "file".
     */
    private static final String[] URIS = {"tone.wav", "http://127.0.0.1:8765/one.wav", "http://127.0.0.1:8765/two.wav"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts pile up here in arrival order for the whole test and are never cleared.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Robolectric names a file descriptor by its identity: key it by its offset instead, so
        // the test can register the asset the service opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The offset-keyed transform makes this descriptor map to the same DataSource the service
        // builds when it opens the asset itself.
        AssetFileDescriptor asset = app.getAssets().openFd("Audio543816/playlist_0/tone.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Starts at 1 because index 0 is the asset registered above.
        for (int i = 1; i < URIS.length; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[i]),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[]{"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An IntentFilter rejects an intent that carries a category the filter lacks, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // A fresh playlist each test, so repeat modes and player state never leak between tests.
        playlist = newPlaylist();
        controller = Robolectric.buildService(AudioService.class).create();
        // Bound as the pages bind it: the service comes out of the ServiceBinder.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The service is read back through the binder's reference, so the instance under test is
        // the one a binding page gets.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
    }

    private static Playlist newPlaylist() {
        return new Playlist.Builder("Audio543816", "Audio543816/playlist_0")
                .addTracks(URIS, new String[]{"Zero", "One", "Two"}, new String[3],
                        new String[]{"asset", "file", "file"})
                .build();
    }

    /**
     * An index of -2 sends no TRACK_INDEX extra; idle(0) then runs what the command posted without
     * moving the clock.
     */
    private void start(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        // Cleared so a failure earlier in the test can't count against this play.
        service.errorCount = 0;
        service.setAutoStart(false);
        start(service.getPlayAction(), index);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the state of the last STATE_CHANGED broadcast, or null if none has arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    /**
     * Like lastState for any action and extra, keeping the value of the last match.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                value = intent.getStringExtra(P + "extra." + extra);
            }
        }
        return value;
    }

    @Test
    public void playsPausesResumesAdvancesAndStops() throws IOException {
        play(0);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Zero", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(DURATION, service.getDuration());
        idle(300);
        // With the source 1000 ms long, 300 ms of idle moves the position from 0 to 300.
        assertEquals(300, service.getPosition());

        start(service.getPauseAction(), -2);
        assertEquals("Paused", lastState());
        // Time passing while paused leaves the position alone, so resuming finds it still at 300.
        idle(300);
        play(0);
        assertEquals("Playing", lastState());
        assertEquals(300, service.getPosition());

        // At its end the track gives way to the next one, streamed from its uri.
        idle(DURATION);
        // Playing resumed at 300, so 700 of the 1000 ms end track 0 and the next item, index 1,
        // starts.
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying() && service.isStreaming());

        // A track the audio cache holds is played from its file, not streamed.
        File file = new File(app.getCacheDir(), "two.wav");
        assertTrue(file.createNewFile());
        AudioCacheMap.setCacheDir(app.getCacheDir().getPath());
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(URIS[2], file.getName());
        cache.setDownloaded(URIS[2], true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Streaming URIS[2] is made to fail, so the playing checked below can only come from the
        // cached file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("not streamed"));
        start(service.getNextAction(), -2);
        assertTrue(service.isPlaying() && !service.isStreaming());
        // Clears the registered map so later tests start without it.
        AudioCacheService.registerCache("audio_cache.dat", null);

        start(service.getStopAction(), -2);
        assertEquals("Stopped", lastState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Under each mode: NEXT from the last track, PREVIOUS from the first, and a track's end.
        int[][] expected = {
                // next from 2, previous from 0, end of 1, end of 2 (-1: stopped)
                {2, 0, 2, -1},   // OFF
                {2, 0, 1, 2},    // ONE_TRACK
                {0, 2, 2, 0},    // ALL_TRACKS
        };
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            int[] want = expected[mode.ordinal()];
            playlist.repeatMode = mode;
            play(2);
            start(service.getNextAction(), -2);
            assertEquals(mode + " next", want[0], playlist.getCurrentIndex());
            play(0);
            start(service.getPreviousAction(), -2);
            assertEquals(mode + " previous", want[1], playlist.getCurrentIndex());
            play(1);
            idle(DURATION);
            assertEquals(mode + " end", want[2], playlist.getCurrentIndex());
            play(2);
            idle(DURATION);
            // A -1 in the table means the end of the last track stops playback.
            assertEquals(mode + " end of last", want[3] == -1, service.isStopped());
            if (want[3] != -1) {
                assertSame(mode + " end of last", playlist.getItem(want[3]), service.getCurrentItem());
            }
        }
    }

    @Test
    public void deferredPlayStartsWhenItsPlaylistIsLoaded() throws Exception {
        Intent load = new Intent(P + "Audio543816.PlaylistManager.action.LOAD", null, app,
                Audio543816_PlaylistManager.class);
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYLIST_ID", "Audio543816");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio543816.PlaylistManager.");
        intent.putExtra(P + "extra.TITLE", "Two");
        // The service, lacking the list, is expected to fire this PendingIntent to have the
        // manager load it, which the next check sees as the next started service.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        // The managers call the hooks on their worker threads; another list's id is ignored.
        Playlist other = new Playlist.Builder("Audio543817", "x").addTracks(URIS, null, null,
                new String[]{"asset", "file", "file"}).build();
        // The hook is static and called off the main thread; the list with another id comes first
        // and must not be taken.
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(playlist);
        });
        worker.start();
        worker.join();
        // Runs on the main thread what the hook handed over, so the matching list is adopted and
        // index 2 plays.
        idle(0);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals("Playing", lastState());

        // A list the manager could not load ends the wait with an ERROR.
        start(service.getStopAction(), -2);
        // Resent with a new start id after a stop, so the service waits on the load again.
        controller.withIntent(intent).startCommand(0, 2);
        Intent notLoaded = new Intent(P + "Audio543816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        idle(0);
        // A list arriving after the not-loaded broadcast must not restart playback.
        AudioService.onPlaylistLoaded(newPlaylist());
        idle(0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_service_playlist_not_loaded), lastExtra("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void unplayableTrackIsReportedAsError() {
        // Preparing URIS[2] now throws, so play(2) can't prepare the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("gone"));
        play(2);
        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.audio_service_unable_to_play, "Two"), lastExtra("ERROR", "ERROR_MESSAGE"));
        // play reset the count to 0, so exactly one failure was counted.
        assertEquals(1, service.errorCount);
    }
}
