/*
 * Runs one playlist screen. onStart binds the player and cache services and registers three local
 * receivers; onStop may save an expandable list, cancels the cache sync task and undoes the
 * bindings and registrations. Track info uses two managed dialogs: id 3 is a progress dialog whose
 * prepare step starts a lookup for pendingTrack, and a lookup that returns data fills the
 * trackInfo fields and shows id 2, whose prepare step renders them. Assigning a track as ringtone,
 * notification or alarm sound can pass through the write-settings screen and the storage
 * permission, and the pendingRequestCode and pendingTrackIndex pair carries the request across
 * both. Shuffle and repeat modes are stored in shared preferences and read back before the list or
 * the service is consulted.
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

/**
 * Screen for one fixed playlist. It binds to AudioService for playback and mirrors the service
 * state in the music controls. Cache actions go through AudioCacheService. The list shown here and
 * the list the service plays are separate objects, compared with isSameAs. Most controls act on
 * the service only when it is playing this activity's list; otherwise they act on the local list
 * alone. When the list is expandable it is loaded, expanded and saved by
 * Audio543827_PlaylistManager, and the result comes back as a local broadcast handled by
 * PlaylistManagerReceiver.
 */
public class Audio543827 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * -1 means not resolved yet. onCreate fills it from AppName.getResId, and both share paths
     * pass it to AppName.getName for the fallback text when nothing better can be built.
     */
    int appNameRes = -1;

    private boolean retainingInstance;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem;
     * otherwise it removes that item. It is set whenever the list turns out to be expandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Held so showRefreshItem and hideRefreshItem can expand and collapse its action view. It is
     * null before the menu is built and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshItem call that arrived while refreshMenuItem was still null.
     * onCreateOptionsMenu replays it once the menu exists, and hideRefreshItem clears it. It is
     * also saved and restored with the instance state.
     */
    private boolean progressPending;
    /**
     * The list this screen shows. It can be replaced by a freshly loaded or expanded list from
     * PlaylistManagerReceiver, and by the service's own copy in onServiceConnected when the two
     * are the same list.
     */
    private Playlist playlist;
    /**
     * True when the track arrays describe a list that must be expanded by the playlist manager,
     * not built directly. onRestart, onStop and the refresh path act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the launch intent's "fromNotification" extra, but only when there is no saved
     * state, so recreation after a rotation does not start playback again. refreshPlaylistView or
     * onServiceConnected consumes it once the service is available.
     */
    private boolean playFirstTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * pendingRequestCode and pendingTrackIndex form a pair. Both are -1 when no sound
     * assignment is waiting, and every path that ends a request resets both. Otherwise the code is
     * 1, 2 or 3 (ringtone, notification, alarm) and the index field holds the playlist position of
     * the track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * updateSeekBar looks this view up again on every call, and onStop sets it to null; the title
     * and time views below are instead found on first use and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of queueing a second one.
     */
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, restored in
     * onCreate, and compared with R.string.no_track to decide whether the title needs refreshing
     * or clearing.
     */
    private String statusText;
    /**
     * Background colour from the toolbar swatch; onToolbarSwatchReady paints the music controls
     * with it when a colour is supplied.
     */
    private int toolbarColor;
    private AudioCacheService cacheService;
    /**
     * Set to true in onStart before bindService returns, so it also means a bind was requested.
     * That keeps a second onStart from binding again and lets onStop unbind before the connection
     * arrives.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheDownloader;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again later.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding marks a bind that was requested but has not connected yet. onStart skips
     * binding when either flag is set, and onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceReference in onServiceConnected. It is null until then and is
     * cleared in onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;

    /**
     * Feature switches that decide which context-menu entries are added and whether the matching
     * actions run; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created by the default constructor on the thread that builds the activity, so posted
     * runnables such as the dialog updates run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position from it, so both do nothing useful until dialog 2 has been created once.
     */
    private View trackInfoView;

    /**
     * These fields are the content of dialog 2. A lookup path fills them before showDialog(2),
     * onPrepareDialog renders them, and any null or empty field hides its whole section (heading,
     * line and text). They are saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 should look up. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it. It is saved as "GettingTrackInfo", and a restored value makes
     * onCreate treat track info as requested.
     */
    AudioItem pendingTrack;
    /**
     * The lookup currently running for dialog 3. Cancelling that dialog and onDestroy both cancel
     * it with interruption allowed and set it to null.
     */
    InfoTask metadataTask;
    /**
     * isNewStreamUri returns false when its argument equals this value. Dialog 3 then shows empty
     * station info instead of starting a stream task. It is set from the info-task callbacks.
     */
    volatile String lastBadStreamUri;

    private int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over playFirstTrack and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * True while dialog 2 should show track info. The dialog's OK button and cancel both clear it,
     * onPrepareDialog(2) fills nothing while it is false, and a restored true value makes onCreate
     * load the list with a max age of 0.
     */
    boolean showingTrackInfo;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference whose get() supplies the service. The result can be
            // null, which is why the steps below check audioService again.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the lists are reconciled, so the controls first reflect whatever the
            // service is doing right now.
            updateSeekBar();
            // A paused service that is playing this list starts the blinking current-time display
            // straight away, as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty copy of the same list, this screen
                // adopts that object, so both share one current index and state. Only when the
                // service has no list or an empty one is the local list handed over. A different
                // non-empty list in the service is left alone.
                Playlist copy = audioService.getPlaylist();
                if (copy != null && copy.size() != 0) {
                    if (playlist.isSameAs(copy)) {
                        playlist = copy;
                        // Each handover clears the service's error count and its auto-start
                        // flag, the same way as every other place that hands the service a list.
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the adopted object so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(copy);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                // Deferred auto-play from the launch intent runs here if the service was not
                // connected when refreshPlaylistView ran. autoPlayTrack wins over playFirstTrack,
                // and both are cleared so neither fires a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            // Refreshed after connecting because the effective modes can come from the service
            // when nothing else supplies them.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The current key is set before the preload. After that, a CacheSyncTask is started
            // with this activity as its target.
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.preload("Audio543827_cache.dat");
            // With the cache bound, its states are brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio543827.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again. cacheService itself keeps its
            // last value, so its null checks elsewhere do not detect a disconnect.
            cacheBound = false;
            cacheDownloader = null;
        }
    };
    /**
     * Blinks the current-time view. Each tick toggles its visibility, and stopBlinking leaves it
     * visible.
     */
    private BlinkTask timeBlinker = new BlinkTask(
            new Runnable() {
                @Override
                public void run() {
                    // The view may not have been looked up yet; ticks before setCurrentTime first
                    // runs change nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                timeBlinkVisible
                                        ? View.VISIBLE
                                        : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /**
     * Ticks once per 1000 ms while the service is playing. It reschedules itself only when
     * isPlaying is true, so pausing or stopping ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known. The bar still receives -1,
                    // and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". If the item's URL is shareable, a space and the URI are appended.
     * With an empty title the text is just the URI, or empty when there is none. A non-empty result
     * is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty so that an item with neither title nor uri yields an empty string, and the
        // callers then fall back to the app-name text.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    // Parts are joined with ", " in the order album, artist, year. For example
                    // title "Song", artist "B", year "2001", no album gives "Song (B, 2001)", and
                    // all three give "Song (A, B, 2001)".
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The space is added only when there is text before the uri. Inside this branch
                // the title is never empty, so the result reads "Song (A) uri".
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                // The title-less branch never appends album, artist or year; only the uri, when
                // present, becomes the text.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Wrapping only a non-empty text lets callers test for length 0 to detect the "nothing to
        // share" case.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Entry point for a sound assignment once write-settings access exists. It stores the pending
     * pair first, because the rationale dialog and the system permission callback both finish the
     * request later from those fields. With the storage permission already granted, it calls
     * setAsSound at once and resets the pair.
     */
    private void requestPermissionAndSet(final int requestCode,
                                         final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale branch runs when the system says an earlier request was refused.
                // The system request goes out only from its OK button; any other button, or
                // cancelling, drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the requestCode parameter
                                        // here, and it becomes the permission request code.
                                        // onRequestPermissionsResult switches on it to choose
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(
                                                Audio543827.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the system permission request goes out directly. The pair
                // is left set so onRequestPermissionsResult can use pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the three RingtoneManager types. Any other code does
            // nothing, but the pair is still reset below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file. maxAgeMillis travels as the MAX_AGE
     * extra: onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000 ms (one day), and
     * onCreate passes 0 when track info is showing or requested. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent
                = new Intent("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.action.LOAD",
                null, this, Audio543827_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * One file name shared by load, save, expand and the pending load intent in the cache-and-play
     * action, so all of them refer to the same saved list.
     */
    static final String PLAYLIST_FILENAME = "Audio543827_playlist.json";

    void showTrackInfo(final AudioItem audioItem,
                               final StationInfo stationInfo) {
        // The task and pending item are cleared at once, on the caller's thread. The dialog work
        // is then posted, so it also works when called from inside onPrepareDialog(3), which must
        // not remove its own dialog directly.
        metadataTask = null;
        pendingTrack = null;

        if (handler == null) {
            return;
        }
        handler.post(
            new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StationInfo.empty() is compared by reference, so only that exact object, or
                    // null, selects the plain-title branch without a status section.
                    if (stationInfo == null || stationInfo == StationInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line.
                        // For example item "Radio" with song "Tune" gives "Radio", an empty line,
                        // then "Tune".
                        trackInfoTitle
                            = stationInfo.getSongTitle().length() > 0
                                ? audioItem.title + newline + newline
                                        + stationInfo.getSongTitle()
                                : audioItem.title;
                        // A nonzero status selects the online text. Listener counts and bitrate
                        // are formatted into their resource strings, one per line, to form the
                        // shoutcast section.
                        trackInfoShoutcast
                            = getString(stationInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                                stationInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners,
                                stationInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate,
                                stationInfo.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections for station info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, never from the station.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(audioItem.uri);
                }
            });
    }

    private boolean isNewStreamUri(String uri) {
        // A null uri counts as not new, and so does the uri last recorded by an info-task error.
        // For example, after an HTTP error for uri u, the next request for u shows empty station
        // info without querying again.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Applies the mode to the local list and then to the service's list. Choosing SHUFFLE
     * reshuffles the local list, and the service's list is reshuffled only when its order does not
     * already match the local one. That avoids a second shuffle when onServiceConnected made both
     * names point at one object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    audioPlaylist.shuffle();
                } else if (!audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under "PLAYLIST_MODE", the key getStoredShuffleMode reads first, so the choice
        // outlives both lists. commit writes synchronously before the toast.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed accentColor. SHUFFLE keeps the current
     * drawable and tints it primaryColor. Any other value falls back to the dimmed look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton imageButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in accentColor. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the repeat icon, both finally tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local list, then stores it under "REPEAT_MODE", which
     * getStoredRepeatMode reads first. The options-menu paths pass a null message, so they show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers switch on the button id. The
        // cancel listener covers back presses and outside touches.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and its list is this screen's
        // list. In every other case the play button shows, including while another page's list is
        // playing.
        boolean isCurrentPlaylist
                = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton
                    = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton
                    = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the pending pair while the system write-settings screen for this package is open.
     * Request code 50 brings control back to onActivityResult, which resumes with
     * requestPermissionAndSet if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent manageWriteSettingsIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app985278"));
                                startActivityForResult(manageWriteSettingsIntent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty or null messages show nothing, which is what lets setShuffleMode and setRepeatMode
        // pass null to skip the toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * textColor -1 means take the text colour from the toolbar theme. If the theme cannot be
     * resolved, primaryColor keeps its previous value. accentColor starts equal to primaryColor
     * and is replaced by the theme's inactive (dimmed) colour when the theme resolves. Time, title
     * and transport controls use primaryColor; the two mode indicators use accentColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid position, not a
     * live stream, and for ringtones hasTelephony. The actual change is done by
     * SetRingtoneService, whose outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        // Each failed check shows a toast and stops. An invalid position leaves audioItem null and
        // ends in the "could not get selected item" message.
        AudioItem audioItem = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony is false only when TelephonyManager reports PHONE_TYPE_NONE;
                    // only then is a ringtone refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the list's folder and the RingtoneManager type are all the service
                    // needs; the activity does not wait for the outcome.
                    Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneServiceIntent.putExtra(
                            "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtoneServiceIntent.putExtra(
                            "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneServiceIntent.putExtra(
                            "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(setRingtoneServiceIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the index on the local list, then takes the item through the adapter, so position is an
     * adapter position. With no service connected, only the local index changes and nothing plays.
     */
    private void playTrackAt(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        PlaylistAdapter recyclerViewAdapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (recyclerViewAdapter != null) {
            audioItem
                    = recyclerViewAdapter.getItem(itemPosition);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this list with a cleared error count and auto-start off, then a
                // play intent carrying TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX",
                        itemPosition);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar treat the title as
                // stale and fetch the now-playing text again.
                titleView = null;
                // If the service is not bound, the play intent also binds it, so
                // onServiceConnected later runs updateSeekBar; otherwise it is run straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);

    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play and pause act whenever a service is connected, even one playing another list.
        // Previous and next reach the service only when it is playing this list; otherwise they
        // just move the local index and redraw the rows.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts from the local current index, or
                // from 0 when there is no list, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes based on the effective mode, the stored preference
            // first, and shows the matching toast.
            Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two taps
            // starting from OFF leave ALL_TRACKS, stored and shown.
            Playlist.RepeatMode repeat = getEffectiveRepeatMode();
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The group id carries the action and the item id carries the playlist position;
     * onContextItemSelected decodes both. Groups 1, 2 and 3 double as the permission request
     * codes, so those numbers must not change independently. The ringtone entry is offered only
     * when hasTelephony is true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem
                    = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the position has an item; without one,
                // the header falls back to a generic title.
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code is not
        // consulted; canWriteSettings decides. Access granted with a complete pending pair resumes
        // the request, and no access clears the pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position, so it goes to the superclass unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 14 and 15 both play the track at the position carried in the item id.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) act only when the service plays this list and the
                // chosen position is its current track; they also clear the error count and
                // auto-start.
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId))) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent
                            = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId))) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent
                            = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Restart (18) seeks the current track to 0 when it is the chosen one, and
                    // resets the cached size for that uri whenever the cache service is bound. Any
                    // change redraws the rows.
                    boolean playingCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    boolean listChanged = false;
                    if (playingCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId),
                                    0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId),
                                0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Download-and-play (11) is offered to cacheable items that are not live streams. The
            // download carries a PendingIntent that plays the track once it is ready.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // FLAG_IMMUTABLE only, Android reuses a PendingIntent whose intent and
                            // request code match, so distinct codes keep earlier requests from
                            // being merged.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent
                                    = new Intent("com.mivorio.dev546104.app985278.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The play intent carries the list id, the manager's action prefix and
                            // the optional title, so it has what the play request needs when it
                            // fires later.
                            String prefix = Audio543827_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TITLE", title);
                            }
                            // A PendingIntent that loads this page's saved list from
                            // PLAYLIST_FILENAME goes along with the play intent.
                            Intent loadIntent = Audio543827_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingPlayIntent
                                    = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingPlayIntent != null) {
                                // A bound cache service takes the download call directly.
                                // Otherwise an explicit DOWNLOAD intent with AUTOPLAY true and the
                                // same PendingIntent starts the cache service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false,
                                            true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Queue download (12) follows the same item checks as 11 but never plays the track
            // when it finishes.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancel (13) needs the bound cache service; when it is not bound the choice does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Delete cache (19) goes through the bound service when there is one, and otherwise
            // through an explicit DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev546104.app985278.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog(3), because the dialog's
                        // prepare step reads it to choose and start the lookup.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Each sound choice checks write-settings access first; without it, the system
            // settings screen comes before the storage permission step.
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(3,
                                itemId);
                    }
                }
                break;
            }

            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(1,
                                itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(2,
                                itemId);
                    }
                }
                break;
            }

            case 4: {
                if (shareTrackEnabled) {
                    Intent intent = null;
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An item with neither title nor uri is shared as the generic
                            // listening text with the app name.
                            if (nowPlaying.length() == 0) {
                                String appName
                                        = AppName.getName(this, appNameRes);
                                nowPlaying = getString(R.string.listening_to,
                                        appName);
                            }
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543827_activity_title);
        // The controls layout is put into the stub. A null inflate result hides the stub so no
        // empty space remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The row layout manager is kept in layoutManager for saveListPosition and
        // restoreListPosition.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppName.getResId(this);
        }
        boolean trackInfoRequested;
        // A restored pendingTrack counts as a track-info request even if the info dialog was not
        // showing yet, which affects the max age chosen for loading below.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoRequested = true;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Only a fresh start, one without saved state, honours "fromNotification", so a
            // rotation does not start the first track again.
            playFirstTrack = savedInstanceState == null && intent.getBooleanExtra("fromNotification", false);
        }
        // If the manager is not already loading or expanding, the track arrays decide the path. An
        // expandable list is loaded from file with a one-day max age (86400000 ms), or 0 when
        // track info is involved. Any other list is built in place from the resource arrays with
        // the effective modes and this class's name as id.
        if (!Audio543827_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543827_track_types,
                    R.array.Audio543827_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.title = "Audio543827/playlist_7";
                builder.addTracks(this, R.array.Audio543827_track_files,
                        R.array.Audio543827_track_titles,
                        R.array.Audio543827_track_descriptions,
                        R.array.Audio543827_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start works out the flags from the arrays, while
            // a recreation keeps the restored ones. A running expansion puts the refresh item into
            // its progress state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543827_track_types,
                        R.array.Audio543827_track_files);
            }
            if (Audio543827_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is always an action button with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A progress state requested before the
        // menu existed is applied now through showRefreshItem.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled with interruption allowed, so it cannot call back into a
        // destroyed activity with a dialog request.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown
                // and onSaveInstanceState can read its scroll position.
                trackInfoView
                        = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds
                // it again from scratch. If no lookup is recorded, the cancel leaves everything as
                // it is.
                dlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Shuffle menu items report unhandled after applying the mode, so the superclass also sees
        // them. Repeat items report unhandled when there is no list.
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                String title = "";
                AudioItem audioItem = null;

                // A prepared service supplies the text: its now-playing text unless that is the
                // "no track" text, plus the current item's uri when it can be shared. Otherwise
                // the local current item is described by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(
                            playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName
                            = AppName.getName(this, appNameRes);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(shareIntent);

                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent
                            = new Intent(
                                audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh: {
                // The scroll position is stored before expanding, so restoreListPosition can bring
                // the rows back once the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the list's state are stored each time the screen loses
        // focus.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled while showingTrackInfo is false or before the view exists, so
                // the dialog keeps whatever it showed last.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // An empty or null title shows R.string.track_has_no_title instead of a blank
                // line.
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, shoutcast and description use the same pattern: heading,
                // separator line and text are shown or hidden together, depending on whether the
                // field has text.
                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the text;
                        // done at once it would scroll a view that has no height yet. Only this
                        // description branch restores trackInfoScrollY.
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3: {
                // No pending item: dialog 3 removes itself through a posted call rather than from
                // inside its own prepare step, and a toast says there is no track info.
                final AudioItem audioItem = pendingTrack;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Audio543827InfoFailedRunnable(this));
                    }
                } else if (audioItem.type.isLiveStream()) {
                    // Live streams are queried through StreamInfoTask. When isNewStreamUri says no,
                    // empty station info is shown without a request.
                    if (isNewStreamUri(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask.ResultListener streamInfoListener
                                = new Audio543827StreamInfoListener(this, audioItem);
                        StreamInfoTask streamInfoTask
                                = new StreamInfoTask(streamInfoListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StationInfo.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    InfoCallback infoCallback
                            = new Audio543827InfoCallback(this, audioItem);
                    // Asset items are opened from the packaged assets with the list's folder as
                    // prefix. For example folder "F" and uri "a.mp3" open "F/a.mp3", and an empty
                    // folder leaves the uri unchanged.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask
                                = new AssetInfoTask(infoCallback);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            // A list still loading after a rotation has this page's folder.
                            String rootFolder
                                    = playlist != null ? playlist.folder : "Audio543827/playlist_7";
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                uri = rootFolder + "/" + uri;
                            }
                            AssetFileDescriptor assetFile
                                    = getAssets().openFd(uri);
                            assetInfoTask.execute(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio543827NoInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other items that are neither live streams nor assets go to
                        // ShoutcastInfoTask with their uri.
                        ShoutcastInfoTask shoutcastInfoTask
                                = new ShoutcastInfoTask(infoCallback);
                        metadataTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(audioItem.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the effective shuffle mode is checked; any mode except
        // SEQUENTIAL checks "on".
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
                int checkedId;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                shuffleMenu = subMenu.findItem(checkedId);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                // Any repeat value other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                }
                repeatMenu = subMenu.findItem(id);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array, which the system delivers when the request was
            // interrupted, counts as refused, so no sound is set.
            case 1: // RINGTONE
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                                RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // NOTIFICATION SOUND
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // ALARM SOUND
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. A list the manager already expanded is
        // expanded again, and a saved one is reloaded with a one-day max age.
        if (!playlistExpandable) {
            return;
        }

        AdLoader.refreshAds();

        PlaylistStatus status = Audio543827_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here are exactly the ones onCreate reads back. pendingTrack is written only
        // when a lookup is pending.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live view only while the info dialog shows;
        // otherwise no value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The flags are set before binding so a repeated onStart during a pending bind does not
        // bind a second time. The START intent carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev546104.app985278.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with the local broadcast manager, so they only hear
        // broadcasts from inside this app. Each is created only when missing.
        if (audioServiceReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED");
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
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date on every start, also before the service connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio543827_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Clearing these views makes the next updates look them up again after the screen returns.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * backgroundColor is the swatch background colour, with -1 meaning none, so the bar keeps its
     * colour. textColor goes to applyToolbarColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A swatch of -1 leaves the controls background as it is; the text colour is still
        // applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543827_activity_title);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each broadcast is dropped unless the service is playing this screen's list. That
            // also covers the case before the service connects, so another page's playback never
            // changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold a PlaybackState constant name, since valueOf accepts nothing
                // else.
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, ends any blinking and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing runs updateSeekBar, which also restarts the one-second progress
                        // loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped resets the bar, time and buttons, and blanks the title unless it
                        // already shows the "no track" text.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row can show the new
                // playing state.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app985278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" text. While the service is stopped, a new
                // text is blanked unless the title currently reads "no track", matching the
                // Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app985278.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist currentPlaylist;
            if ("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the list held before this broadcast. After the
                // swap, the service gets the new list again only if it had no list or was playing
                // the old one.
                updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                repeat = getEffectiveRepeatMode();
                shuffle = getEffectiveShuffleMode();
                currentPlaylist = Audio543827_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The incoming list takes the effective modes, so a reload does not undo the
                    // user's shuffle and repeat choices.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A loaded list is saved again right away. The expanded branch below does not
                    // save, because its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state
                                    = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is built by expanding it.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                repeat = getEffectiveRepeatMode();
                shuffle = getEffectiveShuffleMode();
                currentPlaylist = Audio543827_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh progress state ends once an expansion result arrives, whether or not
                // it carried a list.
                hideRefreshItem();
            } else if ("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName
                        = intent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything here, by ending the refresh progress state.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a connected service or a new list nothing happens. When the service has no list,
        // the new list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                // If the service still holds the very list this screen had, its index is not
                // remapped. If the service holds some other list that is not the same as the new
                // one, the method returns without handing anything over.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. For example, an index of -1 with the playing item found at
                    // 5 gives 5.
                    int itemIndex = serviceList.getCurrentIndex();
                    if (itemIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list and the error count is cleared.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list. A prepared service sets
            // max to the duration and fills the title, times and progress; -1 positions or
            // durations show "0:00".
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the view has not been found
                    // yet, when no title is recorded, or when it shows "no track".
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeText = TimeFormatter.format(total);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // list; the time text follows the thumb in either case.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(
                        audioService.isPlaying());
            } else {
                // When this list is not playing, the controls are reset to an idle state: disabled
                // bar, play button, zero times, "no track" title, no blinking, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the local list is missing; otherwise Playlist.isSameAs
        // decides.
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needed no runtime grant, so it is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // disables the ringtone option.
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshItem() {
        // With the menu built, the refresh item's action view is expanded to show progress;
        // otherwise the request is remembered in progressPending for onCreateOptionsMenu.
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    refreshMenuItem);
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named preferences file, while the list position uses the activity's
        // own getPreferences file, so the two never share keys.
        return getSharedPreferences("com.mivorio.dev546104.app985278.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The stored value comes first, and getStoredRepeatMode falls back to OFF when the key is
        // missing. The list and service are consulted only if getPrefs returns null. For example,
        // with nothing stored the result is OFF even if the list says ALL_TRACKS.
        Playlist.RepeatMode repeat = getStoredRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Same order as the repeat mode: with nothing stored, the default SEQUENTIAL is returned
        // before the list or the service is consulted.
        Playlist.ShuffleMode shuffle = getStoredShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    private void restoreListPosition() {
        // Scrolls to the stored "listIndex", or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, -1 is stored as 0. The list's player state name and
            // current index are saved alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only swap
        // the list, keeping the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio543827));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another list, so a
            // paused track of this list is not restarted. autoPlayTrack is cleared even when it
            // did not play.
            if (autoPlayTrack >= 0) {
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !currentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && ! currentList)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, the method ends here and leaves playFirstTrack
                // untouched.
                return;
            }
            playFirstTrack = false;
        }
    }

    private void savePlaylist() {
        Intent intent
                = new Intent("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.action.SAVE",
                        null, this, Audio543827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list must be published to the manager before the SAVE request starts, because the
        // request carries only the file name.
        Audio543827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent serviceIntent
                = new Intent("com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio543827_PlaylistManager.class);
        // The manager is seeded with an empty list carrying this page's title, modes and id. The
        // expand request then carries the track arrays and asks for a save afterwards.
        Playlist.Builder builder
                = new Playlist.Builder(this);
        builder.title
                = "Audio543827/playlist_7";
        builder.source
                = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode
                = getEffectiveShuffleMode();
        builder.repeatMode
                = getEffectiveRepeatMode();
        builder.id
                = getClass().getName();
        Audio543827_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543827_track_files);
        serviceIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543827_track_titles);
        serviceIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543827_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543827_track_types);
        serviceIntent.putExtra(
                "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent
                .putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The refresh item shows progress until an EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshItem.
        showRefreshItem();
    }

    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            // The view is forced visible, because stopping mid-cycle could leave it hidden.
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles each list item's cache entry with the files on disk and with the player, and
     * returns whether any entry changed. onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio543827 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            AudioItem currentTrack;
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                // isOnline decides whether QUEUED entries are queued for download again during
                // this pass.
                boolean isOnline = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty item stands in for the
                        // current track; the status updates below also require isPlayingCurrent.
                        currentTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentTrack);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // When the cache storage is not usable, fileExists stays
                                    // false, so every flagged entry is unflagged and every
                                    // DOWNLOADED one returns to NONE.
                                    if (cacheUsable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheUsable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !sameTrack)) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while it is paused.
                            if (isPlayingCurrent) {
                                if (sameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player, only the file checks run and no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheUsable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheUsable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled or unchanged pass leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
