/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading from a file,
 * expanding from string-array resources, and saving to a file. Each outcome is reported through
 * local broadcasts. Each status change is stored both in a volatile field and in private
 * SharedPreferences, so the static is* helpers can query progress without binding. A loaded or
 * expanded playlist goes into a static field shared with callers. A cancel intent is handled on
 * the main thread in onStartCommand: it sets flags and cancels the active store or builder, which
 * the worker checks after each step.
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

public class Audio543822_PlaylistManager extends IntentService {
    /**
     * Sent through LocalBroadcastManager; the error and not-loaded broadcasts carry EXTRA_STATUS
     * with the status name at the moment of sending.
     */
    public static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions dispatched by onHandleIntent; createLoadIntent builds the LOAD request.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of four string arrays passed together to Builder.addTracks during an expand; each
     * defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager";

    /**
     * Static, so it outlives a single service instance within the process; load and expand write
     * it on the worker thread.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread; store and builder point at the job in progress so a cancel can reach it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.Builder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so later load and expand jobs in the same
     * instance end as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    public Audio543822_PlaylistManager() {
        super("Audio543822_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check; without the extra, onHandleIntent would
     * apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543822_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored a value; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String text = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(text);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, so an expand in progress reads as busy.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared prefix of every BROADCAST_ACTION_ and ACTION_ constant above; the EXTRA_ names do not
     * start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier job. The cancel intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marking the store and cancelling the builder lets a running load or build notice
                // the cancel when it next checks.
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its store is left alone so the write can finish. Otherwise, a
        // store that is still loading or saving is marked CANCELLED. The double negation reduces
        // to: store exists and is loading or saving.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && !(!(store.isLoading() || store.isSaving())))
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Reads as: builder exists and is pending or running.
        if (!(builder == null || !(builder.isPending() || builder.isRunning())))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the intent has no
                // EXTRA_MAX_AGE_MILLISECS.
                long defaultMaxAge = 1000L * 60 * 60 * 24;
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // The load is skipped if a cancel already arrived. Afterwards, any of the
                    // three cancel signals beats the result, so a playlist finished just as a
                    // cancel arrived is dropped, not broadcast.
                    Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMilliseconds);
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, and savePlaylist later reports
                // ERROR_SAVING for it.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist target = currentPlaylist;
                final String playlistId = target != null ? target.id : null;
                Playlist playlist;
                if (target == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, target.id);
                    playlist = null;
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a cancel or onDestroy can stop the build; the id
                        // and metadata are copied from target.
                        builder = new Playlist.Builder(target.id, target.title);
                        if (builder != null) {
                            // A resource id left at 0 by a missing extra makes getStringArray
                            // throw Resources.NotFoundException.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            builder.title = target.title;
                            builder.description = target.description;
                            builder.author = target.author;
                            builder.imageUrl = target.imageUrl;
                            playlist = builder.addTracks(files, titles, descriptions, types).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // Reads as: builder exists and was cancelled. It is checked after build so a
                // cancel during addTracks or build throws the result away.
                if (!(builder == null || !(builder.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, and currentPlaylist is replaced before receivers
                    // run.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs in the same job, so status goes from EXPANDED through SAVING to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Loads into a fresh store held in the field so a cancel can mark it. On cancel it returns
     * null without setting a status, leaving the caller to report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        store = new Playlist.PlaylistStore();
        if (store != null)  {
            try {
                long nowMs = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    if (store.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long ageMs = nowMs - store.timestamp;
                // Age is measured from nowMs, taken before the load. With the one-day limit of
                // 86,400,000 and a timestamp 90,000,000 ms old, the result is STALE and null. A
                // timestamp in the future (age below 0) is also stale. A limit of 0 or less skips
                // the check.
                if (maxAgeMilliseconds > 0 && (ageMs < 0 || ageMs > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
                else {
                    result = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException ne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a new store held in the field so onDestroy sees a save in progress. SAVING is
     * set again because calls from EXPAND arrive with status EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistStore(playlist);
        if (store == null)
            return;
        try {
            store.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers set the status before broadcasting, because the broadcasts read this field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }


    /**
     * commit writes synchronously, so the new status is already stored when the broadcast that
     * follows reaches receivers calling readStatus.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either extra
     * to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
