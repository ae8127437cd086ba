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

/**
 * IntentService implementation that loads, saves, expands and handles errors for a playlist.
 */
public class Audio543818_PlaylistManager extends IntentService {
    /** Current playlist in memory. */
    private static Playlist currentPlaylist = null;

    /** Object doing the loading */
    private volatile Playlist.PlaylistStore loader;

    /** Object doing the expansion */
    private volatile Playlist.Builder expander;

    /** Set to true if user cancels loading or expanding */
    private volatile boolean cancelled;

    /** Handles broadcast intents for local intents */
    private LocalBroadcastManager broadcastManager;

    /** Last action by service. Used to track loading, expanding, saving, error, etc. status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor
     */
    public Audio543818_PlaylistManager() {
        // The name labels the IntentService worker thread, which handles queued intents one at a
        // time in arrival order.
        super("Audio543818_PlaylistManager");
    }

    /**
     * Create intent to load playlist.
     * Always sets maximum acceptable age to 0 so that the stored playlist is accepted regardless of its age.
     *
     * @param context context for accessing resources
     * @param filename name of file containing playlist
     * @return intent that can be used to load a playlist file
     */
    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.action.LOAD", null,
                context, Audio543818_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    /**
     * Load a playlist in the background.
     *
     * @param filename internal storage filename of the playlist XML file
     * @param maxLoadAge max age of file to load (0 or less accepts a file of any age)
     * @return new playlist or null if playlist can't be created
     */
    private Playlist loadPlaylist(String filename, long maxLoadAge) {
        Playlist newPlaylist = null;

        // Start loading the playlist
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so the time spent loading is not
                // counted in the playlist's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // If loading was cancelled or failed, don't do anything more
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Get age of loaded playlist
                    long age = currentTime - loader.timestamp;

                    // If loaded file was too old, return without updating current playlist
                    if (maxLoadAge > 0 && (age < 0 || age > maxLoadAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // replaces currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null if the playlist was stale, missing, unreadable, cancelled or failed. When the store
        // only reports a cancel, the status stays as the caller last set it.
        return newPlaylist;
    }

    /**
     * Get prefix to each action.
     *
     * @return prefix common to all actions
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.";
    }

    /**
     * Getter for current playlist that is in memory.
     *
     * @return current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Read last status from shared preferences.
     *
     * @param context for accessing preferences
     * @return last playlist loading status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is used when no status has been stored yet.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev546104.app985278.Audio543818.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            // Stored values must match PlaylistStatus constant names, because valueOf throws
            // IllegalArgumentException for any other string. Renaming a constant therefore affects
            // values already written.
            savedStatus = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Indicate whether the service is busy expanding a playlist.
     *
     * @param context for accessing preferences
     * @return true if expanding still in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference rather than the field, so any context can query the state
        // without a reference to the service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether the service is busy loading or expanding a playlist.
     *
     * @param context for accessing preferences
     * @return true if loading or expanding is still in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether the service is busy saving or expanding a playlist.
     *
     * @param context for accessing preferences
     * @return true if saving or expanding is still in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set current (in memory) playlist.
     *
     * @param playlist new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a specified playlist to local storage.
     *
     * @param playlist what to save
     * @param filename where to save it
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If filename and playlist is valid, save playlist to internal storage
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the store is created, so onDestroy leaves this store running
            // instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);

            // Create a loader with the data needed to store the playlist
            if ((loader = new Playlist.PlaylistStore(playlist)) == null) {
                return;
            }

            // Store the playlist
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here limits the error path below to invalid input or an IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Nothing to save or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set playlist status and store in preferences.
     *
     * @param newStatus playlist action status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field supplies the STATUS extra in broadcasts and the checks in onDestroy. The
        // preference supplies the static status queries.
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    /** Broadcast that playlist saved successfully */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
     }

    /** Store string preference */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev546104.app985278.Audio543818.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor toEdit = settings.edit();
            if (toEdit != null) {
                toEdit.putString(key, value.name());
                // commit writes synchronously on the calling thread, so readStatus sees the new
                // value once this returns.
                toEdit.commit();
            }
        }
    }

    /** Broadcast an error message */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must set the status before
        // broadcasting.
        i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /* ---------- Overridden service base class methods ---------- */

    /** Service created */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must be assigned before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Service stopped */
    @Override
    public void onDestroy() {
        // Cancel loading if still going on, unless saving
        if (status != PlaylistStatus.SAVING
                && (loader != null) && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Cancel expansion if still going on
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /** Handles start requests, treating cancel requests specially */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If intent is a cancel request, treat as special case
        if ((intent != null) && "com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // Set cancel flag in case any posted load or expand actions remain
            cancelled = true;

            // Cancel loader if loading is going on
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            // Cancel expander if expansion is going on
            if (expander != null) {
                expander.cancel();
            }

            // Flag service for shutdown
            stopSelf();
        }

        // Call base class to handle normal start commands
        return super.onStartCommand(intent, flags, startId);
    }

    /** Handle specified action in background thread */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Handle any actions in the intent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports busy straight away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Attempt to load the specified playlist and broadcast the result
                    Playlist newPlaylist = cancelled ? null : loadPlaylist(filename, maxAge);
                    // Checked after loading, so a finished load still counts as cancelled. A
                    // cancelled expander left over from an earlier EXPAND also marks this load as
                    // cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        if (newPlaylist == null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            if (newPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful load.
                                currentPlaylist = newPlaylist;
                                i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the in-memory playlist, so a LOAD or setCurrentPlaylist must
                // come first.
                Playlist basePlaylist = getCurrentPlaylist();

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String baseId = basePlaylist.id;
                    // All four ids must name string-array resources. 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int urlResId = intent.getIntExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist == null) {
                            expandedPlaylist = null;
                        } else {
                            Resources r = getResources();
                            if (r == null) {
                                expandedPlaylist = null;
                            } else {
                                // Create builder using base playlist ID and title
                                expander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);

                                // Expand the playlist by setting other info from base playlist and adding audio URLs
                                if (expander != null) {
                                    final String[] audioUrls = r.getStringArray(urlResId);
                                    final String[] audioTitles = r.getStringArray(titlesResId);
                                    final String[] audioDescs = r.getStringArray(descsResId);
                                    final String[] trackTypes = r.getStringArray(typesResId);
                                    // Metadata comes from the base playlist. Only the tracks come
                                    // from resources.
                                    expander.description = basePlaylist.description;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.author = basePlaylist.author;
                                    expander.link = basePlaylist.link;
                                    expandedPlaylist = expander.addTracks(audioUrls,
                                            audioTitles, audioDescs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If expansion was cancelled, indicate error
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else {
                        // If expansion was successful, broadcast the result, otherwise an error message
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist is
                            // switched to it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // If requested, store the playlist in local storage for later reload
                            if (savePlaylist) {
                                // Runs after the EXPANDED broadcast. The status then moves on to
                                // SAVING, and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseId);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME");
                // Saves the in-memory playlist. If there is none, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev546104.app985278.Audio543818.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }
}
