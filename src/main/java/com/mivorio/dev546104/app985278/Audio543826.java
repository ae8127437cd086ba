package com.mivorio.dev546104.app985278;

import android.Manifest;
import android.app.Activity;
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
 * Serves as click listener for the transport buttons and as both item-click and context-menu
 * listener for PlaylistAdapter rows; refreshAdapter passes this instance to the adapter for both
 * roles.
 */
public class Audio543826 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
     * share actions use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Mirrors whatever text setTitleText last set, even when the title view is missing. It is
     * saved across restarts and compared against R.string.no_track to decide whether a newer
     * service title may overwrite it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it so it
     * cannot run on after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * activeColor and inactiveColor start with the same value; applyThemeColors replaces both from
     * the toolbar theme or the swatch colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop. bindRequested is set before
     * each bindService call so that onStart and playTrack do not bind twice while a connection is
     * still pending, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceConnected = false;
    /**
     * Set to true in onStart before the connection arrives, so it means "bind requested"; onStop
     * relies on it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * These flags gate the per-track actions twice: onCreateItemContextMenu only adds an entry
     * when its flag is set, and onContextItemSelected ignores the entry otherwise.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick so the current-time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Set only on a fresh start from the notification intent. It asks for track 0 to be played as
     * soon as both a playlist and the service exist, and is cleared once onServiceConnected or
     * refreshAdapter acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu calls showRefreshAction again when it sees it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh menu item is kept (true for expandable playlists) and survives
     * restarts through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private int lastRotation = -1;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It takes
     * precedence over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private AudioCacheApi cacheApi;
    /**
     * pendingRingtoneType holds 1, 2 or 3 (ringtone, notification, alarm) and pendingTrackIndex
     * the chosen row while permission dialogs or the system settings screen are open; both go back
     * to -1 when the flow ends or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog to populate the
     * info dialog, and written to and restored from the instance state so the dialog can be
     * rebuilt after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. While non-null, preparing the progress dialog starts a
     * fetch for it; it is parcelled across restarts so an interrupted fetch is started again.
     */
    AudioItem pendingItem;
    InfoTask currentInfoTask;
    /**
     * A live stream whose uri equals this value is not queried for station info; isNewStreamUri
     * compares against it and it is saved and restored with the instance state.
     */
    volatile String lastBadStreamUri;
    /**
     * On connect the service object is taken from the binder's reference, the UI is refreshed, the
     * blink is restarted when this list is paused, and then the local and service playlists are
     * reconciled before any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceConnected = true;
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a list, or with an empty one, the service receives ours. If it already
                // holds an equivalent list, the service's instance is adopted so both sides share
                // one object and current index. Any other list in the service is left alone.
                // autoStart is turned off in both handover cases.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter activityAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (activityAdapter != null) {
                        activityAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits until reconciliation has finished so playTrack hands the service
                // the right list. Example: launched with AutoPlayTrack 3, track 3 plays,
                // autoPlayTrack returns to -1 and autoPlayPending is cleared as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are set after the playlist swap because getShuffleMode and getRepeatMode may
            // fall back to the playlist or the service.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cached service keeps the key and preload file names exactly as given here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.preload("Audio543826_cache.dat");
            // With the cache bound, its states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio543826.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheApi is cleared with the connection so nothing keeps using it after a
            // disconnect.
            cacheApi = null;
        }
    };
    /**
     * Resolves the mode in this order: saved preference, local playlist, service, SEQUENTIAL.
     * getSavedShuffleMode supplies SEQUENTIAL when the key is missing, so the later fallbacks only
     * apply when the preferences object itself is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Looks the title view up lazily because onStop and playTrack set titleView to null;
     * statusText is updated even when the view cannot be found.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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
     * Same precedence as getShuffleMode, ending at OFF; a missing REPEAT_MODE key already yields
     * OFF from the saved value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getModePreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * Both shuffle and repeat modes live in this one private file under the keys PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.mivorio.dev546104.app985278.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Active shuffle keeps the current drawable with the active tint. Any other mode resets
            // the drawable and uses the dimmer inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the inactive tint. ONE_TRACK switches
     * to the repeat-one drawable in the active tint. ALL_TRACKS first sets a primary-colour
     * filter, but the SRC_IN call right after replaces it, so the active tint is what shows.
     */
    private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * appColor -1 means no app colour: the active colour comes from the toolbar theme, and without
     * one activeColor keeps its previous value. The inactive colour is derived from activeColor
     * and stays equal to it when there is no toolbar theme.
     */
    private void applyThemeColors(int appColor) {
        if (appColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = appColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Transport buttons and time texts take activeColor, while shuffle and repeat start in
        // inactiveColor; applyShuffleIcon and applyRepeatIcon later pick their tint from the
        // current mode.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }
    /**
     * Returns false for a null uri and true for any other uri that differs from lastBadStreamUri,
     * which includes every uri while lastBadStreamUri is null.
     */
    private boolean isNewStreamUri(String uri) {
        return (uri != null) && (!uri.equals(lastBadStreamUri));
    }

    /**
     * Compares playlists with isSameAs, not by playing state, so it stays true while the service
     * is paused or stopped on this list. Seek, prev/next, broadcasts and button state all key on
     * it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }
    /**
     * Builds the texts the info dialog shows. Example: an item titled "Morning" with station song
     * title "News" gives "Morning", a blank line and "News". With station info the status line
     * reads offline when status is 0 and online otherwise, followed by listener, peak, maximum and
     * bitrate lines. Artist, album and year are always blanked, so those dialog rows stay hidden.
     */
    private void showTrackInfo(AudioItem item, StationInfo info) {
        // StationInfo.empty() is compared by reference, so only that exact instance or null counts
        // as "no info".
        if ((info == null) || (info == StationInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += (newline + newline + info.getSongTitle());
            }

            trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
            trackInfoShoutcast += (newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            trackInfoShoutcast += (newline + getString(R.string.metadata_peak_listeners, info.peakListeners));
            trackInfoShoutcast += (newline + getString(R.string.metadata_max_listeners, info.maxListeners));
            trackInfoShoutcast += (newline + getString(R.string.metadata_bitrate, info.bitrate));
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The seek bar is looked up again on each call because onStop sets it to null. When the
     * service plays this list, bar, times and title come from the service. Otherwise everything
     * resets to 0:00 and "no track" and the list is redrawn so no row looks active.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is only written when there is no title view yet, no status
                    // text, or the title still says "no track", so an error or stream title
                    // already on screen is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The updater is only scheduled while playing; progressUpdater then
                    // reschedules itself each second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only when
                // the service plays this list; the time text follows the drag even otherwise.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // The user has moved the cursor, so scrub to the indicated spot in the track
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showStatusText();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * playing is forced to false when the service plays another list, so this screen then shows
     * play. Exactly one of the two buttons is visible afterwards, when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * The current-time view is cached after the first lookup; blinkTimer and showStatusText use
     * the same field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView	= (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Completion path for every station info lookup, success or failure. Task and
     * pending item are cleared at once so a rotation does not restart the fetch. The dialog swap
     * is posted to the handler created with the activity, so it runs on the main thread. The
     * preparing dialog is removed before the info dialog opens at scroll 0.
     */
    void showStationInfo(final AudioItem item, final StationInfo info) {
        currentInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PREPARING);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }
    /**
     * The local list is reshuffled when shuffle is turned on. The service's list is reshuffled
     * only when hasSameOrder says its order differs from the local one, or when there is no
     * local list. The mode is committed synchronously, and a null or empty toast text (from the
     * options menu) shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Example: switching to SHUFFLE while the service holds the very same Playlist object
        // (adopted in onServiceConnected) shuffles that object once above; hasSameOrder then
        // decides whether the service side is shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        applyShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * The service is told through setRepeatMode while the local list's field is set directly; the
     * mode is then shown and committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        applyRepeatIcon(repeatMode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void requestStoragePermissionAndSetRingtone(final int ringtoneType, final int trackIndex) {
        // The pending values are stored before any branch so onRequestPermissionsResult can find
        // the track. The request code equals ringtoneType, which is how the result maps back:
        // example, notification sound is type 2, request code 2, then TYPE_NOTIFICATION.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first if the system asks for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK, like a cancel of the dialog, abandons
                                // the flow and clears the pending values.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543826.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have permission
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for TYPE_RINGTONE a device with phone support. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type. getRingtoneTypeName
     * throws for any type other than the three RingtoneManager values used here.
     */
    private void setRingtone(int trackIndex, int type) {
        // Make sure external storage is available
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // Get selected item
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!canSetRingtoneOnMobile() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
                intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                startService(intent);
            }
        }
    }
    /**
     * LOADED adopts the saved list and writes it back, NOT_LOADED starts expansion from the
     * resource arrays, EXPANDED adopts the expanded list and stops the refresh progress, SAVED is
     * ignored, and ERROR hides the refresh progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so isSameAs compares the
                // service's list with the old local list.
                final boolean mergeIntoService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Keep the current repeat and shuffle mode in the new playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot; a null result leaves
                // the current list and UI untouched.
                Playlist loadedPlaylist = Audio543826_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoServicePlaylist(playlist);
                    refreshAdapter();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    // The loaded list is saved back here; the expanded one is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (mergeIntoService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                final boolean mergeIntoService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Keep the current repeat and shuffle mode in the new playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543826_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoServicePlaylist(playlist);
                    refreshAdapter();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    if (mergeIntoService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                final String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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
     * Reconciles a freshly loaded playlist with whatever the service holds. Callers assign the
     * field playlist to newPlaylist first, so isIdentical(playlist) compares against the new list. If
     * the service holds a list that neither isIdentical nor isSameAs the new one, it is left untouched
     * and the method returns. Otherwise the new list gets the service's current track and playback
     * state, then replaces the service's list. When the service holds no list at all, the new one
     * is handed over directly.
     */
    private void mergeIntoServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 4 but its item there is not the service's
                    // current item, or the index is -1; the current item is then looked up in the
                    // new list by item and then by uri. Found at 2 gives index 2; not found gives
                    // -1, and setCurrentIndex only runs for an index isValidIndex accepts.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds a list and the early
                // return did not happen, so the row display matches what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
    /**
     * The playlist goes into the manager's static slot before the service starts, so the SAVE
     * action writes this exact object to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio543826_PlaylistManager.class);
        savePlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio543826_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }
    /**
     * Runs on the seek bar's message queue, advancing bar and time text once per second and
     * stopping when the service is no longer playing or the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // With a position of -1 the time text still reads "0:00".
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Moves the local current index first, then takes the row's item from the adapter; a null
     * adapter or item sends nothing. The service gets this list with errors reset and autoStart
     * off, then a play intent carrying the index.
     */
    private void playTrack(int index) {
        final AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter activityAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (activityAdapter != null) {
            item = activityAdapter.getItem(index);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    startService(intent);

                    // Cleared so the next setTitleText looks the view up again.
                    titleView = null;

                    // When the service is not yet bound, binding with the same play intent makes
                    // onServiceConnected refresh the UI; otherwise the UI is refreshed right away.
                    if (!audioServiceConnected) {
                        bindRequested = true;
                        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                    } else {
                        updatePlaybackUi();
                    }
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", album empty, year "1999" gives "Song (Band, 1999)"; a
     * shareable uri is appended after a space. With no title the uri alone is used. A non-empty
     * result is wrapped in the listening_to string, and an empty one stays "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String extra = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String nowPlaying = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final boolean hasYear = (year != null) && (year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }

            if (item.hasShareableUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
            extra = nowPlaying;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            extra = item.uri;
        }
        return extra.length() > 0 ? getString(R.string.listening_to, extra) : extra;
    }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543826_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";

    /**
     * Play uses the playlist's current index, or 0 without a list. Prev and next go through the
     * service only when it plays this list; otherwise they move the local index and redraw the
     * rows, or toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each context entry carries the track position as its item id and the action as its group id;
     * an id of -1 means the entry is not one of these per-track entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog then
            // starts the info fetch for pendingItem.
            case 6:
                // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PREPARING);
                    }
                }
                break;

            // The ringtone, notification and alarm entries first need system-settings write access
            // (checked at runtime from API 23), then storage permission, before setRingtone runs.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermissionAndSetRingtone(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermissionAndSetRingtone(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermissionAndSetRingtone(3, position);
                    }
                }
                break;

            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        // An empty text means the item had neither title nor uri, so the share
                        // falls back to a line naming the app.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 11:
                // Cache the track and play it once it is downloaded
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own request code from IdGenerator.next(). With
                    // no FLAG_UPDATE_CURRENT, a matching earlier PendingIntent with the same code would be
                    // reused with its old extras.
                    final int notificationId = IdGenerator.next();
                    final Playlist myPlaylist = this.playlist;
                    final String title = audioItem.title;

                    final Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this,
                            AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (myPlaylist != null) {
                        playIntent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
                    }
                    playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Audio543826_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra(EXTRA_TITLE, title);
                    }
                    // A second PendingIntent, with its own IdGenerator code, wraps a manager load
                    // of the same playlist file and travels inside the play intent as
                    // EXTRA_PLAYLIST_LOAD_INTENT.
                    final Intent intent = Audio543826_PlaylistManager.buildLoadIntent(this,
                            PLAYLIST_FILENAME);
                    playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, IdGenerator.next(), intent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent pendingIntent = PendingIntent.getService(this,
                            notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                    // A bound cache service downloads directly with the autoplay intent; otherwise
                    // the cache service is started with a DOWNLOAD intent carrying the uri, the
                    // autoplay flag and the same PendingIntent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    pendingIntent);
                        } else {
                            final Intent startCacheIntent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startCacheIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                            startCacheIntent.putExtra(EXTRA_AUTOPLAY,
                                    true);
                            startCacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                    pendingIntent);
                            startService(startCacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // Cache the track for offline use
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Caching without autoplay: a bound cache service queues the uri, otherwise
                    // the service is started with autoplay set to false.
                    if (audioCacheService == null) {
                        final Intent startCacheIntent = new Intent(
                                ACTION_CACHE_DOWNLOAD,
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        startCacheIntent.putExtra(EXTRA_FROM_URI,
                                audioItem.uri);
                        startCacheIntent.putExtra(EXTRA_AUTOPLAY,
                                false);
                        startService(startCacheIntent);
                    } else {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service; nothing happens otherwise.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row as a row click would.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop only act when the row is the current index of the list the service is
            // playing.
            case 16:
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the service's current track the service seeks to 0 and the cache size is reset
            // when the cache is bound; for any other row only the cache size is reset, and only
            // with a bound cache. The rows are redrawn when either happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound cache service, or starts it with a DELETE intent for
            // the uri.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (audioCacheService == null) {
                        final Intent intent = new Intent(ACTION_CACHE_DELETE,
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                }
                break;

            // Unknown groups go to the superclass; every handled group reports true, even when its
            // action did nothing.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Maps the three RingtoneManager types to display strings for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        if (type == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * maxAgeMillisecs limits how old a saved copy the manager may accept; onCreate passes a day on
     * a fresh start and 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadPlaylistIntent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio543826_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }
    /**
     * Seeds the manager's static slot with an empty list carrying the current modes and this
     * class's name as id, then asks the manager to fill it from the four resource arrays and save
     * the result. Refresh progress shows until the EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio543826_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.title = PLAYLIST_STORE_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same id is used when onCreate builds the list directly, so both paths produce lists
        // with the same id.
        builder.id = getClass().getName();
        Audio543826_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio543826_track_files);
        expandPlaylistIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio543826_track_titles);
        expandPlaylistIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio543826_track_descriptions);
        expandPlaylistIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio543826_track_types);
        expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    /**
     * Every broadcast is dropped while the service plays a different list. STATE_CHANGED updates
     * the controls for the new state and then redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                final String stateValue = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // stateValue must be a PlaybackState name; valueOf throws for null or unknown
                // names.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // On stop the title is blanked unless it already reads "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    }
                    // Paused starts the blink; the next Playing, Preparing or Stopped state calls
                    // showStatusText, which stops it and shows the time again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes "no track"; non-empty text is blanked while the service is
                // stopped and the title shows something other than "no track".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread and brings every cache entry of the local list in line with the
     * files on disk and, when bound, with the player. It returns whether anything changed so
     * onPostExecute can redraw. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543826 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isCacheChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both connectivity answers are read once before the loops, so a change in
                // connectivity while the task runs has no effect on it.
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                // Without a bound player only file state is reconciled; the second branch also
                // requeues downloads and sets play states.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < count); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A cached entry keeps its flag only while the cache is
                                // usable and its cached file exists under a non-empty
                                // name; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable &&
                                            (activity.audioCacheService != null) &&
                                            ((cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        isCacheChanged = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    if (cacheUsable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists()) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    final boolean currentPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the currentPlaying checks below keep those rows from getting play states.
                    final AudioItem currentItem = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < count); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!(cacheUsable &&
                                            (activity.audioCacheService != null) &&
                                            ((cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        isCacheChanged = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    if (cacheUsable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists()) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isCacheChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again only while downloads are allowed, and only for
                                // cacheable tracks that are not live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaying || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        isCacheChanged = true;
                                    }
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (currentPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    isCacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(isCacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isCacheChanged = (Boolean) result;
            // Rows are redrawn only when the task finished uncancelled and changed something.
            if (!isCancelled() && isCacheChanged && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog calls of the track info flow.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PREPARING = 3;

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The progress dialog's cancel only acts while a fetch task exists, cancelling it and dropping
     * the dialog. The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dlg;

        switch (which) {
            case DIALOG_TRACK_INFO_PREPARING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PREPARING);
                        }
                    }
                });
                dlg = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.audio_context_menu_track_info);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dlg = alertBuilder.create();
                break;

            default:
                dlg = super.onCreateDialog(which);
                break;
        }
        return dlg;
    }
    /**
     * Collapses the refresh item and drops any deferred request so a later menu creation does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Without a menu item yet the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Returns false only when telephony exists and reports PHONE_TYPE_NONE; a null
     * TelephonyManager counts as capable.
     */
    private boolean canSetRingtoneOnMobile() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to the top of the list.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * -1, meaning no row is fully visible, is stored as 0. Player state and current track are
     * stored too when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            final SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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
    /**
     * Stops the blink and makes the time visible; does nothing until both timer and view exist.
     */
    private void showStatusText() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time text
     * alternates on successive ticks.
     */
    private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Creates the adapter once, with this activity as both listeners, and later only swaps its
     * playlist. Autoplay then runs only when the service is stopped, or paused on another list.
     * Example: AutoPlayTrack 2 with a stopped service plays row 2; with the service playing, row 2
     * is skipped but the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio543826.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio543826));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear, so the method ends here.
                return;
            }
            // Reset pending flag
            autoPlayPending = false;
        }
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * backgroundColor -1 means no swatch colour, so the controls background keeps its layout
     * colour. The theme colours are applied either way.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // The swatch colour, when present, is kept in toolbarColor and painted on the music
        // controls bar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543826_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub here, so the buttons looked up below
            // exist.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds R.id.music_controls by that id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the field starts at -1.
        if (appNameRes == -1) {
            appNameRes = AppName.getResId(this);
        }

        // The local flag is also true when a pending fetch was restored, while the field only
        // reflects a dialog that was on screen. Example: a rotation during a fetch gives local
        // true, field false, and the saved copy is accepted at any age, 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString(SAVED_LAST_BAD_STREAM_URI);
            pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            showingTrackInfo = showingTrackInfo || (this.pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
            // Autoplay from the notification only applies to a fresh start, not to a restore after
            // a rotation.
            autoPlayPending = savedInstanceState == null && intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        // With the manager idle, an expandable source is loaded from the saved file
        // (and needs the refresh action). A fixed source is built straight from the resource
        // arrays and shown at once. With the manager still at work, expandability is recomputed
        // only on a fresh start; a restore keeps the saved flag.
        if (!Audio543826_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Audio543826_track_types,
                    R.array.Audio543826_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved copy up to a day old
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.title = PLAYLIST_STORE_NAME;
                Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Audio543826_track_files,
                        R.array.Audio543826_track_titles,
                        R.array.Audio543826_track_descriptions,
                        R.array.Audio543826_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // resource arrays; refresh progress is shown only if it is expanding right now.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543826_track_types,
                        R.array.Audio543826_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543826_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * The share item is forced into the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a deferred showRefreshAction runs once the item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_STREAM_URI = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * PLAYLIST_STORE_NAME also serves as the asset folder in onPrepareDialog when no playlist has
     * loaded yet.
     */
    private static final String PLAYLIST_FILENAME = "Audio543826_playlist.json";
    private static final String PLAYLIST_STORE_NAME = "Audio543826/playlist_6";
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev546104.app985278.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "com.mivorio.dev546104.app985278.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app985278.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app985278.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app985278.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev546104.app985278.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev546104.app985278.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev546104.app985278.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev546104.app985278.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev546104.app985278.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev546104.app985278.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev546104.app985278.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app985278.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app985278.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev546104.app985278.SetRingtoneService.ERROR";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app985278.broadcast.ERROR";

    /**
     * onSaveInstanceState has already run, so clearing pendingItem here does not stop a restored
     * screen from fetching again.
     */
    @Override public void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Shuffle items pass no toast text and still fall through to the superclass. Repeat items need
     * a playlist. Share prefers the prepared service's title and uri, then the local current item,
     * then the app name.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null) {
                        if ((currentTitle.length() > 0) &&
                                !currentTitle.
                                        equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ticks the radio item that matches the resolved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The info entry is only added for an existing item, and the ringtone entry also needs phone
     * support; every entry's item id is the row position read back in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && canSetRingtoneOnMobile()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }
    /**
     * Negative positions, such as a click on a row no longer bound to a position, are ignored.
     */
    @Override public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }
    /**
     * retainingInstance is set when the framework retains state for a configuration change and
     * cleared again in onPause.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The request code is the ringtone type chosen earlier; a denial simply ends the flow. The
     * pending values are cleared afterwards for every request code, including those passed to the
     * superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues with the storage step if access was granted.
     */
    private void requestWriteSettingsPermissionAndSetRingtone(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app985278"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: returning from settings with access granted and pending type 3 for row 5 runs
        // the storage step for an alarm sound on row 5; without access both pending values are
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The preparing dialog picks a fetch by item kind: live streams use StreamInfoTask unless the
     * uri matches lastBadStreamUri, assets use AssetInfoTask on an opened descriptor, and anything
     * else uses ShoutcastInfoTask. Without a pending item, as after a finished fetch is restored,
     * the dialog is removed by a posted task.
     */
    @Override protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        final TextView titleText;

        switch (id) {
            case DIALOG_TRACK_INFO_PREPARING:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastBadStreamUri.
                        // Otherwise the dialog opens straight away with empty station info.
                        if (isNewStreamUri(audioItem.uri)) {
                            pendingItem = audioItem;

                            final StreamInfoTask.ResultListener trackInfoCallback = new Audio543826StreamInfoListener(this, audioItem);
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            currentInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showStationInfo(audioItem, StationInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        final InfoCallback trackInfoCallback = new Audio543826InfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            this.currentInfoTask = assetInfoTask;
                            try {
                                final String fileName = audioItem.uri;
                                // A list still loading after a rotation has this page's folder.
                                final String folder = playlist != null ? playlist.folder : PLAYLIST_STORE_NAME;
                                // Example: folder "Audio543826/playlist_6" and uri "a.mp3" give
                                // "Audio543826/playlist_6/a.mp3"; a null or empty folder leaves
                                // "a.mp3".
                                final String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio543826NoInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(trackInfoCallback);
                            this.currentInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PREPARING);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Each row group (heading, divider line and text) is hidden together when its
                // value is null or empty; the title instead falls back to a "no title" string.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = this.trackInfoTitle;
                        }
                        titleText.setText(title);
                    }

                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View heading = this.trackInfoView.findViewById(R.id.album_heading);
                    View line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription == null) ||
                            (this.trackInfoDescription.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the dialog
                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out the
                                // new text; it only runs when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * For expandable lists the manager's last status decides the action: EXPANDED expands again,
     * SAVED reloads a copy up to a day old, and other statuses change nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refreshAds();
            final PlaylistStatus playlistStatus = Audio543826_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same day-long limit onCreate uses.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
    @Override public void onResume() {
        super.onResume();
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_STREAM_URI, lastBadStreamUri);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll is captured only while it is shown; otherwise the stored
        // trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }
    /**
     * Binds the audio service with the START action and the cache service, each at most once per
     * start, and registers the three receivers once each; onStop undoes all of it.
     * updatePlaybackUi runs last so the screen shows a state even before the service connects.
     */
    @Override public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if ((!audioServiceConnected) && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is raised before the connection arrives so a second onStart does not bind
            // again.
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync, unbinds, unregisters, drops the cached views and collapses the refresh item.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceConnected || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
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
        // Cleared so the next start looks up fresh views instead of holding on to these ones.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * Assigned in updatePlaybackUi; progressUpdater and the receivers check for null because
     * onStop clears it.
     */
    private SeekBar seekBar;
}
