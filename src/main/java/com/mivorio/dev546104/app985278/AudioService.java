/*
 * Drives one MediaPlayer at a time through the Preparing, Playing, Paused and Stopped states.
 * onStartCommand turns action intents into play, pause, stop and skip calls; playTrack builds a
 * fresh player for each track; and the MediaPlayer callbacks advance, stop or fail it. Each state
 * change goes through setState, which also copies the state into the playlist. A PLAY that carries
 * a load intent is parked in pendingPlaylistId, pendingIndex and autoStart. It stays parked until
 * deliver posts the matching playlist to the main thread, or until a manager broadcast, a
 * cancelled intent or setAutoStart(false) clears it.
 */
package com.mivorio.dev546104.app985278;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a page's playlist with MediaPlayer. The pages bind it (getting a ServiceBinder) to hand it
 * their playlist and read its state, and start it with the action intents of its getters. The
 * deferred PLAY that AudioCacheService fires after a download carries a PendingIntent that loads
 * the playlist; the loaded list arrives through the static onPlaylistLoaded hook. Every change is
 * reported as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in EXTRA_STATE and mirrored into Playlist.playerState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * This prefix is shared by every action, extra and broadcast name below.
     */
    private static final String P = "com.mivorio.dev546104.app985278.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * These are sent through the local broadcast manager, each with CATEGORY_DEFAULT added by
     * newBroadcast.
     */
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /** The shared cache file the pages open when they bind AudioCacheService. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The running service; set and read on the main thread only. */
    private static AudioService instance;

    /** Failed starts since the last handover; the pages reset it when they hand over a list. */
    public int errorCount;

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private MediaPlayer player;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in onPrepared and cleared in releasePlayer; getPosition, getDuration and seekTo touch
     * the player only while it is true.
     */
    private boolean prepared;
    private volatile boolean streaming;
    private String nowPlayingText = "";
    /**
     * Taken from EXTRA_PLAYER_TYPE of each start intent, keeping the previous value when the extra
     * is absent, and echoed in every state broadcast.
     */
    private int playerType;
    // A deferred PLAY waiting for its playlist. autoStart false drops it.
    private boolean autoStart;
    /**
     * The PLAYLIST_ID that the deferred PLAY waits for; takePendingPlaylist accepts only a
     * playlist with this id.
     */
    private String pendingPlaylistId;
    /**
     * The track index of the deferred PLAY, where -1 means the playlist's current track.
     */
    private int pendingIndex;
    /**
     * Registered only while a deferred PLAY waits; clearPending unregisters it.
     */
    private BroadcastReceiver playlistManagerReceiver;

    /** Called on a playlist manager's worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called on a playlist manager's worker thread with a freshly expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // Posting to the main looper makes takePendingPlaylist run on the same thread as
        // onStartCommand and clearPending. A playlist that arrives while no service instance
        // exists is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePendingPlaylist(playlist);
                }
            }
        });
    }

    /** The file AudioCacheService holds for uri, or null when it has none. */
    static File getCachedFile(String uri) {
        // Only the shared audio_cache.dat map is consulted. An unregistered map, an uncached uri
        // or a file that is gone from disk all give null, and playback then streams the uri.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cache != null && uri != null && cache.isCached(uri)) {
            File file = new File(cache.getFilePath(uri));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // deliver reaches the service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points at this service, so a newer instance keeps
        // its reference.
        if (instance == this) {
            instance = null;
        }
        // Any manager receiver that is still registered is removed before the player is released.
        clearPending();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A restart with a null intent, or an intent without an action, does nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // This is read before the dispatch, so the state broadcasts of this command already carry
        // the new type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // The index is -1 when the extra is absent, and play treats -1 as the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (ACTION_PLAY.equals(action)) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                awaitPlaylist(intent, index, loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only from Playing; in any other state the intent is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Stops playback and then the service itself; onDestroy then clears the pending state
            // and the player.
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, nothing changes and the current track keeps its state.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the load intent and waits for the playlist with the PLAYLIST_ID. The manager's
     * PLAYLIST_NOT_LOADED or ERROR broadcast (under PLAYLIST_MANAGER_PREFIX) ends the wait.
     */
    private void awaitPlaylist(Intent intent, int index, PendingIntent loadIntent) {
        // Any earlier deferred PLAY and its receiver are dropped first, so only the latest request
        // can start.
        clearPending();
        pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        pendingIndex = index;
        autoStart = true;
        // The title is shown at once as the now-playing text, before any track is loaded.
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no receiver is registered, and only a cancelled intent can end the wait
        // early.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Once the wait has ended (autoStart is false), a late failure broadcast is
                    // ignored.
                    if (autoStart) {
                        clearPending();
                        broadcastError(getString(R.string.audio_service_playlist_not_loaded));
                    }
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            broadcastError(getString(R.string.audio_service_playlist_not_loaded));
        }
    }

    private void takePendingPlaylist(Playlist loaded) {
        // A playlist is taken only while a deferred PLAY is waiting and the ids match; any other
        // delivered playlist is ignored.
        if (autoStart && loaded != null && pendingPlaylistId != null
                && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingIndex;
            clearPending();
            // setPlaylist swaps the list without touching the player, so play then compares the
            // item at the index with currentItem.
            setPlaylist(loaded);
            play(index);
        }
    }

    private void clearPending() {
        autoStart = false;
        pendingPlaylistId = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * -1 means the playlist's current track, or the first. The track already in the player is
     * resumed when paused and left alone when playing or preparing.
     */
    private void play(int index) {
        // A missing or empty playlist makes PLAY do nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, a current index of -1 on a fresh playlist becomes 0, the first track.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // areSame matches on uri, type and title, so a reloaded playlist does not restart the
        // track already in the player.
        if (item != null && player != null && state != PlaybackState.Stopped
                && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            // A different item, the Stopped state or no player all start over with a new
            // MediaPlayer.
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // Every caller has checked the playlist for null before this call.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released first, so any late callbacks from it no longer match player
        // and are ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Assets are never looked up in the cache. Other items use the cached file when one exists
        // and otherwise stream from the uri.
        File cached = item.isAsset() ? null : getCachedFile(item.uri);
        streaming = !item.isAsset() && cached == null;
        // TRACK_CHANGED goes out before the Preparing state, so listeners learn of the new item
        // first.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null ? item.title : "");
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3". With no folder, the uri alone is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cached != null) {
                player.setDataSource(cached.getAbsolutePath());
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation is asynchronous: onPrepared starts playback, and onError calls fail.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp == player) {
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
            // The starting position is broadcast once; after that, positions are sent only from
            // seekTo.
            broadcastPosition(mp.getCurrentPosition());
        }
    }

    /** At a track's end the playlist picks the next one by its repeat mode and order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When next returns false the playlist has ended, and playback stops without an error.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    private void fail() {
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The failed item's title, or "" when it has none, is put into the error message.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        broadcastError(getString(R.string.audio_service_unable_to_play, title));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared first, so getPosition and getDuration return -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied into the playlist as well, so code holding the playlist sees it
        // without a broadcast.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With auto-start off, a deferred PLAY still waiting for its playlist is dropped. */
    public void setAutoStart(boolean autoStart) {
        // Turning auto-start off clears the pending request. Turning it on only sets the flag and
        // does not bring back a request that was cleared.
        if (!autoStart) {
            clearPending();
        }
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The item in the player, which can differ from the playlist's current item. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** True once the track in the player is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track is played from its uri rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The new position is broadcast at once rather than waiting for the player to finish
            // seeking.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Bound pages build their start intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
