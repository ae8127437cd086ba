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

public class Audio543821 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    private static String trackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Bundle keys. Renaming one loses that value across a restore.
     */
    private static final String SAVED_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS_ON_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids, read back in onContextItemSelected. Each must stay distinct from the
     * others.
     */
    static final int TRACK_ITEM_MENU_GROUP_ID = 6;
    static final int RINGTONE_ITEM_MENU_GROUP_ID = 1;
    static final int NOTIFICATION_ITEM_MENU_GROUP_ID = 2;
    static final int ALARM_ITEM_MENU_GROUP_ID = 3;
    static final int SHARE_ITEM_MENU_GROUP_ID = 4;

    private static final int AUTO_CACHE_MENU_GROUP_ID = 11;
    private static final int CACHE_TRACK_MENU_GROUP_ID = 12;
    private static final int DELETE_CACHE_MENU_GROUP_ID = 13;
    private static final int PLAY_MENU_GROUP_ID = 14;
    private static final int PLAY_NEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CURRENT_TRACK_MENU_GROUP_ID = 16;
    private static final int STOP_CURRENT_TRACK_MENU_GROUP_ID = 17;
    private static final int REWIND_CURRENT_TRACK_MENU_GROUP_ID = 18;
    private static final int DELETE_CACHED_FILE_MENU_GROUP_ID = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    InfoTask infoTask;
    volatile String lastBadStreamUri;
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet.
     */
    int appNameRes = -1;
    /**
     * -1 means no permission request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused session of this playlist restarts the blinking time label, matching the
            // Paused broadcast.
            if (audioService != null && isOwnPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            // An empty service gets this playlist without starting playback. If the service
            // already plays the same list, this activity adopts the service's instance so both
            // share one current index and state, and the adapter is moved onto it.
            if (playlist != null && audioService != null) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() ==
                        0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playerPlaylist);
                }

                // A track requested by the launching intent takes precedence over playFirstTrack.
                // Both flags are consumed here so a later rebind does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            // Sets the cache service's current key and asks it to preload this activity's cache
            // file.
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.preload("Audio543821_cache.dat");
            // With the cache bound, its states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio543821.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache API handle is dropped with the connection.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second only while the player is playing. After a pause or stop it is not
     * rescheduled and ends on its own. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService || null == seekBar)
                return;

            final int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * True only when the service is bound and holds the same playlist as this activity. The
     * transport controls and broadcasts depend on it.
     */
    private boolean isOwnPlaylistActive() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app985278.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service may be playing a different playlist. Its broadcasts are ignored then, so
            // they never change this screen.
            if (!isOwnPlaylistActive())
                return;
            if ("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.mivorio.dev546104.app985278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the name is missing or unknown, so STATE_CHANGED must
                // carry a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev546104.app985278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev546104.app985278.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track label. A stopped player keeps the blank title set
                // by the Stopped branch instead of bringing back the old text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app985278.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE");
                if (null != errorMessage)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // These values must be read before the playlist field is replaced. playing
                // compares the service against the old playlist, and the modes may fall back to
                // the old playlist's values.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist, the list and the service untouched.
                Playlist loadedPlaylist = Audio543821_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null)
                    return;
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServiceToPlaylist(playlist);
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // A loaded playlist is saved back at once. The expanded case below skips this
                // because the EXPAND request asks the manager to save after expanding.
                savePlaylist();
                if (playing) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                }
                refreshPlaybackUi();
                if (audioService != null && isOwnPlaylistActive())
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
            } else if ("com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543821_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServiceToPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServiceToPlaylist(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.isLoggingEnabled();
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;
                int oldTrackIndex = servicePlaylist.getCurrentIndex();
                if (oldTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        oldTrackIndex = newPlaylist.indexOf(trackItem);
                        if (oldTrackIndex == -1)
                            oldTrackIndex = newPlaylist.indexOfUri(trackItem.uri);
                    } else {
                        oldTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(oldTrackIndex))
                    newPlaylist.setCurrentIndex(oldTrackIndex);
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * prev and next go to the service only while this playlist is active. Otherwise only the local
     * current index moves and the list is redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // Plays the playlist's current index, or 0 without a playlist.
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Audio543821.this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                trackEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, Audio543821.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Audio543821.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isOwnPlaylistActive()) {
                final Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, Audio543821.this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio543821.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isOwnPlaylistActive()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, Audio543821.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio543821.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
     * The playlist is handed to the manager before the SAVE intent starts, so the service sees it
     * when it runs.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.action.SAVE",
                null, Audio543821.this, Audio543821_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME",
                "Audio543821_playlist.json");
        Audio543821_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void showAlert(final String message, final DialogInterface.OnClickListener listener,
                           final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers what to do once the write-settings screen returns. Any answer other than the
     * positive button, or cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.
                                        parse("package:com.mivorio.dev546104.app985278"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. soundType must be one of the three RingtoneManager types
     * handled by getSoundTypeName, which throws otherwise, even on the error paths.
     */
    private void setSound(final int position, final int soundType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
     * rules ringtones out.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Both time views are looked up lazily and skipped when the layout lacks them.
     */
    private void setCurrentTime(final String timeText) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTime(final String timeText) {
        if (null == totalTimeView) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the no-track
     * comparisons still see it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (null == titleView)
            titleView = findViewById(R.id.track_title);
        if (null != titleView)
            titleView.setText(text);
    }

    /**
     * Turning shuffle on shuffles this playlist. The player's playlist is shuffled only when its
     * order differs from this one, so a shared list is not shuffled twice. The mode is saved by
     * enum name and read back with valueOf, so renaming a ShuffleMode constant breaks stored
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                final String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        final Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (null != playerPlaylist) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (playerPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (
                    playlist == null || !playerPlaylist.hasSameOrder(playlist)))
                playerPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The repeat mode goes to the player, the playlist and preferences. It is stored by enum name
     * and read back with valueOf, so ShuffleMode and RepeatMode constant names are part of the
     * saved format.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               final String toastText) {
        if (null != audioService)
            audioService.setRepeatMode(repeatMode);
        if (null != playlist)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageView view = findViewById(R.id.indicator_shuffle);
        if (null != view) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (null != view) {
            switch (repeatMode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so quick repeated taps replace the text instead of queueing messages.
     */
    private void showToast(final String message) {
        if (null != message && message.length() > 0) {
            if (null == toast)
                toast = Toast.makeText(Audio543821.this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Playing is shown only for this playlist. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isOwnPlaylistActive();
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * -1 means no tint was supplied, so the active color is derived as a contrast to the toolbar
     * theme background. The inactive color equals the active one unless a toolbar theme exists, in
     * which case it is a muted mix.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        } else {
            this.activeColor = accentColor;
        }
        inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(
                    ThemeUtils.getBackgroundColor(this, toolbarTheme), activeColor);
        }
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.activeColor);
        TextView time = findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(this.activeColor);
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        time = findViewById(R.id.time_total);
        if (time != null)
            time.setTextColor(this.activeColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543821_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543821_activity_title);

        // Load music controls
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout root's own id.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide this view. recyclerView is dereferenced without null checks in
        // several methods.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == appNameRes)
            appNameRes = AppName.getResId(this);

        boolean gettingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadStreamUri = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (null != statusText)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(
                    SAVED_STATE_START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    SAVED_STATE_PLAYLIST_IS_EXPANDABLE);

        }

        final Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playFirstTrack = savedInstanceState == null && intent.getBooleanExtra("fromNotification", false);
        }

        // Unless the manager is loading or expanding, an expandable list is loaded from the saved
        // file when it is at most 24 hours old (24 * 60 * 60 * 1000 = 86,400,000 ms). A restore
        // with the track info dialog open or being fetched passes 0 instead. A non-expandable list
        // is built from the resource arrays on the spot.
        if (!Audio543821_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543821_track_types, R.array.Audio543821_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.title = "Audio543821/playlist_4";
                builder = builder.addTracks(this,
                        R.array.Audio543821_track_files,
                        R.array.Audio543821_track_titles,
                        R.array.Audio543821_track_descriptions,
                        R.array.Audio543821_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a restore the saved flags already hold these values, so they are recomputed only
            // on a fresh start.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543821_track_types,
                        R.array.Audio543821_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543821_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdView);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * A -1 background means no swatch, so the controls keep their background. The tint is passed
     * on, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int tintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = findViewById(R.id.music_controls);
            if (null != controls)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.action.LOAD",
                null, Audio543821.this, Audio543821_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME",
                "Audio543821_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Falls back to the first row when nothing was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * When no row is fully visible, the position reported is -1 and is stored as 0. The player
     * state and current track are stored with it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) return;
        playTrack(position);
        trackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each action's group id selects what onContextItemSelected does, and the item id carries the
     * row position. The ringtone entry is offered only on devices with telephony. No entries are
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_ITEM_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }  else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_ITEM_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_ITEM_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_ITEM_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The code and position are stored before any dialog, because the rationale dialog's positive
     * button and onRequestPermissionsResult read them back. Codes 1, 2 and 3 map to ringtone,
     * notification and alarm. With permission already granted, the sound is set at once and the
     * pending pair is cleared.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543821.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already available
            switch (requestCode) {
                case 1:
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * An empty grantResults means the request was interrupted, so nothing is set. The pending code
     * and position are cleared on every path, including codes this class does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * 50 is the request code used for the system write-settings screen. That screen reports no
     * grant, so canWrite is checked again. On success the flow continues with the storage
     * permission for the stored request, and otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * null is never new. A URL equal to lastBadStreamUri is not new.
     */
    private boolean isNewUrl(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadStreamUri);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the playlist position as the item id and picks the action by
        // group id. -1 marks an item this activity did not add.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            default:
                return super.onContextItemSelected(item);

            case TRACK_ITEM_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case RINGTONE_ITEM_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case NOTIFICATION_ITEM_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case ALARM_ITEM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case SHARE_ITEM_MENU_GROUP_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to,
                                        AppName.getName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                }
                break;

            case AUTO_CACHE_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent travels to the cache service as a PendingIntent that
                        // fires after the download. PendingIntents whose intents differ only in
                        // extras are treated as one. Unless updated, an existing one keeps its old
                        // extras, so each gets a fresh request code from IdGenerator.
                        final int autoPlayRequestCode = IdGenerator.next();
                        final String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev546104.app985278.audio.action.PLAY",
                                null, Audio543821.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_ID",
                                    playlist.id);
                        intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543821_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev546104.app985278.extra.TITLE", title);
                        // The play request also carries a PendingIntent that loads the saved
                        // playlist file, so the player can get the list back on its own.
                        Intent loadIntent = Audio543821_PlaylistManager.createLoadIntent(Audio543821.this,
                                "Audio543821_playlist.json");
                        intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio543821.this,
                                        IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent pending = PendingIntent.getService(Audio543821.this,
                                autoPlayRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (null != pending) {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD start intent carries the same autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(intent);
                            }
                            trackEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio543821.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CACHE_TRACK_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Live streams and non-cachable items are never queued. Without a bound
                        // cache service, a DOWNLOAD start intent with autoplay off is sent
                        // instead.
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else
                            audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;

            case DELETE_CACHE_MENU_GROUP_ID:
                // Cache entries are removed only through a bound cache service. Without one this
                // is a no-op.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case PLAY_MENU_GROUP_ID:
            case PLAY_NEXT_MENU_GROUP_ID:
                playTrack(position);
                trackEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this playlist is active in the player and the row is
            // its current track.
            case PAUSE_CURRENT_TRACK_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio543821.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case STOP_CURRENT_TRACK_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio543821.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewinding the playing row seeks the player to 0 and resets its stored cache
            // position. Any other row only has its stored position reset, which needs a bound
            // cache service. The list is redrawn only if one of these happened.
            case REWIND_CURRENT_TRACK_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.
                                    getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.
                                getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case DELETE_CACHED_FILE_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev546104.app985278.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else
                            audioCacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Binding is guarded by both flags so repeated onStart calls bind only once until onStop
     * unbinds. Each receiver is registered here only if absent and is unregistered and nulled in
     * onStop, keeping the pairs balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent(
                    "com.mivorio.dev546104.app985278.audio.action.START", null,
                    Audio543821.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    // Brings the cache states of the playlist items in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio543821 activity;
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (null != activity.playlist && null != activity.audioCacheService) {
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean canDownload = ConnectivityUtil.isDownloadAllowed();
                if (null != activity.audioService) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player runs another playlist, an empty item stands in as current so
                    // no row matches it.
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int itemIdx = 0;itemIdx < itemCount; ++itemIdx) {
                        // Cancellation is checked once per item, so cancel(true) in onStop ends
                        // the scan between items.
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(itemIdx);
                        if (null != item) {
                            final String url = item.uri;
                            boolean currentItemPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem status = activity.audioCacheService.getItem(url);
                                if (status.cached) {
                                    boolean cachable = cacheUsable &&
                                            activity.audioCacheService != null &&
                                            status.fileName != null && status.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    status.fileName)).exists();
                                    if (!cachable) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachable = cacheUsable &&
                                            activity.audioCacheService != null &&
                                            status.fileName != null && status.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    status.fileName)).exists();
                                    if (cachable) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = status.state;
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist ||
                                        !currentItemPlaying)) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && currentItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                                setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.
                                                setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int itemCount = activity.playlist.size();
                    for (int itemIdx = 0;itemIdx < itemCount; ++itemIdx) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(itemIdx);
                        if (null != item) {
                            final String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem status = activity.audioCacheService.getItem(url);
                                if (status.cached) {
                                    boolean cachable = cacheUsable &&
                                            activity.audioCacheService != null &&
                                            status.fileName != null && status.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    status.fileName)).exists();
                                    if (!cachable) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachable = cacheUsable &&
                                            activity.audioCacheService != null &&
                                            status.fileName != null && status.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    status.fileName)).exists();
                                    if (cachable) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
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
            // A cancelled run never redraws, and a run that changed nothing skips the redraw.
            if (isCancelled())
                return;
            if (changed && null != activity.recyclerView) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return, an expanded playlist is expanded again and a saved one is reloaded with the
     * 24-hour limit. Other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refreshAds();
            final PlaylistStatus status = Audio543821_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * An empty playlist with this activity's storage key and current modes is handed to the
     * manager first, then the manager fills it from the resource arrays named in the intent. The
     * spinner started here stops on a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev546104.app985278.Audio543821.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio543821_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.title = "Audio543821/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio543821_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543821_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543821_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543821_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543821_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME",
                "Audio543821_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    private void stopBlinking() {
        if (null != blinkTask && null != currentTimeView) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing key yields OFF. A stored name that no longer matches a constant makes valueOf
     * throw. null is returned only when no preferences object exists.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins. The playlist, then the player, then SEQUENTIAL are fallbacks used
     * only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins. The playlist, then the player, then OFF are fallbacks used only
     * when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app985278.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The refresh item stays only when the playlist can be refreshed. A spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (null != subMenu) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        // no break
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.refresh:
                success = true;
                saveScrollPosition();
                expandPlaylist();
                trackEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                success = true;
                // Uses the player's now-playing text plus a web uri when the player has a track,
                // otherwise the playlist's current item. An empty text falls back to the app name.
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, songTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningText = getListeningText(currentItem);
                }
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to,
                            AppName.getName(this, appNameRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;

            case R.id.stop:
                success = true;
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio543821.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Parts present in the item are joined. For example, title "Song", album "A", no artist and
     * year "1999" give "Song (A, 1999)", followed by a space and the uri when it is a web uri.
     * Without a title the uri alone is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                text = title;
                if (gotAlbum || gotArtist || gotYear) {
                    text += " (";
                    if (gotAlbum) {
                        text += album;
                        if (gotArtist) {
                            text += ", ";
                            text += artist;
                        }
                        if (gotYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (gotArtist) {
                        text += artist;
                        if (gotYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (gotYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }

    /**
     * An expandable playlist is saved unless the manager is saving or expanding it. The cached view
     * references are cleared and looked up again on demand.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio543821_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The adapter is created once and later only gets the new playlist. A pending autoplay runs
     * only when the player is stopped, or paused on another playlist, so ongoing playback is never
     * taken over. The request is consumed either way.
     */
    private void refreshList() {
        if (null == recyclerView)
            return;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio543821));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                boolean autoPlay = audioService.isStopped();
                if (!autoPlay) {
                    if (audioService.isPaused()) {
                        boolean samePlaylist = playlist.isSameAs(playerPlaylist);
                        autoPlay = !samePlaylist;
                    }
                }
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                boolean autoPlay = audioService.isStopped();
                if (!autoPlay) {
                    if (audioService.isPaused()) {
                        boolean samePlaylist = playlist.isSameAs(playerPlaylist);
                        autoPlay = !samePlaylist;
                    }
                }
                if (autoPlay) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * When the refresh item is not available yet, progressWhenReady records the request so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress() {
        boolean inactive = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            inactive = false;
        }
        progressWhenReady = inactive;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The scroll offset is read only while the info dialog is showing. Otherwise the last stored
     * value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null)
            state.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        state.putString(SAVED_STATE_LAST_BAD_7_HTML, lastBadStreamUri);
        state.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(SAVED_STATE_START_PROGRESS_ON_ACTION_READY, progressWhenReady);
        state.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Set only between this call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Closing the info dialog either way clears showingTrackInfo so it is not reshown after a
     * restore. Cancelling the progress dialog aborts the fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section, with its heading, rule and text, is hidden when its value is empty.
            // The scroll restore is posted so it runs after the dialog has been laid out.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && null != trackInfoView) {
                    TextView text = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            // The track-info fetch starts here, each time the progress dialog is prepared, so it
            // also restarts when a recreated activity re-shows the dialog with trackInfoItem
            // restored from saved state. Every path ends in removeDialog for this id, so the next
            // showDialog builds a fresh progress dialog.
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String url = item.uri;
                        // A stream whose URL equals lastBadStreamUri is not queried again and gets
                        // the empty station info instead.
                        if (isNewUrl(url)) {
                            trackInfoItem = item;
                            final StreamInfoTask.ResultListener listener = new Audio543821StreamInfoListener(this, item);
                            final StreamInfoTask task =
                                    new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final InfoCallback listener = new Audio543821InfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task =
                                    new AssetInfoTask(listener);
                            infoTask = task;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                            // failed open only dismisses the progress dialog, so the user sees no
                            // info dialog.
                            try {
                                String filename = item.uri;
                                // A list still loading after a rotation has this page's folder.
                                String folder = playlist != null ? playlist.folder : "Audio543821/playlist_4";
                                if (null != folder && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                final AssetFileDescriptor fileDescriptor =
                                        getAssets().openFd(filename);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(
                                                    DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            final ShoutcastInfoTask task =
                                    new ShoutcastInfoTask(listener);
                            infoTask = task;
                            final String url = item.uri;
                            task.execute(url);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed on the next main-thread turn.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(
                                        DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch bookkeeping at once, but posts all dialog work to the main thread because
     * stream listeners may report from another thread. The station details are used only when a
     * non-null result that is not the StationInfo.empty() instance arrived. The song title follows
     * the item title after two line separators, and the listener lines are joined the same way. A
     * non-zero status reads as online. Artist, album and year are always blanked for streams.
     */
    void showTrackInfo(final AudioItem item,
                               final StationInfo stationInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (stationInfo != null &&
                            stationInfo != StationInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        String title = item.title;
                        if (stationInfo.getSongTitle().length() > 0) {
                            title = title + newLine + newLine + stationInfo.getSongTitle();
                        }
                        trackInfoTitle = title;
                        String status = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status +
                                newLine +
                                getString(R.string.metadata_current_listeners, stationInfo.currentListeners,
                                        stationInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, stationInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any running info fetch so it cannot post to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist index is set before the play request so the list and the service agree on the
     * track. The item comes from the adapter, so nothing plays until an adapter is attached. If
     * the service is not bound yet, binding with the play intent leaves the UI refresh to
     * onServiceConnected.
     */
    private void playTrack(final int clickedIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(clickedIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem clickedItem = adapter != null ? adapter.getItem(clickedIndex) : null;
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audio543821.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", clickedIndex);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. The bar is enabled
     * only while this playlist is active in the player. The title is replaced only when it is
     * empty or the no-track text. The progress updater is posted only while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isOwnPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (null == titleView ||
                            null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progressValue, boolean fromUser) {
                        // Only user drags seek the player, and only for this playlist.
                        // Programmatic setProgress calls arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isOwnPlaylistActive()) {
                                    audioService.seekTo(progressValue);
                                }
                                setCurrentTime(TimeFormatter.format(progressValue));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
