/*
 * Shows one page's playlist of audio tracks in a list with playback controls, driving playback
 * through the bound AudioService and showing each track's cache state from the bound
 * AudioCacheService. The list is built straight from resource arrays or, when expandable, from
 * Audio543820_PlaylistManager, which the page starts with LOAD, EXPAND and SAVE intents and which
 * answers through local broadcasts handled by PlaylistManagerReceiver. The playlist field is the
 * shared state: service callbacks, receivers and menu handlers replace it or sync it with the
 * service's list, and most UI updates first check isServicePlayingPlaylist. Track details come
 * from background tasks that feed a pair of managed dialogs, and setting a track as ringtone,
 * notification or alarm sound passes write-settings and storage permission steps before
 * SetRingtoneService is started.
 */
package com.mivorio.dev546104.app985278;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio543820 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The list of tracks; refreshPlaylistView attaches its PlaylistAdapter on first use, and many
     * handlers call notifyDataSetChanged on its adapter after a state change so the rows redraw.
     */
    protected RecyclerView playlistView;

    /**
     * True while the track info dialog is meant to be on screen. showTrackInfo and
     * TrackInfoCallback set it, and the dialog's OK and cancel handlers clear it. It is saved with
     * the instance state so onPrepareDialog fills the dialog again after recreation, and in
     * onCreate it also forces a load tolerance of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState reads it from the live
     * scroll view, onPrepareDialog applies it with a posted scrollTo, and each new result resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * The texts onPrepareDialog shows in the track info dialog; a null or empty value hides that
     * section. They are filled by applyTrackInfo or TrackInfoCallback and survive recreation
     * through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before
     * showDialog(DIALOG_GETTING_INFO_PROGRESS), read by onPrepareDialog to pick the fetch task,
     * and cleared when a result arrives, the fetch is cancelled or the asset cannot be opened.
     * Saved as a parcelable, so a recreated page starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last live stream uri whose status lookup ended in ERROR_HTTP or ERROR_NOT_STATUS_PAGE; a
     * live item with this uri is not looked up again. Declared volatile so a write made by the
     * lookup listener on one thread is seen by reads on another.
     */
    volatile String lastBadStreamUri;
    private View trackInfoView;

    /**
     * -1 means not yet resolved; onCreate fills it from AppName.getResId.
     */
    int appNameRes = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index waiting for a permission or
     * write-settings answer; -1 means nothing is waiting. Every answer path resets both to -1, so
     * a late answer cannot act on an old row.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO_PROGRESS = 3;

    /**
     * The page's own list. It may be swapped for the service's instance in onServiceConnected when
     * both hold the same tracks, or replaced by the manager's list when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Set only on a fresh start from the notification; once the service is bound, track 0 is
     * played if nothing else was asked for, and the flag is cleared so it fires once.
     */
    private boolean refreshPending;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever handles it first, and set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so mode prompts replace each other's text rather than
     * stacking up.
     */
    private Toast toast = null;

    /**
     * Read from PodcastPreferences in onStart on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Gates for the context menu: an entry is added in onCreateItemContextMenu, and acted on in
     * onContextItemSelected, only while its flag is true. All start as true here.
     */
    private boolean alarmAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Used to read and restore the first visible row in saveListPosition and restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether the parent named "material" can be reached
        // from this page.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private static boolean initialized = true;

    private static String getEventName() {
        // Builds the event name from a fixed text: "Audio" + "_event" lower-cased gives
        // "audio_event".
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Both references are filled by the ServiceConnection callbacks below and stay null until the
     * bind completes, so every use checks them first.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * serviceBinding is true from the bindService calls in onStart until onStop, serviceBound from
     * onServiceConnected until a disconnect or onStop. onStart binds only when both are false, and
     * onStop unbinds when either is true, so each start binds once and each stop unbinds once.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Receivers are non-null only while registered: onStart registers one only when its field is
     * null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingTask;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the refresh action was asked for before the menu item existed. showRefreshAction
     * sets it, onCreateOptionsMenu replays it once refreshMenuItem is found, hideRefreshAction
     * clears it, and it is kept across recreation in the saved state.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable list. Without
     * it the item is removed and refreshMenuItem is null.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a list the manager must expand; decides between loading
     * through the manager and building from resources, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    /**
     * The display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The sync task started on each cache bind; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The task reads the activity's fields directly from its worker thread rather than taking
         * copies.
         */
        Audio543820 activity = Audio543820.this;

        /**
         * Walks the playlist and corrects each item's cache flag and status, returning true when
         * any call that changes them ran. With the player bound it also clears play-state marks
         * left on items that are no longer current and writes the live player state onto the
         * current item. Returns false at once when there is no playlist or the cache service is
         * not bound, and stops early once cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... dummy) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the service plays this same list does a current item exist;
                    // otherwise AudioItem.empty() stands in, so no item compares as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Null items are skipped, and the cancel check runs before each item so onStop
                    // can end the walk quickly.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned item stays pinned only while the cache is usable and its
                            // cached file still exists; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The status is read from the CacheItem fetched above for this uri.
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued download is pushed again only while a network is up, and
                            // only for items that can be cached and are not live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !itemIsCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current item the player's live state wins: playing a stream sets
                        // STREAMING, playing otherwise sets PLAYING, paused sets PAUSED. In any
                        // other player state the continue leaves both the status and the changed
                        // flag untouched.
                        if (samePlaylist && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // activity.audioService == null
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A pinned item whose file is still usable needs no change and
                                // skips the changed flag.
                                if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                // Items neither pinned nor DOWNLOADED need no correction here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the view
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without disk access when the cache service is unbound or the name is null or empty;
     * otherwise asks the service for the file's path and checks that the file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. With no list in
     * the service the new one is installed as is. When the service's list is not the very object
     * held in playlist, it must hold the same tracks or nothing happens; the index is then taken
     * from the service's list when it still points at the service's current item, else found in
     * the new list by item and then by uri, and applied only if valid. The player state is copied
     * and the service's error count reset.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            int currentIndex;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 3 but its current item is another
                    // track, so the current item is searched in the new list, first as an item and
                    // then by its uri, and -1 leaves the new list's index alone.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state along with the index.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Order matters: the controls are inflated and wired first, then saved state is restored, the
     * intent extras are read, and only then is the playlist built or requested, so the view and
     * the restored flags exist before any list arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543820_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id the
        // inflated view keeps the id from its own layout. A failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up with a null check, so a layout without one of them still
        // works; play and pause are kept in fields for updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the controls, the list view is used without a null check, so the layout must
        // contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; -1 means it has not been read yet.
        if (appNameRes == -1) {
            appNameRes = AppName.getResId(this);
        }

        // True when a details fetch was pending at save time; it makes the load tolerance 0 below.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the state saved in onSaveInstanceState under the same keys; a restored
            // status text is pushed straight into the title view.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read on every creation, but refreshPending only on a fresh
            // start from the notification, so a rotation does not play track 0 again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            refreshPending = savedInstanceState == null && intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is not already loading, an expandable list is requested from it and a
        // plain list is built from the resource arrays at once. When it is loading, its answer
        // arrives by broadcast; a fresh start only works out whether the list is expandable, and
        // the refresh action is shown if the manager is expanding.
        if (!Audio543820_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543820_track_types, R.array.Audio543820_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the info dialog showing or a fetch pending the tolerance is 0,
                // otherwise 86400000 ms, one day, passed as the maximum age of the saved list.
                long loadTolerance = (showingTrackInfo || getTrackInfo)
                        ? 0L
                        : 86400000L;
                loadPlaylist(loadTolerance);
            } else {
                // A non-expandable list comes straight from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes and the class name as its
                // id.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.title = "Audio543820/playlist_3";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio543820_track_files,
                        R.array.Audio543820_track_titles,
                        R.array.Audio543820_track_descriptions,
                        R.array.Audio543820_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543820_track_types, R.array.Audio543820_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543820_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this page adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBanner;
        adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adBanner);

        // The window manager's default display gives the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyColors(-1);
    }

    /**
     * Asks the manager service to load the saved list file, passing the tolerance as the file's
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the list from
     * resources.
     */
    private void loadPlaylist(long tolerance) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.action.LOAD",
                null,
                this,
                Audio543820_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543820_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", tolerance);
        startService(loadIntent);
    }

    /**
     * The details fetch in progress, null when none. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    InfoTask metadataTask;

    /**
     * Fills the details fields for a live stream. Without station info the title is the item's
     * title and the station text is empty. With info, a non-empty song title is added after two
     * line separators, e.g. "Radio" and "Tune" with separator "\n" give "Radio\n\nTune", and the
     * station text lists online state, listeners, peak, maximum and bitrate on separate lines.
     * Artist, album and year are always emptied, so those sections hide.
     */
    private void applyTrackInfo(
            AudioItem item,
            StationInfo info) {

        // An info that is the same object as StationInfo.empty() is treated like null.
        if (info == null || info == StationInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + info.getSongTitle()
                    : item.title;
            // A status of 0 selects the offline text; any other value selects the online text.
            trackInfoShoutcast = getString(info.status == 0
                    ? R.string.metadata_status_offline
                    : R.string.metadata_status_online)
                    + lineSep
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work in a runnable posted to
     * the handler, which was created with the activity, so that work runs on its looper whatever
     * thread delivers the result. The progress dialog is removed before the details dialog is
     * shown.
     */
    void showTrackInfo(
            final AudioItem item,
            final StationInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO_PROGRESS);

                    applyTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Passes fetched station info for one item to its owner. On ERROR_NOT_STATUS_PAGE or ERROR_HTTP,
     * keeps the looked-up uri.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * The listener holds strong references to the activity and to the item being looked up.
         */
        final Audio543820 owner;

        final AudioItem item;

        StreamInfoListener(Audio543820 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onStationInfo(StationInfo stationInfo) {
            owner.showTrackInfo(item, stationInfo);
        }

        /**
         * Other error codes change nothing here.
         */
        @Override
        public final void onError(String uri, int errorCode) {
            if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                owner.lastBadStreamUri = uri;
            }
        }
    }

    /**
     * Fills the owner's track-info fields for one item, then closes the progress dialog and shows
     * the track info dialog.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio543820 owner;

        final AudioItem item;

        TrackInfoCallback(Audio543820 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        /**
         * Runs the steps in order: close the progress dialog, clear the task, fill the fields,
         * then show the details dialog. A null info, which AssetInfoTask returns when the file
         * cannot be read, empties artist, album and year so their sections hide.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(DIALOG_GETTING_INFO_PROGRESS);
            owner.metadataTask = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingTrackInfoItem = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Each run of the blink task flips the current-time text between visible and invisible; it
     * starts while paused and resetBlink stops it and leaves the text visible.
     */
    private boolean textBlinkState = false;
    private BlinkTask blinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service's position and schedules itself again
     * after 1000 ms while the service is playing, so the chain stops by itself once playback
     * stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Decides in onPrepareDialog whether a live stream is looked up; while no bad uri is recorded,
     * every non-null uri passes.
     */
    private boolean differsFromLastBad(String uri) {
        // False for null as well as for a value equal to lastBadStreamUri.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Managed dialogs are created once per id and kept by the activity; onPrepareDialog fills them
     * on each show. Both the OK button and a cancel clear showingTrackInfo, so a recreated page
     * does not bring the dialog back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog builds it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation, which is why the
     * fetch is started here rather than where the dialog is requested.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Returns without filling when the dialog is not meant to show or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    // An empty or null title shows the "no title" text instead.
                    trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // This block and the four after it (album, year, station text, description) share
                // one rule: a non-empty text shows the heading, the divider and the text;
                // otherwise all three are hidden with GONE so they take no space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The station text is non-empty only when applyTrackInfo had station info for a
                // live stream.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied from a posted runnable, so it runs
                        // after the new description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_INFO_PROGRESS:
                // Picks the fetch by item kind: a live stream is looked up with StreamInfoTask, an
                // asset is read with AssetInfoTask, and any other uri goes to ShoutcastInfoTask.
                // Without a pending item the failure handler is posted instead.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live uri equal to lastBadStreamUri is not fetched again and shows the
                        // basic info at once.
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener streamCallback = new StreamInfoListener(this, item);
                            metadataTask = new StreamInfoTask(streamCallback);
                            ((StreamInfoTask) metadataTask).execute(item.uri);
                        } else {
                            // A known bad live uri skips the lookup and shows the item's own title
                            // and description at once.
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        InfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            metadataTask = new AssetInfoTask(callback);
                            try {
                                // The asset path is the playlist folder, a slash and the item's
                                // uri, e.g. folder "Audio543820/playlist_3" and uri "a.mp3" give
                                // "Audio543820/playlist_3/a.mp3"; an empty or null folder leaves
                                // the uri alone.
                                String assetName = item.uri;
                                // A list still loading after a rotation has this page's folder.
                                String assetFolder = playlist != null ? playlist.folder : "Audio543820/playlist_3";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws an IOException when the asset is missing, and it
                                // works only for assets stored uncompressed. AssetInfoTask closes
                                // the descriptor when it finishes.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                                ((AssetInfoTask) metadataTask).execute(fileDescriptor);
                            } catch (IOException e) {
                                // A failed open clears the pending fetch. It closes the progress
                                // dialog and shows the item's own title and description from a
                                // posted runnable rather than during its own preparation.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            metadataTask = new ShoutcastInfoTask(callback);
                            ((ShoutcastInfoTask) metadataTask).execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog is shown again after the
                    // fetch was already cleared, TrackInfoFailedTask is posted to the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedTask(this));
                    }
                }
                break;
        }
    }

    /**
     * The share item is shown as an always-visible action with its icon when sharing from the menu
     * is on, and removed otherwise. The refresh item is kept only when needRefreshAction is set;
     * if the refresh action was asked for before the menu existed, it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the effective modes: SEQUENTIAL checks "off" and any
     * other shuffle mode checks "on"; ALL_TRACKS checks "all", ONE_TRACK checks "single" and any
     * other repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem submenuItem = shuffleSubMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = repeatSubMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for entries this method does not fully take over, and the method
        // then also calls super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, since refreshPlaylistView restores
                // it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text is built in steps. With a prepared service it is the "listening
                // to" text around the now-playing text, unless that is empty or the "no track"
                // text, followed by a space and the current item's uri when the uri may be shared;
                // e.g. "Song" and uri "u" give the listening-to text for "Song", a space and "u".
                // Without one it comes from the page's current item through describeItem. An empty
                // result falls back to the app name.
                String playingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            playingText = playingText.length() > 0 ? playingText + " " : playingText;
                            playingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = describeItem(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise records the
     * request in progressPending, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction() {
        boolean keepProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            keepProgress = false;
        } else {
            keepProgress = true;
        }

        progressPending = keepProgress;
    }

    /**
     * Collapses the action view if the item exists and drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * The manager receives the list through the static Audio543820_PlaylistManager.setPlaylist
     * hand-off, set before the service is started; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.action.SAVE",
                null,
                this,
                Audio543820_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543820_playlist.json");
        Audio543820_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * On each start the player type is read again, both services are bound unless a bind is
     * already active, the three local receivers are registered if they are not yet, and the
     * controls are refreshed, which shows them disabled until the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev546104.app985278.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);

            // Both services are bound under the same flags, so onStop unbinds them together.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Fills audioService from the binder's service reference; the code after this checks it for
     * null. The controls are refreshed and the time text starts blinking if the service is paused
     * on this list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two lists: a service without tracks receives this page's list; a
            // service holding the same tracks has its instance adopted, so page and service share
            // one object and the adapter is pointed at it; a service playing a different list is
            // left alone. Auto-start is turned off in both handled cases.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean sameData = playlist.isSameAs(servicePlaylist);
                    if (sameData) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play index wins over the notification refresh, and either one is
                // consumed here. Example: started with AutoPlayTrack 2, track 2 plays and both
                // autoPlayTrack and refreshPending are reset.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn now, since the effective modes can fall back to the service's
            // modes once it is bound.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the cache key and preloads this page's cache file before the sync task
            // starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.preload("Audio543820_cache.dat");
            // With the cache bound, its states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            if (pendingTask != null) {
                pendingTask = null;
            }
        }
    };

    /**
     * Private preferences holding the stored repeat mode under "REPEAT_MODE" and the shuffle mode
     * under "PLAYLIST_MODE", both as enum names.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app985278.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. The stored name goes through valueOf, which throws
     * IllegalArgumentException for a name that is not a constant of the enum. Null is returned
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The stored mode wins; the playlist's, then the service's mode, then OFF are used only when
     * the stored lookup gives null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the page's list, redraws the icon, stores the mode with
     * a synchronous commit, and shows the prompt when one is given; menu choices pass null and
     * show no prompt.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String promptText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    /**
     * Same scheme as the repeat mode: SEQUENTIAL when nothing is stored, and valueOf throws for an
     * unknown name.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Tints for the control icons; applyColors replaces both in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * SHUFFLE tints the current icon with activeColor; SEQUENTIAL sets the shuffle drawable and
     * tints it with inactiveColor; any other mode sets the drawable, tints it with inactiveColor
     * and returns.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }
        int color = inactiveColor;
        Resources res = getResources();
        switch(mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                shuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            default:
                shuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat drawable in inactiveColor; ONE_TRACK shows the repeat-one
     * drawable in activeColor; ALL_TRACKS shows the plain drawable and ends tinted with
     * activeColor; any other mode gets the plain drawable in inactiveColor and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }
        Resources res = getResources();
        int color = inactiveColor;
        switch (mode) {
            case OFF:
                repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * The page's list takes the mode and is shuffled when the mode is SHUFFLE. The service's list
     * also takes the mode but is shuffled only when there is no page list or the two orders
     * differ; when both fields hold the same object, as after onServiceConnected adopts it,
     * hasSameOrder holds and the list is not shuffled twice. The icon, stored preference and
     * prompt then follow as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    /**
     * Empty or null prompts are ignored; otherwise the one Toast gets the new text and is shown
     * again.
     */
    private void showToast(String promptText) {
        if (promptText == null || promptText.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(promptText);
            toast.show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * page's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean statusIsPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (statusIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (statusIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and makes the time visible, so a stopped or playing track never stays hidden
     * mid-blink.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text last put into the track title. It is saved with the instance state, and comparisons
     * with the "no track" text decide whether later updates may overwrite or blank it.
     */
    private String statusText;

    /**
     * The text is stored even when the view is missing, and the view is looked up again whenever
     * the field was cleared.
     */
    private void setTrackTitleText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets the index on the page's list and takes the item at that index from the adapter. Only
     * with an item and a bound service does it hand the list to the service, reset the error
     * count, turn auto-start off and send a play intent with the index. The title view is dropped
     * so the next title update looks it up again. When the service is not bound, it binds again
     * with the play intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first visible row is saved on every pause so the list can be restored when it is
        // shown again.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's preferences, row 0 when none
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref;
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listPosition = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first completely visible row, with -1 (no row fully visible) stored as 0, plus
     * the list's player state and current index when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Uses isSameAs, so a service holding an equal copy of the list counts too. The seek bar, the
     * receivers and the prev and next buttons all rely on this check.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Below API 23 writing settings needs no runtime grant and this returns true; from 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means the
     * device has no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons, and callers tell them apart by the which
     * argument; the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for a ringtone, telephony present; each failure shows its own toast. Otherwise
     * SetRingtoneService is started with the item, the list's folder and the type, and its result
     * arrives as a local broadcast.
     */
    private void setAsRingtone(final int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    String playlistFolder = playlist.folder;
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request and row are stored first because, when permission must be asked for, the answer
     * arrives later in onRequestPermissionsResult, which reads them. If storage permission is
     * already granted the sound is set now and both are reset. Otherwise the rationale dialog is
     * shown when the system asks for one, or the request goes out directly.
     */
    private void requestPermissionThenSet(int requestCode, final int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543820.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * The request and row are stored before the dialog; OK opens the system screen for this
     * package's write-settings access, and onActivityResult continues with code 50. Cancel or the
     * negative button clears the stored request.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev546104.app985278"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    /**
     * Builds share text from the title, then artist, album and year in parentheses joined by ", ",
     * then the uri when it may be shared. Examples: title "T", artist "A", year "Y" gives "T (A,
     * Y)"; title "T" and album "B" only gives "T (B)". Without a title the uri alone is used, with
     * no shareable check.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            result += year;
                        }
                    } else {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    result += ")";
                }

                boolean includeUrl = item.hasShareableUri();
                String url = item.uri;
                if (includeUrl) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += url;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The result is wrapped in the "listening to" text; an empty one stays empty, so the
        // callers fall back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Starts the manager's expansion from the resource arrays and saves the result afterwards. The
     * intent carries only array ids and the file name; the list shell with title, source, modes
     * and id goes through the static hand-off before the start. The answer is a PLAYLIST_EXPANDED
     * broadcast, or an ERROR with ERROR_EXPANDING, and either hides the refresh action that is
     * shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio543820_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.title = "Audio543820/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = this.getClass().getName();
        Audio543820_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543820_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543820_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543820_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543820_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543820_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and only given the new list afterwards, then the
     * saved row is restored. Once the service is bound, pending auto-play or notification refresh
     * is handled here as well.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio543820));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean compatible;
        boolean serviceStopped;

        if (playlist != null && audioService != null) {
            // The requested track is played only if the service is stopped, or paused on a
            // different list. It is consumed either way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                compatible = playlist.isSameAs(audioService.getPlaylist());
                serviceStopped = audioService.isStopped();

                // Example: with autoPlayTrack 1 and the service paused on another list, track 1
                // plays; if the service is playing, it is left alone, yet the index is still
                // consumed.
                if (serviceStopped || (audioService.isPaused() && !compatible)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!refreshPending) {
                // With nothing pending the method returns here, before refreshPending is touched.
                return;
            } else {
                compatible = playlist.isSameAs(audioService.getPlaylist());
                serviceStopped = audioService.isStopped();
                if (serviceStopped || (audioService.isPaused() && !compatible)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * The seek bar is looked up again each time, since onStop drops it. When the service plays
     * this list, the bar is enabled with the track's duration as maximum and the position, times
     * and title are filled in from the service, with the update loop started while playing. In
     * every other case the controls show an idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached, no text is set yet or the title shows "no track", so an error
                    // message already shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek only while this page's list is playing, but the time text
                // follows the thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetBlink();

                // The rows are redrawn so they drop any play-state display.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded list replaces the page's list, takes the
     * current effective modes, is synced with the service and shown; a load miss starts an
     * expansion; an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list only if it
                // had no list or held the same tracks as the old page list.
                boolean syncPlayback = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio543820_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // After a load the controls are refreshed, and blinking restarts if the
                    // service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example one older than the tolerance, so the list is
                // built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayback = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio543820_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The action is hidden even when no list came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app985278.Audio543820.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this page's list, so another page's
     * player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name. Each state sets the controls:
                // Preparing shows the title and pause button with the time reset; Playing
                // refreshes everything; Paused starts blinking; Stopped resets the progress and
                // blanks the title unless it already shows "no track". The rows are redrawn after
                // any state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev546104.app985278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". Example: when stopped and the title shows a
                // track name, a new non-empty text becomes "" so the stale name is blanked rather
                // than replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app985278.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Play sends the page list's current index, or 0 without a list, after handing the list to the
     * service. Prev and next go through the service when it plays this list, or else just move the
     * page list's cursor and redraw. The shuffle toggle flips between SEQUENTIAL and SHUFFLE, and
     * the repeat button cycles its modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex()
                        : 0);
                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio543820.this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio543820.this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; e.g. a tap while
            // ONE_TRACK is on switches to repeating all songs.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClicked(int itemIndex) {
        // Negative indices, such as a row with no position, are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the menu item id carries the row index, which
     * onContextItemSelected reads back. The details entry needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int currentIndex) {
        if (playlist == null || !playlist.isValidIndex(currentIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(currentIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, currentIndex, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, currentIndex, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, currentIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, currentIndex, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, currentIndex, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * A menu item id of -1 carries no row and goes to super, as do unknown groups; every handled
     * group returns true, even when its checks end without action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access and then storage permission; request
            // codes match the group ids so the permission answer can pick the sound type.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            // Marks the row as pending and shows the progress dialog; onPrepareDialog turns that
            // into the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO_PROGRESS);
                    }
                }
                break;
            case 4:
                // Shares describeItem's text for the row, or the app name when it is empty; a
                // missing row or list shows a toast instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Pauses only when the row is the service's current item in this same list.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current item playback restarts at 0 and the cached size is reset; for any
            // other item only the cached size is reset, and only while the cache service is bound.
            // The rows are redrawn when either case ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean statusChanged = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        statusChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        statusChanged = true;
                    }
                    if (statusChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Downloads a cacheable, non-live item and plays it when done. The play intent carries
            // the index, player type, playlist id, manager prefix, title and a pending intent that
            // reloads the saved list. Each PendingIntent gets a fresh request code from
            // IdGenerator, so it does not replace another pending intent built from an equal
            // intent. The download goes to the bound cache service, or as a DOWNLOAD intent when
            // it is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev546104.app985278.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543820_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio543820_PlaylistManager.createLoadIntent(this,
                                "Audio543820_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent queueDownloadIntent = new Intent(
                                        "com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queueDownloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI",
                                        audioItem.uri);
                                queueDownloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", true);
                                queueDownloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(queueDownloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, by direct call when the cache service is bound
            // or by a DOWNLOAD intent when it is not.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent queueDownloadIntent = new Intent(
                                    "com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            queueDownloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI",
                                    audioItem.uri);
                            queueDownloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);
                            startService(queueDownloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                // Deletes the item's cached copy, by direct call or by a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev546104.app985278.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the sound only when the first result is granted; the stored request and row are cleared
     * for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live scroll view only
     * while the details dialog is showing; otherwise the last known offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to the page an expandable list is refreshed by the manager's last status: EXPANDED
     * expands again, SAVED loads with a one-day tolerance, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refreshAds();
            PlaylistStatus status = Audio543820_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list unless the manager is already saving, cancels the sync task, unbinds both
     * services, unregisters the three receivers, drops the cached views so they are looked up
     * again, and hides the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543820_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags guard the unbind, since unbinding a connection that is not bound throws
        // IllegalArgumentException; both services share them because they are bound together.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not reach the destroyed page.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adBanner;
        adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adBanner);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color; the controls keep their background and only the text colors are
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }

    // A color of -1 means: take the text color from the toolbar theme.
    private void applyColors(int bodyTextColor) {
        // With -1 the active color comes from the toolbar theme's text color; if the theme
        // attribute resolves to 0 the previous active color stays. The inactive color is derived
        // from the active one when the theme resolves, and equals it otherwise. Play, pause, prev,
        // next and the time and title texts use the active color; shuffle and repeat start
        // inactive until updateModeIcons recolors them.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = bodyTextColor;
            }
        } else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTrackTextView = (TextView) findViewById(R.id.track_title);
        if (currentTrackTextView != null) {
            currentTrackTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsThenSet started the settings screen with. If access
        // is now granted and a request is still stored, the storage permission step follows;
        // otherwise the stored request is dropped. The result is always passed on to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    requestPermissionThenSet(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
