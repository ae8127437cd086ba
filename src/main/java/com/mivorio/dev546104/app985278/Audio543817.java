/*
 * Runs a screen that lists the audio tracks of one playlist, with player controls that drive a
 * bound AudioService and row menus for track info, sharing, ringtones and cache actions. The
 * `playlist` field is the shared state. It is built straight from resource arrays, or loaded and
 * expanded by the Audio543817_PlaylistManager service, which hands results back through a static
 * current-playlist slot plus local broadcasts. onStart binds the audio and cache services and
 * registers three broadcast receivers, and onStop undoes each step. Once the service connects, the
 * UI list and the service list are reconciled and any pending auto-play runs. Playback state then
 * returns as STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts, each
 * of which repaints the seek bar, time labels, title and list rows.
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
 * One instance serves as the click listener for the player buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter, which is why refreshPlaylistView passes `this`
 * three times.
 */
public class Audio543817
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent with this
     * activity as context.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Filled in by onCreate through AppName.getResId and later used to build the default
     * "listening to" share text when no track text is available.
     */
    int appNameRes = -1;

    private int toolbarColor;

    /**
     * A background color of -1 means no swatch color was found, so the controls bar keeps its
     * layout color; the icons are still recolored, and an icon color of -1 makes
     * applyToolbarColors resolve one from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // The controls bar is found by the same id the ViewStub had in onCreate; if the lookup
            // returns null, only the icons get recolored.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(iconColor);
    }

    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the asynchronous
     * permission dialog and the system settings screen. Codes 1, 2 and 3 mean ringtone,
     * notification sound and alarm, and -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the value from PodcastPreferences, so this initial STREAM only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Semi-transparent white, with alpha 0xdf. It is used until applyToolbarColors replaces both
     * colors during onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection callback arrives, and serviceBinding as soon as
     * bindService is issued. onStart checks both so a second bind is not requested while one is in
     * flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The answer depends on the shared ParentChecker, which is given this activity and the
        // fixed key "material".
        return themeChecker.isReachable(this, "material");
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543817_activity_title);
    }


    static private String getEventName() {
        // Evaluates to "audio_event" in every case, because the literal is lower-cased before the
        // suffix is added.
        return "Audio".toLowerCase() + "_event";
    }


    private AudioService audioService;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;


    /**
     * Runs when the AudioService bind completes. It stores the service, repaints the controls from
     * the service state, reconciles the playlists and then carries out any auto-play that was
     * waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // The UI is refreshed before the playlist reconciliation below, so the seek bar and
            // title show the service's state even if no playlist has been loaded yet.
            refreshPlayerUi();

            // While paused, blink the current time
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // The service list is adopted only when it is non-empty and isSameAs the UI list, so
            // both share one instance with the same current index. An empty or missing service
            // list receives the UI list instead. A different non-empty service list is left
            // untouched, so another playlist keeps playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already has a playlist
                    if (playlist.isSameAs(serviceList)) {
                        // The service has the same playlist as the one shown in the UI
                        playlist = serviceList;
                        // Resetting errorCount and turning auto-start off here matches what every
                        // other place does before it hands a playlist to the service.
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else {
                    // Initialize the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack comes from the launching intent and wins over autoPlayPending.
                // Each is consumed once here, so a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed after the service is set because getShuffleMode and
            // getRepeatMode fall back to the service when neither the preferences nor the playlist
            // can answer.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Request code 50 is the system write-settings screen started by
     * requestWriteSettingsPermission. Its result code is not trusted; the permission is checked
     * again with canWriteSystemSettings, and on success the request moves on to the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the system settings screen
                if (canWriteSystemSettings()) {
                    // Both pending values are required, because a cancelled dialog or an earlier
                    // completion resets them to -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Not allowed.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super is called for every request code, including 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a sound: write-settings access is already known to be allowed, so
     * only storage permission is checked. The pending fields are saved first because the rationale
     * dialog and the permission result both arrive later. For example, a call with (2, 5) and
     * permission already granted calls startSetRingtoneService(5, TYPE_NOTIFICATION) and then
     * clears both fields.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(Audio543817.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio543817.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the system reports that a rationale should be given, usually after
                // the user has already denied once.
                String msg = getString(R.string.file_save_permission_request);
                showRequestDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses pendingRequestCode (1 to 3), so
                                    // onRequestPermissionsResult can map the answer back to a
                                    // ringtone type.
                                    ActivityCompat
                                        .requestPermissions(Audio543817.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    return;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the request so a later
                                    // permission result cannot act on a stale track index.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio543817.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Already have permission, set the ringtone.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow this app to modify system settings
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored first so that onActivityResult can resume this exact request after the settings
        // screen returns with code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showRequestDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system page where the user can let this package modify
                            // system settings; the answer is read back in onActivityResult rather
                            // than from the dialog.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app985278"));
                            startActivityForResult(intent, 50);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm types, and the track comes from
        // pendingTrackIndex saved before the request. Any other code is passed to super.
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, granted or not, and for codes handled by super as well, so
        // one permission answer can serve only one pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Runs when the AudioCacheService bind completes. It selects the cache data files and then
     * starts a CacheSyncTask, so the sync only ever runs against a bound cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Both file names are fixed. They are set before the sync task starts, so the task
            // reads the cache these calls selected.
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.preload("Audio543817_cache.dat");
            // With the cache bound, its states are brought in line with the files and the player.
            syncTask = new CacheSyncTask();
            // The task reads every field through this reference from its background thread, so it
            // must be set before execute.
            syncTask.activity = Audio543817.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference in audioCacheService is kept, but the flag is cleared so onStop will
            // not try to unbind again.
            cacheBound = false;
            cacheSession = null;
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // Receives messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every action is dropped while the service is playing a different playlist, so another
         * screen's playback cannot repaint this one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action of this intent
            String action = intent.getAction();

            // Ignore the broadcast unless the service plays this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            // Check for a state change
            if ("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new state
                String state = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.STATE");
                // This local shadows the playerType field of the activity; the field itself is not
                // changed here.
                int playerType = intent.getIntExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);

                // Take action based on state change
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Playing:
                        // refreshPlayerUi also posts progressUpdater when the service reports
                        // playing, which restarts the once-a-second seek bar updates.
                        refreshPlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The blinker makes the current time flash while paused; Playing, Stopped
                        // and Preparing all call stopBlinking, which makes the label visible
                        // again.
                        updatePlayControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop sets the field to null.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the no-track text, so a
                        // stopped player does not keep showing the last track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // The now-playing text is shown during preparation and play controls
                        // switch to the pause state, while the position resets to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Check for a time change
            else if ("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress bar based on the new position
                if (seekBar != null) {
                    // The same position value drives both the bar and the label; a missing extra
                    // moves both to 0.
                    int progress = intent.getIntExtra("com.mivorio.dev546104.app985278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            // Check for a description change
            else if ("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the description
            	String text = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.NOW_PLAYING_TEXT");
            	// A non-empty text is blanked only while the service is stopped and the title does
            	// not show no-track, and null or empty text becomes the no-track string. For
            	// example, "Song A" arriving while stopped, with "Song A" on screen, results in
            	// "".
            	if (text != null && text.length() != 0) {
                    // While stopped, clear the title unless it shows 'No Track'
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
            	else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }

            // Check for a track change
            else if ("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev546104.app985278.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a null message leaves the
                // title as it is.
                String error = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action of this intent
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    // Receives messages from the PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action of this intent
            String action = intent.getAction();

            // isPlaying is computed before `playlist` is replaced, so it compares the service list
            // with the old UI list. A service with no list also counts as playing this list, so
            // the new list is pushed to it.
            if ("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isPlaying = serviceList == null || serviceList.isSameAs(playlist);
                }

                // The modes are read before the replacement and copied onto the loaded list, so a
                // loaded list cannot change the shuffle or repeat mode the user chose.
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                // The manager hands over its result through this static slot, so the value is
                // whatever list it stored last.
                Playlist newPlaylist = Audio543817_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // updateServicePlaylist keeps the service's current track selected. The
                    // isPlaying branch below then passes the same list to the service again.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is written straight back to the playlist file through
                    // the manager.
                    savePlaylistToFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();

                    // While paused, blink the current time
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays; the
                // PLAYLIST_EXPANDED broadcast finishes the work.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is started here, since
                // startPlaylistExpand asks the manager to save after expanding. The spinner stops
                // even when the manager has no list to hand over.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isPlaying = serviceList == null || serviceList.isSameAs(playlist);
                }

                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist newPlaylist = Audio543817_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status string is not a PlaylistStatus name. Only
                // ERROR_EXPANDING gets a response, which is to stop the refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }


    // Hands the new playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list there is nothing to hand over.
        if (audioService == null || newPlaylist == null)
            return;

        // When the service has no list yet, the new list is passed straight to it with its own
        // current index and state.
        Playlist currentList = audioService.getPlaylist();
        if (currentList != null) {
            Playlist.isLoggingEnabled();

            // If the service list is not identical to the UI `playlist` field, the new list is
            // used only when it isSameAs the service list; otherwise the service keeps its own
            // list and the method returns.
            if (!currentList.isIdentical(playlist)) {
                if (!currentList.isSameAs(newPlaylist))
                    return;

                // The index is recovered when the service list's current index does not point at
                // the service's current item. The item is searched in the new list by value first
                // and then by uri. For example, a track at index 3 of the old list that sits at
                // index 5 of the new one results in setCurrentIndex(5).
                int currentIndex = currentList.getCurrentIndex();
                if (currentIndex == -1
                        || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        currentIndex = newPlaylist.indexOf(currentTrack);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                    }
                    else
                        currentIndex = -1;
                }
                // An index of -1, or any index outside the new list, leaves the new list's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }

            // The new list takes over the service's playback state, so that saveListPosition and
            // the rows report what is really playing.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }


    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must come before
     * startService or a different list would be saved.
     */
    private void savePlaylistToFile() {
        // Save the current playlist data
        Intent saveIntent = new Intent("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.action.SAVE",
                null, this, Audio543817_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543817_playlist.json");

        Audio543817_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }
    
    
    // Manages the blinking text animation
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * out false, so the first tick hides the label.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null) {
                // Flip the visibility of the current time text
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Flip the visibility of the flag for next iteration
                blinkVisible = !blinkVisible;
            }
        }

    });


    // Helper Methods
    private boolean isPlayingCurrentPlaylist() {
        // Returns false whenever either the service or the UI playlist is missing, so callers can
        // use audioService freely once this is true.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private void stopBlinking()
    {
        // The blinker is stopped only once the time label has been found, and the label is forced
        // visible so a pause cannot leave it hidden.
        if (blinker != null) {
            if (currentTimeText != null) {
                // Stop the blinker
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private SeekBar seekBar;
    /**
     * Each run copies the service position into the bar and label and posts itself again one
     * second later, but only while the service reports playing. A pause or stop therefore ends the
     * loop, and refreshPlayerUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable may still be queued after onStop sets seekBar to null or onDestroy
            // clears the service, so both are checked.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // Get the current position from the service
            int position = audioService.getPosition();

            // Update the progress bar and the label
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                // A position of -1 means the service has none, so the label shows "0:00".
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // While still playing, queue another progress update
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Mirrors the title text even when the view cannot be found. It is saved in instance state and
     * compared with the no-track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * The title view is looked up lazily and cached; playTrackAt and onStop set the cache to null
     * so the next call finds the view again.
     */
    private void setTrackTitle(String fullTitle)
    {
        statusText = fullTitle;
        if (titleText == null)
            titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(fullTitle);
    }


    private TextView currentTimeText;

    private void setCurrentTime(String fullTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(fullTime);
    }

    private TextView totalTimeText;

    private void setTotalTime(String fullTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(fullTime);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A true argument is downgraded to false unless the service plays this playlist. For example,
     * if the service is playing another screen's list, the play button stays visible and the pause
     * button hidden.
     */
    private void updatePlayControls(boolean isPlaying) {
        if (isPlaying)
            isPlaying = isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * The UI list gets a fresh shuffle order. The service list is reshuffled only when its order
     * differs from the UI list, so a single shared instance is not shuffled twice. The mode is
     * then saved under PLAYLIST_MODE_KEY and a toast is shown if a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode sMode, String toastMessage) {
        // Save the state
        if (playlist != null) {
            playlist.shuffleMode = sMode;

            // If needed, generate a new playlist shuffle order
            if (sMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE) {
                // When there is no UI list, the service list is reshuffled on its own.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(sMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, sMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * SHUFFLE only retints the button with the active color and keeps whatever drawable it has.
     * Every other mode resets the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (sMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable; only OFF gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    // This tint with activeColor is the one that remains, because it is applied
                    // after the theme color.
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the UI list and the preferences under REPEAT_MODE_KEY; because
     * getRepeatMode reads the preferences first, the saved value decides what the UI shows next.
     */
    private void setRepeatMode(Playlist.RepeatMode rMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(rMode);
        if (playlist != null)
            playlist.repeatMode = rMode;

        updateRepeatIcon(rMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, rMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    private TextView titleText;

    @Override
    // Handler for button clicks. Routes the button click to the appropriate control method in the service
    public void onClick(View v) {
        // Return quickly if no button was clicked
        if (v == null)
            return;

        int viewId = v.getId();

        // Determine which view was clicked and take the appropriate action
        if (viewId == R.id.play) {
            // The UI playlist replaces the service list before play starts, so playing from here
            // always takes over the service. The index is the list's current index, or 0 when
            // there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                actionIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", trackIndex);
                actionIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                startService(actionIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service is playing this list, previous and next go to the service.
            // Otherwise only the UI list's index moves and the rows are redrawn, with no playback
            // started.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept in the menu, and used by the
     * spinner helpers.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before the menu item existed, so onCreateOptionsMenu
     * can start it; it is kept in instance state across recreation.
     */
    private boolean refreshSpinnerShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only for
     * expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart to register the receivers, so it must be set here before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(Audio543817.this);

        setToolbarTitle(R.string.Audio543817_activity_title);

        // The controls layout is inflated into the stub. With NO_ID, the inflated root keeps the
        // id from its own layout instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the player buttons, and register for their click events
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; the code calls it without a null check here and in
        // several other places.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name's string id has not been read yet.
        if (appNameRes == -1)
            appNameRes = AppName.getResId(this);

        // Records that a track info lookup was running before recreation. Like an open info
        // dialog, this makes the playlist load below ask for a max age of 0.
        boolean alertGetTrack = false;

        // Restore saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read under the same key that onSaveInstanceState writes.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingTrackItem != null) {
                alertGetTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is restored first, so refreshPlayerUi can decide whether to
            // replace it.
            String message = savedInstanceState.getString("StatusText");
            if (message != null)
                setTrackTitle(message);

            refreshSpinnerShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look for track to auto play.
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from a notification sets autoPlayPending, but only on a fresh start; a
            // recreated activity has a saved state and does not start playback again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayPending = savedInstanceState == null && intent.getBooleanExtra("fromNotification", false);
        }

        // If a load is already running, no second load is started and its result arrives through
        // the PlaylistManagerReceiver. On a fresh start the refresh flags are worked out here,
        // because there is no saved state to restore them from.
        if (Audio543817_PlaylistManager.isLoading(this)) {
            // Already loading. Will be done when load completes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543817_track_types,
                        R.array.Audio543817_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio543817_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else {
            // Start async load from file
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543817_track_types,
                R.array.Audio543817_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours, used as the oldest playlist file the manager is asked
                // to accept.
                long maxFileAge = 86400000L;
                if (showingTrackInfo || alertGetTrack) {
                    maxFileAge = 0;
                }
                startPlaylistLoad(maxFileAge);
            }
            else {
                // Load playlist directly
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.title = "Audio543817/playlist_1";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio543817_track_files,
                        R.array.Audio543817_track_titles, R.array.Audio543817_track_descriptions,
                        R.array.Audio543817_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }

        // Set the volume control stream to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors work out the colors from the toolbar theme until a swatch
        // color arrives.
        applyToolbarColors(-1);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and the current track
        saveListPosition();

        configChanging = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Get the current player type from user preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Ensure service is started
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so an early onStop can still unbind a
            // connection that has not been established yet.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app985278.audio.action.START", null,
                    Audio543817.this, AudioService.class);
            // The START action and a player type of 0 travel with the bind intent; the same kind
            // of intent is reused later by playTrackAt.
            intent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag is set at request time rather than in the callback, so a repeated onStart
            // does not bind twice; onStop unbinds whenever it is set.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, so each start/stop cycle registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // On the first start the service has not connected yet, so this shows the no-track state
        // until onServiceConnected repaints.
        refreshPlayerUi();
    }


    // Synchronize the UI with the service state
    private void refreshPlayerUi() {
        // The bar is looked up again on every call because onStop sets the field to null; a layout
        // without a seek bar skips the whole refresh.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Duration, position and title are only read once the service reports prepared; before
            // that only the progress is reset to 0.
            boolean ready = audioService.isPrepared();
            if (ready) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no cached view, no status or the
                // no-track text, so an error message stays on screen.
                if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // Set status line
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // This starts the once-a-second progress loop; it is posted again on each refresh
                // that finds the service playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }


            // A new listener is set on every refresh. A user drag seeks only when the service
            // plays this list, while the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

            // updatePlayControls checks the playlist again, so this argument only has to report
            // whether the service is playing.
            updatePlayControls(audioService.isPlaying());
        }
        else {
            // When the service is not playing this list, the controls go back to their idle state,
            // and the rows are redrawn so no row looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    /**
     * End the connection to the service.
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio543817_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        if (syncTask != null) {
            // The sync task checks isCancelled between items, so cancelling it here stops it from
            // touching the cache after the bind is released.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending is released as well, and both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister for updates
        if (audioServiceReceiver != null) {
            // Each receiver field is set back to null after unregistering, which lets onStart
            // register a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both cached views are dropped so the next start looks them up again.
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so its callback does not act on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onItemClicked(int position) {
        // A negative position means the adapter has no row, so the click is ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The row index is used as every menu item's id and the group id names the action, so
     * onContextItemSelected gets the row back through getItemId. The info entry appears only when
     * the row has an item, and the ringtone entry only when the device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist == null || !playlist.isValidIndex(itemId))
            return;

        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(MENU_GROUP_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasTelephony())
            menu.add(MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(MENU_GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(MENU_GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 does not belong to a row, so the item goes to super.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // The info group is checked before the switch and always returns true, even when there is
        // no playlist or item.
        if (groupId == MENU_GROUP_INFO) {
            // Show the track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    // Showing DIALOG_GETTING_INFO_PROGRESS is what starts the info lookup,
                    // because onPrepareDialog reads pendingTrackItem. The item must therefore be
                    // set before showDialog is called.
                    showDialog(DIALOG_GETTING_INFO_PROGRESS);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm each pass request code 1, 2 or 3 through two stages:
        // write-settings access first, through the settings screen if needed, and then storage
        // permission in applyRingtoneWithPermission.
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings())
                        applyRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSystemSettings())
                        applyRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSystemSettings())
                        applyRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // getNowPlayingText already wraps its result in the listening_to
                            // string, and an empty result falls back to the app name.
                            String shareText = getNowPlayingText(selectedItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // The download is paired with an immutable PendingIntent that plays this row when the
            // file is ready. It also carries the playlist id, the manager's action prefix and a
            // load intent for the saved playlist file. Each PendingIntent gets its own IdGenerator
            // request code, because PendingIntents that differ only in extras are otherwise
            // matched to an existing one.
            case MENU_GROUP_PLAY_NOW:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app985278.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543817_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TITLE", title);

                        Intent loadIntent = Audio543817_PlaylistManager.createLoadIntent(this, "Audio543817_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent starts it with the same play intent attached as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams can be queued; other rows are
                    // ignored without a message.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.queueDownload(selectedItem.uri);
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancel needs the bound service, since no intent path is provided for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only when the service plays this list and the row is its
                // current track, so a menu opened on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // On the current track of the playing list, restart seeks to 0. On any other row it
            // only resets the cached size, and that only when the cache service is bound. The rows
            // are redrawn only if something changed.
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Without a bound cache service, the delete is sent as a DELETE intent to
                        // start it.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCache(selectedItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry is only
        // hidden on devices that report PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again,
        // SAVED reloads the file with the 24-hour limit, and any other status leaves the list
        // alone.
        if (playlistExpandable) {

            AdLoader.refreshAds();

            PlaylistStatus status = Audio543817_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar as an always-visible action with its own icon; when
        // sharing as an action is off, the item is removed.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier,
        // while the item did not exist, is started now.
        refreshItem = null;
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerShown)
                startRefreshSpinner();
        }
        else 
            menu.removeItem(R.id.refresh);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the check mark for the selected shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Which shuffle mode is enabled?
                int checkedId = R.id.shuffle_mode_on;
                // Every mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;

                // Now apply the shuffle mode
                MenuItem shuffleModeOnItem = shuffleSubMenu.findItem(checkedId);
                if (shuffleModeOnItem != null)
                    shuffleModeOnItem.setChecked(true);
            }
        }

        // Set the check mark for the selected repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Which repeat mode is enabled?
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                // Now apply the repeat mode
                MenuItem singleItem = repeatSubMenu.findItem(checkedId);
                if (singleItem != null)
                    singleItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // This menu entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Determine the text to send
                String shareText = "";

                // A prepared service supplies the text: "listening to" plus the stream title
                // (unless it is the no-track string), then the item's uri when it is shareable.
                // Without a prepared service, the UI list's current track is used.
                if (audioService != null && audioService.isPrepared()) {
                    String streamTitle = audioService.getNowPlayingText();

                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, streamTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        // A track is playing or paused.
                        AudioItem track = playlist.getCurrentItem();
                        shareText = getNowPlayingText(track);
                    }
                }

                // If nothing is playing, share a default text
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppName.getName(this, appNameRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;

            // The repeat entries do nothing and fall through to super when there is no playlist.
            case R.id.repeat_mode_off:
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

            // The shuffle entries leave handled false, so super.onOptionsItemSelected is also
            // consulted after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                saveListPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * The title is followed by the non-empty metadata in parentheses, then by the uri when it is
     * shareable. For example, title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". An item with no title is shown by its uri alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Displaying the meta data as TITLE (ALBUM, ARTIST, YEAR)
                // Meta data is not shown if is null or empty
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String titleText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";

                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist)
                            titleText += ", " + artist;
                        if (hasYear)
                            titleText += ", " + year;
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear)
                            titleText += ", " + year;
                    } else if (hasYear)
                        titleText += year;
                    titleText += ")";
                }
                title = titleText;

                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // The result is wrapped in the listening_to string; an empty text stays empty for the
        // callers' fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; a
     * back-press or outside tap goes to the cancel listener instead.
     */
    private void showRequestDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }


    private void startSetRingtoneService(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // telephony for a ringtone. The first failure shows a toast and nothing is started.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        boolean errorFound = false;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            errorFound = true;
        }

        AudioItem track = null;
        if (!errorFound) {
            if (playlist.isValidIndex(index))
                track = playlist.getItem(index);

            if (track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                errorFound = true;
            }
        }

        // A live stream can't be used, and a ringtone needs telephony
        if (!errorFound) {
            if (track.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                errorFound = true;
            }
        }
        if (!errorFound) {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                errorFound = true;
            }
        }
        // Start service to set the ringtone
        if (!errorFound) {
            // The service receives the item, the playlist folder and the RingtoneManager type; it
            // reports back through RINGTONE_SET or ERROR broadcasts.
            Intent startIntent = new Intent(this, SetRingtoneService.class);

            // Attach the track to the intent
            startIntent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM", track);

            // And attach the folder
            startIntent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            // Also attach the ringtone type
            startIntent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            // Start the service
            startService(startIntent);
        }
    }


    /**
     * Below Android 6.0 no separate grant exists, so the answer is true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSystemSettings = true;

        // From Android Marshmallow on, writing system settings needs a separate permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSystemSettings = Settings.System.canWrite(this);
        }

        return canWriteSystemSettings;
    }


    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }


    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    /**
     * Created in onCreateDialog and read by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. The OK and cancel handlers reset it, and a true
     * value restored from saved state makes onCreate request a playlist file age of 0.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;
    /**
     * These fields hold the last lookup's text and go into instance state, so the dialog can be
     * filled again after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * These are managed dialogs: each id is created once until removeDialog discards it, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_GETTING_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog; it does nothing when no task is set.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO_PROGRESS);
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


    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO_PROGRESS = 3;

    /**
     * The item whose info is being looked up. It is saved in instance state, and onCreate treats a
     * restored value as a pending lookup.
     */
    AudioItem pendingTrackItem;
    InfoTask infoTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();


    /**
     * Clears the lookup state immediately and posts the UI work. When station info is present, the
     * title becomes the item title and the song title separated by two line breaks, and the
     * status, listener, peak, max and bitrate lines form the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        infoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO_PROGRESS);

                    String shoutcastText;
                    // The shared empty StationInfo is compared by reference and treated the same
                    // as null.
                    if (info != null && info != StationInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        shoutcastText = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Station info has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }


    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of artist, album, year, shoutcast and description is shown with its heading
        // and divider only when its text is non-empty, and hidden together otherwise. An empty
        // title shows the no-title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, so it runs after
                            // the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO_PROGRESS) {
            // Lookup rules: a live stream uses StreamInfoTask unless its uri equals
            // lastBadStreamUri. An asset is read through AssetInfoTask. Any other item goes to
            // ShoutcastInfoTask.
            // Each path ends by removing this progress dialog and showing DIALOG_TRACK_INFO.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches lastBadStreamUri skips the network lookup and
                    // shows the dialog with an empty StationInfo.
                    if (isNewStreamUri(item.uri)) {
                        // The item is kept as pending while the stream lookup runs, so a
                        // recreation during the lookup restores it.
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener stationListener = new Audio543817StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(stationListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A repeated bad stream uri skips the network lookup and shows the dialog with
                    // the shared empty station info.
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                // Shared by the asset and remote lookups. It clears the lookup state, takes the
                // title and metadata from the result, or falls back to the item title with empty
                // metadata when the result is null, and always keeps the item's own description.
                InfoCallback trackListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_INFO_PROGRESS);

                        if (info != null) {
                            trackInfoTitle = info.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoDescription = item.description;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                        }
                        trackInfoShoutcast = "";

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    infoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // A list still loading after a rotation has this page's folder.
                        String directory = playlist != null ? playlist.folder : "Audio543817/playlist_1";

                        // The asset path is the folder plus the item's uri; for example, folder
                        // "Audio543817/playlist_1" and uri "a.mp3" give
                        // "Audio543817/playlist_1/a.mp3". An empty or null folder leaves the uri
                        // unchanged.
                        String file = directory != null && !"".equals(directory)
                                ? directory + "/" + filename : filename;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            // On failure the state is cleared and a runnable is posted to show
                            // that no info is available.
                            mainHandler.post(new Audio543817NoInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(trackListener);
                infoTask = remoteTask;
                // Items that are neither assets nor live streams are looked up from their uri.
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a posted runnable after it has been shown.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                    }
                });
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is waiting; onCreate treats its presence as a lookup to
        // resume.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live scroll view so the dialog reopens at the same
                // place.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShown);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Declared volatile so a write from one thread is visible to reads on another.
     */
    volatile String lastBadStreamUri;


    /**
     * A null uri, or one equal to lastBadStreamUri, never counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }


    /**
     * The manager's slot receives an empty list with this screen's title, modes and id, and the
     * resource array ids tell the manager how to fill it. SAVE_AFTER_EXPANDING makes the manager
     * save the result, and the spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void startPlaylistExpand() {
        Intent actionIntent = new Intent("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio543817_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.title = "Audio543817/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio543817_PlaylistManager.setCurrentPlaylist(builder.build());

        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio543817_track_files);
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio543817_track_titles);
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio543817_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio543817_track_types);
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543817_playlist.json");
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(actionIntent);

        startRefreshSpinner();
    }


    /**
     * The adapter is created on the first call and updated afterwards, and the saved scroll
     * position is restored each time. Auto-play waits for both the playlist and the service;
     * returning early leaves the auto-play fields set, so onServiceConnected can act on them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio543817));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            // Play selected track.
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or paused
            // on a different list; a service already playing keeps its track. autoPlayTrack is
            // consumed either way.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            // Play track #0.
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                playTrackAt(0);
        }
        autoPlayPending = false;
    }


    private AudioCacheApi cacheSession;
    private CacheSyncTask syncTask;


    // Whether the cached copy of a file is present
    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name; the file path comes from the cache
        // service and existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio543817 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = ConnectivityUtil.isCacheUsable();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean reflectState = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead, and reflectState keeps the current-track rules switched off.
                    AudioItem currentTrack = reflectState ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean isCurrent = playlistItem.isSameAs(currentTrack);

                            // If playlist item is cached, make sure it has correct state
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // A cached entry loses its flag if the cache is unusable or
                                    // the file has disappeared.
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // The state is taken from the same cacheItem read at the top of
                                // this item. Queued items are sent to the queue again only when
                                // downloads are allowed and the item can be cached.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!reflectState || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the current track, playing becomes STREAMING or PLAYING
                            // depending on whether the service streams, and paused becomes PAUSED;
                            // a stopped player leaves the state alone.
                            if (reflectState && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and downloaded-state rules apply;
                    // play states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The saved preference wins. loadSavedRepeatMode returns a mode whenever getPrefs returns a
     * non-null object, with OFF as the default, so the playlist and service fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }


    /**
     * Works like getRepeatMode, with SEQUENTIAL as both the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = Playlist.RepeatMode.OFF.name();
            modeString = prefs.getString(REPEAT_MODE_KEY, modeString);
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }


    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeString = prefs.getString(PLAYLIST_MODE_KEY, modeString);
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }


    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
     * activeColor keeps its value. The inactive color is derived from the active one through the
     * theme, and equals it when there is no theme.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = iconColor;
            }
        }
        else
            activeColor = iconColor;
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later switch to the active tint for modes that are on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }


    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }


    private void restoreListPosition() {
        // getPreferences is this activity's own preference file, separate from the shared file
        // that getPrefs uses for the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }


    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private SharedPreferences getPrefs() {
        // Holds the saved shuffle and repeat modes under PLAYLIST_MODE_KEY and REPEAT_MODE_KEY.
        return getSharedPreferences("com.mivorio.dev546104.app985278.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver rebuild the list by expanding.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent actionIntent = new Intent("com.mivorio.dev546104.app985278.Audio543817.PlaylistManager.action.LOAD",
            null, this, Audio543817_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543817_playlist.json");
        actionIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(actionIntent);
    }


    /**
     * Also clears any pending request, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerShown = false;
    }


    /**
     * Before the menu item exists, the request is remembered in refreshSpinnerShown, and
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerShown = false;
        }
        else
            refreshSpinnerShown = true;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container used in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * The index is set on the UI list, but the track is looked up through the adapter. A row the
     * adapter cannot return, or a missing service, leaves playback untouched. The UI list replaces
     * the service list before the play action starts.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem track = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = adapter.getItem(trackIndex);

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                    Audio543817.this, audioService.getClass());
                actionIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", trackIndex);
                startService(actionIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleText = null;
                // When the service is not bound yet, it is bound with the same play intent, and
                // onServiceConnected repaints the UI; otherwise the UI is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(actionIntent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerUi();
            }
        }
    }


    /**
     * The list shown by the adapter and usually handed to the service. Replacing it requires
     * updating the adapter through refreshPlaylistView and the service through
     * updateServicePlaylist or setPlaylist.
     */
    private Playlist playlist;


    private int displayRotation;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;

    private static final int MENU_GROUP_PLAY_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private LocalBroadcastManager broadcastManager;


    /**
     * Row to play once both playlist and service are ready; -1 means none, and both
     * refreshPlaylistView and onServiceConnected reset it after use.
     */
    private int autoPlayTrack = -1;
}
