/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread,
 * choosing the job by the intent action in onHandleIntent. Each job records its progress through
 * setStatus, which keeps the status in a volatile field and also writes it to private
 * SharedPreferences, so the static readStatus helpers can report it without a service instance.
 * Results go out as local broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist, which the expand and save jobs then work on. A cancel intent is caught in
 * onStartCommand on the main thread, which sets cancelled and marks the active store and expander
 * cancelled while a job may still be running.
 */
package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio543826_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the status, and the base of the prefix
     * returned by getActionPrefix().
     */
    private static final String EXTAUDIO_PACKAGE = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager";
    private static final String EXTAUDIO_ACTION_LOAD_PLAYLIST = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.LOAD";
    private static final String EXTAUDIO_ACTION_EXPAND_PLAYLIST = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.EXPAND";
    private static final String EXTAUDIO_ACTION_SAVE_PLAYLIST = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.SAVE";
    private static final String EXTAUDIO_ACTION_CANCEL_PLAYLIST_MANAGER = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through the LocalBroadcastManager; each broadcast built below also
     * carries CATEGORY_DEFAULT.
     */
    private static final String EXTAUDIO_PLAYLIST_SAVED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTAUDIO_PLAYLIST_ERROR = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.ERROR";
    private static final String EXTAUDIO_PLAYLIST_LOADED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXTAUDIO_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTAUDIO_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys read from request intents and written into broadcasts; they share one prefix that
     * differs from the prefix of the action strings.
     */
    private static final String EXTAUDIO_EXTRA_FILENAME = "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME";
    private static final String EXTAUDIO_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTAUDIO_EXTRA_STATUS = "com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS";
    private static final String EXTAUDIO_PLAYLIST_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTAUDIO_EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTAUDIO_EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTAUDIO_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTAUDIO_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTAUDIO_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference key under which setStatus stores the status enum's name().
     */
    private static final String STATUS_STRING = "STATUS";

    /**
     * Set in onCreate, and every broadcast method uses it, so no broadcast may be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status; //status of the current playlist job
    private volatile Playlist.PlaylistStore fileStore; //the store used to load or save the current job
    private volatile Playlist.Builder expander; //the expander used to expand the current job
    private volatile boolean cancelled; //whether the current job has been cancelled
    /**
     * Static, so it outlives a single service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist set it, and the expand and save jobs read
     * it.
     */
    private static Playlist currentPlaylist; //the current playlist

    /**
     * Builds an explicit load request. The max age of 0 turns off the age check in loadPlaylist,
     * whereas a load intent without this extra gets a one-day limit in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(EXTAUDIO_ACTION_LOAD_PLAYLIST);
        intent.setClass(context, Audio543826_PlaylistManager.class);
        intent.putExtra(EXTAUDIO_EXTRA_FILENAME, filename);
        intent.putExtra(EXTAUDIO_EXTRA_MAX_AGE_MILLISECS, (long) 0); //reload always
        return intent;
    }

    /**
     * Loads the playlist from an internal file
     * @param filename The filename of the file to load the playlist from
     * @param maxAgeMilliSecs The maximum age in milliseconds for the file (0 for no checking)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // This returns null on every failure path. Status is set to FRESH, STALE, NOT_FOUND or
        // ERROR_LOADING, except when the store ends cancelled, where it keeps the caller's
        // LOADING.
        Playlist playlist = null;
        // Kept in the field rather than a local, so onStartCommand and onDestroy can mark this
        // load cancelled while load() runs.
        fileStore = new Playlist.PlaylistStore();
        if (fileStore != null) {
            try {
                // The clock is read before load(), so the age is measured from when loading began.
                long now = System.currentTimeMillis();
				fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    if (fileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist; //loading did not complete
                }
                // Example: with maxAgeMilliSecs 86400000 (one day), a file stamped 90000000 ms ago
                // is STALE, and a timestamp later than now gives a negative age, which is also
                // STALE; with maxAgeMilliSecs 0 both checks are skipped.
                long age = now - fileStore.timestamp;
                if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist; //it is too old (or new!), so ignore it
                }
                playlist = fileStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The loaded playlist is handed to AudioService here, but currentPlaylist is set
                // only later, in broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so the result reflects the last status any
     * instance stored, and it is UNKNOWN when none has been stored yet. The stored string is
     * turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(EXTAUDIO_PACKAGE, Context.MODE_PRIVATE);
        if (settings!=null && settings.contains(STATUS_STRING)) {
            String statusString = settings.getString(STATUS_STRING, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        }
        return defaultStatus;
    }

    /**
     * Returns the SharedPreferences name followed by a dot.
     */
    public static String getActionPrefix() {
        return EXTAUDIO_PACKAGE + ".";
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Saves only when given a non-null playlist and a non-empty filename. On success it sets SAVED
     * and broadcasts the filename; every other path, bad arguments or an IOException, ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel request can reach it; onDestroy skips cancelling
            // while the status is SAVING.
            fileStore = new Playlist.PlaylistStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return; //done -> exit now
            } catch (IOException e) {
                e.printStackTrace();
                //fall through
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING); //only do this if we don't return above
        broadcastError(filename,null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each new instance starts at UNKNOWN in memory only, and the persisted value is left
        // unchanged until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown an active load is marked cancelled, but a store in use while the status is
        // SAVING is left alone.
        if ((status!=PlaylistStatus.SAVING) && (fileStore!=null) && (fileStore.isLoading() || fileStore.isSaving())) {
            fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // A pending or running expander is cancelled as well.
        if ((expander!=null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before the superclass queues it, so a
        // cancel reaches the job in progress instead of waiting behind it in the queue.
        if ((intent!=null) && EXTAUDIO_ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
            // Sets the flag that onHandleIntent checks before and after loading and expanding.
            cancelled = true;
            if (fileStore!=null) {
                fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            stopSelf(); //end this service ASAP
        }
        // The cancel intent is still passed to the superclass and therefore queued, and
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each status change is kept in memory and also written through, so readStatus in other
     * components sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_STRING,status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(EXTAUDIO_PACKAGE, Context.MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                editor.putString(key,value.name());
                // commit() writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(EXTAUDIO_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTAUDIO_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(EXTAUDIO_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The kind of error travels as the status name, so setStatus must run before this call, as
        // each caller in this class does.
        intent.putExtra(EXTAUDIO_EXTRA_STATUS, status.name());
        if (filename!=null) {
            intent.putExtra(EXTAUDIO_EXTRA_FILENAME,filename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTAUDIO_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A service is created through its no-argument constructor; the name passed here is given to
     * the IntentService worker thread.
     */
    public Audio543826_PlaylistManager() {
        super("Audio543826_PlaylistManager");
    }

    /**
     * @return the current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status queries read the persisted value rather than the instance field, so they work
     * from any component that has a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared once a job has been reported as cancelled, so no success or not-loaded broadcast
        // follows the error broadcast.
        boolean keepChecking = true;
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (EXTAUDIO_ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTAUDIO_EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent;
                // buildLoadIntent always puts 0.
                long maxAge = intent.getLongExtra(EXTAUDIO_EXTRA_MAX_AGE_MILLISECS,(long) 1000*3600*24); //one day default
                if ((filename!=null) && !"".equals(filename)) {
                    // A cancel that arrived before this job skips loading entirely, and the check
                    // below then reports it.
                    playlist = cancelled ? null : loadPlaylist(filename,maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; //no playlist passed, so we cannot do anything...
                }
                // A cancelled store or expander is reported as such. Listeners then get only
                // the error broadcast, not the not-loaded one.
                if (cancelled || ((fileStore!=null) && fileStore.isCancelled()) || ((expander!=null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    keepChecking = false;
                }
                if (keepChecking && (playlist != null)) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else if (keepChecking) { //do only inform listeners if not cancelled...
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (EXTAUDIO_ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist
                // must come first; otherwise the job ends in ERROR_EXPANDING with no playlist id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    // All four ids must be supplied, because the default 0 is never a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(EXTAUDIO_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTAUDIO_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTAUDIO_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTAUDIO_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTAUDIO_EXTRA_FILENAME);
                    // Saving after expanding needs the flag to be set and a filename that is not
                    // empty. A null filename still passes this test, and savePlaylist later
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTAUDIO_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        keepChecking = false;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel request can reach the builder while
                            // addTracks() runs.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] sourceFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander carries the current playlist's channel fields, and
                                // the resource arrays are passed to addTracks().
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;

                                // The four arrays are passed in the same order as they were read.
                                // The built playlist replaces only the local reference here;
                                // currentPlaylist changes later, in broadcastPlaylistExpanded.
                                playlist = expander.addTracks(sourceFiles, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled during addTracks() reports CANCELLED_EXPANDING, and the
                    // expanded playlist is dropped.
                    if (keepChecking && (expander != null) && expander.isCancelled()) {
                        keepChecking = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    // On success the status becomes EXPANDED before AudioService is told and
                    // before the broadcast that makes the expanded playlist current, and the
                    // optional save then works on that same object.
                    if (keepChecking && (playlist != null)) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is not the final stored status when this runs.
                            savePlaylist(playlist, filename);
                        }
                    } else if (keepChecking) { //playlist was not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (EXTAUDIO_ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist when its arguments are valid;
                // with no current playlist or no filename, the job ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTAUDIO_EXTRA_FILENAME));
            } else if (EXTAUDIO_ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                //already handled in onStartCommand() so nothing to do here...
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(EXTAUDIO_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For a load, this is the only place where currentPlaylist is set.
        currentPlaylist = playlist;
        intent.putExtra(EXTAUDIO_EXTRA_FILENAME, filename);
        intent.putExtra(EXTAUDIO_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(EXTAUDIO_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the reason nothing was loaded, such as NOT_FOUND, STALE or
        // ERROR_LOADING from loadPlaylist.
        intent.putExtra(EXTAUDIO_EXTRA_STATUS, status.name());
        intent.putExtra(EXTAUDIO_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;
        intent = new Intent();
        intent.setAction(EXTAUDIO_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the expanded playlist current, so later expand or save jobs start from it.
        currentPlaylist = playlist;
        intent.putExtra(EXTAUDIO_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }


}
