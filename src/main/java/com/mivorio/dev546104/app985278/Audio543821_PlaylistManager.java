/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Each phase is written both to a volatile field
 * and to a private SharedPreferences entry, so the static query methods can read it from any
 * context without a reference to the service. The current playlist lives in a static field: a load
 * or setLoadedPlaylist must fill it before expand or save can act on it. Cancel requests are
 * handled on the main thread in onStartCommand, which marks the current store and builder
 * cancelled so the worker's checks after each step take their cancelled branches.
 */
package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543821_PlaylistManager extends IntentService {

    /**
     * The preferences name also serves as the prefix for actions and broadcasts, while extras use
     * their own prefix.
     */
    private final static String PREFS_NAME = "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager";
    private final static String PREFS_KEY_STATUS = "STATUS";

    private final static String ACTION_PREFIX = PREFS_NAME + ".";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_PREFIX = PREFS_NAME + ".";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private final static String EXTRA_PREFIX = "com.mivorio.dev546104.app985278.PlaylistManager.";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING ="com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the int arithmetic does not
     * overflow before widening to long.
     */
    private final static long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always supplies 0
     * instead.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save so that onStartCommand and onDestroy can reach the store in
     * use from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.Builder expander;
    /**
     * Once set, it stays true for the rest of this service instance, so intents handled afterwards
     * take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio543821_PlaylistManager() {
        super(Audio543821_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return
            new Intent(ACTION_LOAD, null, context, Audio543821_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until setStatus has written the key; the stored string is an enum constant
     * name written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect at once instead of waiting in the work queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service, and onDestroy then cancels any running
            // store or builder as well.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish because savePlaylist sets SAVING before writing; only
        // other store activity is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // When already cancelled, the disk is not touched and the cancelled branch
                    // below runs.
                    final Playlist loaded = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
                    // expander keeps the builder from the last expand, so a builder cancelled
                    // there also routes this load to the cancelled branch.
                    if (cancelled
                    		|| (loader != null && loader.isCancelled())
                    		|| (expander != null && expander.isCancelled())
                    		) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers that call getLoadedPlaylist see
                            // the new playlist.
                            loadedPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status carries the reason loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails at once, and the error broadcast then carries
                    // no filename extra for null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals((action))) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because !"".equals(null) is true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpaning =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        expanded = null;
                        // Returning leaves the status at CANCELLED_EXPANDING, and no expansion is
                        // attempted.
                        return;
                    } else {
                        expanded = expandPlaylist(oldPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    		// Only the builder's flag is checked here, so a cancel arriving during
                    		// expansion is seen through expander.cancel().
                    		if (expander != null && expander.isCancelled()) {
                    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    			broadcastError(null, oldPlaylistId);
                    		} else if (expanded != null) {
                    			setStatus(PlaylistStatus.EXPANDED);
                    			// AudioService receives the expanded playlist before loadedPlaylist
                    			// is replaced.
                    			AudioService.onPlaylistExpanded(expanded);
                    			if (expanded != null) {
                    				final Intent broadcast = new Intent();
                    				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    				// Replaced before the broadcast so receivers read the expanded
                    				// playlist through getLoadedPlaylist.
                    				loadedPlaylist = expanded;
                    				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    				broadcastManager.sendBroadcast(broadcast);
                    			}
                    			// The save runs after the EXPANDED broadcast and moves the status
                    			// on to SAVING, then to SAVED or ERROR_SAVING.
                    			if (saveAfterExpaning) {
                    				savePlaylist(expanded, filename);
                    			}
                    		} else {
                    			setStatus(PlaylistStatus.ERROR_EXPANDING);
                    			broadcastError(null, oldPlaylistId);
                    		}
                } else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null loadedPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Leaves the status at FRESH, STALE, ERROR_LOADING or NOT_FOUND, which the caller reports. If
     * the store was cancelled, the status stays LOADING and null is returned, and the caller
     * detects this through loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before reading, so time spent loading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long storedPlaylistAge = now - loader.timestamp;
                    // Example: with maxAge 86,400,000, a playlist stored two hours earlier has age
                    // 7,200,000 and is fresh, while one stored 25 hours earlier is stale. A
                    // timestamp in the future gives a negative age, which is stale unless maxAge
                    // is 0 or less.
                    if (maxAgeMillis <= 0L || (storedPlaylistAge >= 0L && storedPlaylistAge <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the same id and title, copies the description, author, image and
     * link, and adds tracks from four parallel string-array resources. The builder is kept in
     * expander so a cancel can reach it while addTracks and build run.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionResId, int trackTypesResId) {
        Playlist expanded = null;
        Resources res = getResources();
        if (playlist != null && res != null) {
            expander = new Playlist.Builder(playlist.id, playlist.title);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Reads the volatile field once, so every step below uses the same builder.
                final Playlist.Builder builder = expander;
                builder.description = playlist.description;
                builder.author = playlist.author;
                builder.imageUrl = playlist.imageUrl;
                builder.link = playlist.link;
                expanded =
                    builder.addTracks(files, titles, descriptions, trackTypes)
                        .build();
            }
        }
        return expanded;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the error broadcast. Every
     * path sends exactly one broadcast, either SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces loader so that cancel and onDestroy act on this save.
            loader = new Playlist.PlaylistStore(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning skips the error reporting below, which runs only on rejected input
                    // or an IOException.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcasts built right after use the new value. commit writes
     * synchronously on the worker thread, so a later getStatus reads this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
