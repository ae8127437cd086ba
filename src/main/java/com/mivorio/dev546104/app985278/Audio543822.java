/*
 * Runs a playlist screen that lists audio tracks and drives a bound playback service and a bound
 * download-cache service. From it the user can play, pause and step tracks, set a track as
 * ringtone, notification or alarm sound, share it, or view its metadata. The list is built
 * straight from resource arrays or, when expandable, loaded, expanded and saved by a manager
 * service that reports back by local broadcast. onStart binds both services and registers three
 * local receivers, and onStop saves the list, unbinds and unregisters. Between those two calls,
 * service connections and broadcasts keep the local playlist, the service's playlist and the
 * on-screen controls in step. Shuffle and repeat modes are kept in shared preferences and override
 * the playlist's own values.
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
 * Handles clicks on the player buttons and takes item clicks and context-menu requests from the
 * playlist adapter, which refreshList builds with this activity passed in.
 */
public class Audio543822 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener{

    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Assigned in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * they need onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It stays null until built from resources or delivered by the
     * manager, and it may be swapped for the service's own copy when the two describe the same
     * list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
     * null before sending commands.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set as soon as the bind is requested in onStart, not only on connection, so onStop unbinds
     * even when the connection has not arrived yet.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and updatePlayerUi compares
     * it with the no_track string to decide whether the title needs the service's text.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Running cache reconciliation; onStop cancels it so it does not outlive the bound cache
     * service.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated by onCreateDialog(2) and filled by
     * onPrepareDialog(2); onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog so onSaveInstanceState can put them
     * in the bundle and onCreate can restore the dialog as it was.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means a fetch is in progress, so it is saved
     * and a recreated activity refetches it when dialog 3 is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. Callbacks treat null as "abandoned"; showTrackInfo, the error path
     * and the progress dialog's cancel listener all clear it.
     */
    InfoTask infoTask;
    /**
     * Stream uri whose last info request failed. onError may write it off the main thread, and
     * volatile makes the write visible to the main thread that reads it.
     */
    volatile String lastBadStreamUri;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel listeners reset it.
     */
    boolean showingTrackInfo;
    /**
     * The refresh menu entry, or null before the options menu exists or when the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Ringtone request kept across the permission and write-settings round trips; -1 in either
     * field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated mode toggles replace the text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints; onCreate calls applyThemeColor(-1), which replaces both before the controls
     * are tinted.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameRes = -1;
    /**
     * serviceBound is true only after the connection arrives, and serviceBinding is true from
     * bindService until onStop. Together they stop onStart from binding twice and let onStop
     * unbind a bind still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share entry is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the next blink step applies to the current-time label; it flips on each step.
     */
    private boolean blinkState = false;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * runnables posted to it run on the main thread; info-task callbacks use it for their UI work.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the playback service. It adopts or seeds the service's playlist and then runs
     * any playback the launching intent asked for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; get() supplies the instance
            // used for all later direct calls.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service state can be
            // read.
            updatePlayerUi();
            // When the service is paused on this screen's list, the current-time label starts
            // blinking, just as on a Paused broadcast.
            if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
                if(blinkTask != null){
                    blinkTask.start();
                }
            }
            // Make sure the services and player are in sync.
            if(playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty list gets this screen's list, with the error
                // count reset and autostart off, so nothing plays until asked.
                if(servicePlaylist == null || servicePlaylist.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else if(playlist.isSameAs(servicePlaylist)){
                    // The service has this playlist, so use the service's copy.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the same object so the rows reflect the current
                    // index and state the service updates on its copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null){
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over pendingFirstTrack.
                // Both are cleared afterwards so a later reconnect does not start playback again.
                if(autoPlayTrack >= 0){
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                }
                else if(pendingFirstTrack) {
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }
            // The indicators are redrawn because, when preferences are unavailable, the modes fall
            // back to the service's values, which only now exist.
            showShuffleMode(currentShuffleMode());
            showRepeatMode(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left in place; only the flag changes, so later calls still reach the
            // last instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service instance and marks it bound; the key and preload calls come
            // before the sync task starts so it reads loaded item states.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.preload("Audio543822_cache.dat");
            // With the cache bound, its states are brought in line with the files and the player.
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The owner must be set before execute because doInBackground dereferences it at once.
            cacheSyncTask.owner = Audio543822.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused: each run flips its visibility.
     * BlinkTask start and stop are called from the paused and resume paths, and resetBlink makes
     * the label visible again.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // The label may not be looked up yet, since setCurrentTimeText fetches it lazily;
            // until then blinking does nothing.
            if(currentTimeView != null){
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service reports playing, so it stops on its own once playback halts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null){
                if(seekBar != null){
                    // A position of -1 means the service has no position to give; the label then
                    // reads 0:00.
                    int position = audioService.getPosition();
                    if(position != -1){
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // A new post is queued only while playing; updatePlayerUi queues the first
                    // one.
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * This builds the share text. For example, title "Radio", band "FM" and channel "5" give
     * "Radio (FM, 5)". A shareable uri is appended after a space. Without a title the uri alone is
     * used, and a non-empty result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        // An empty result is returned unchanged when the item is null or has neither title nor
        // uri, and callers then fall back to an app-name message.
        String text = "";
        if(item != null){
            String station = item.title;
            if(station != null && station.length() > 0){
                String band = item.artist;
                String program = item.album;
                String channel = item.year;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty. For example, title "Radio" with only album "News" gives "Radio
                // (News)", and title "Radio" with only year "7" gives "Radio (7)".
                boolean hasMetadata =
                    band != null && band.length() > 0 ||
                    program != null && program.length() > 0 ||
                    channel != null && channel.length() > 0;
                if(hasMetadata){
                    station += " (";
                    if(band != null && band.length() > 0){
                        station += band;
                        if(program != null && program.length() > 0){
                            station += ", " + program;
                        }
                        if(channel != null && channel.length() > 0){
                            station += ", " + channel;
                        }
                    }
                    else if(program != null && program.length() > 0){
                        station += program;
                        if(channel != null && channel.length() > 0){
                            station += ", " + channel;
                        }
                    }
                    else if(channel != null && channel.length() > 0){
                        station += channel;
                    }
                    station += ")";
                }
                // hasShareableUri decides whether the raw uri is exposed in shared text; the space
                // is only added when there is text before it.
                if(item.hasShareableUri()){
                    if(station.length() > 0){
                        station += " ";
                    }
                    station += item.uri;
                }
                text = station;
            }
            else{
                // Without a title the uri is used as is, even when hasShareableUri would be false.
                String url = item.uri;
                if(url != null && url.length() > 0){
                    text = item.uri;
                }
            }
        }
        // The listening_to string receives the built text as its format argument; an empty text
        // skips the wrapper so callers can test for length 0.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }

    /**
     * Shows the fetched metadata for an item. It runs on the handler because info callbacks may
     * arrive off the main thread. Clearing infoTask and trackInfoItem first marks the fetch as
     * finished, so a saved state no longer asks for a refetch.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info){
        infoTask = null;
        trackInfoItem = null;
        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removeDialog drops it fully so the next
                    // showDialog(3) builds a fresh one and starts a new fetch in onPrepareDialog.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // StationInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as "no station info".
                    if(info != null && info != StationInfo.empty()){
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title, for example "Radio", line break, line break,
                        // "Song". Without one it is just "Radio".
                        trackInfoTitle = songTitle.length() > 0 ?
                            (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
                        // Five lines are built from the station fields: online or offline status
                        // by whether status is non-zero, current and unique listeners, peak, max,
                        // and bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so these are blanked;
                    // onPrepareDialog(2) then hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top, unlike a restored one, which keeps
                    // its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once by onCreateDialog and filled from the trackInfo
                    // fields in onPrepareDialog on each show.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Second step of setting a tone: makes sure external storage can be written, then calls
     * setRingtone. ringtoneType is this screen's own code, 1 ringtone, 2 notification or 3 alarm,
     * and it doubles as the permission request code so onRequestPermissionsResult knows which tone
     * was asked for.
     */
    private void setAudioWithPermission(int ringtoneType, int itemIndex){
        // The request is remembered first because both the rationale dialog and the permission
        // result are answered later in callbacks.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // When the system says a rationale should be shown, the request only goes out after
            // the user accepts the explanation dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                    // onClick
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored tone code, 1 to 3, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio543822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any button other than OK, drops the pending
                                    // request so a later result cannot act on it.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    // onCancel
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else{
                // With no rationale needed, the system dialog is shown directly, again with the
                // tone code as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else{
            // The codes are mapped to RingtoneManager types because they differ: code 3 becomes
            // TYPE_ALARM, which is 4. Any other code does nothing here.
            switch(ringtoneType){
                case 1:{
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:{
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:{
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Permission was already granted, so the request completes here and the pending state
            // is cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when the service is bound and holds a list that isSameAs this screen's list. Most
     * playback UI and broadcasts key off this, so playback of another screen's list is not shown
     * here.
     */
    private boolean isCurrentPlaylist(){
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when the cache is not bound or the name is null or empty; otherwise checks that the
     * file exists at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName){
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service already plays a different list, unrelated to both the old and new local lists, it is
     * left alone.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist){
        if(audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no list yet, the new list is handed over directly, with no
            // index mapping and no state copy.
            if(servicePlaylist != null){
                Playlist.isLoggingEnabled();
                // If the service still holds exactly the old local list, the new list keeps its
                // own index; the mapping below only runs when the service holds some other copy.
                if(!servicePlaylist.isIdentical(playlist)){
                    if(!servicePlaylist.isSameAs(newPlaylist)){
                        return;
                    }
                    // The service list's index is trusted only if the item there is the item the
                    // service is actually playing; otherwise the playing item is looked up in the
                    // new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null){
                            // The playing item is looked up first by item equality, then by uri.
                            // For example, if the playing track sits at index 5 of the new list,
                            // index becomes 5, and -1 if neither lookup finds it.
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1){
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if(newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the rows show playing or paused on the new list
                // object.
                newPlaylist.playerState = audioService.getState();
            }
            // Resetting errorCount gives the service a fresh error budget for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Starts playback of one track by index: marks it current, gives the service this list and
     * sends a play intent carrying the index. Nothing happens until the service is bound or when
     * the adapter has no item at that index.
     */
    private void playTrackAt(int itemIndex){
        if(playlist != null){
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, which refreshList points at the same playlist; a
        // null adapter or item aborts before any service call.
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if(item != null){
            if(audioService != null){
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Autostart is turned off because the explicit play intent below starts the track.
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio543822.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", itemIndex);
                // The play action name and class come from the running service, so the intent
                // reaches the same service type that is bound.
                startService(playIntent);
                // Dropping the cached title view makes updatePlayerUi reload the title from the
                // service instead of keeping the old track's text.
                trackTitleView = null;
                // The intent doubles as the bind intent; serviceBinding stops onStart from binding
                // a second time before the connection arrives.
                if(!serviceBound){
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call, then
     * restores the saved scroll position. It then handles any playback the launching intent asked
     * for, at most once.
     */
    private void refreshList(){
        if(recyclerView == null){
            return;
        }
        // The first call builds the adapter with this activity as its listener; later calls only
        // swap the list so row views are reused.
        if(recyclerView.getAdapter() == null){
            PlaylistAdapter adapter = new PlaylistAdapter(Audio543822.this, Audio543822.this, this, playlist, R.layout.audio_list_row_audio543822);
            recyclerView.setAdapter(adapter);
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll restore runs after the adapter has its list so the saved position exists.
        restoreListPosition();
        if(playlist != null){
            if(audioService != null){
                // Requested playback only starts when the service is stopped, or paused on some
                // other list, so it never interrupts what is playing. Both requests are cleared
                // either way.
                if(autoPlayTrack >= 0){
                    boolean rightList =
                        audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                        audioService.isPaused() && !rightList) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared even when nothing was started, so a later refresh does not start
                    // playback unexpectedly.
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    boolean rightList =
                        audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                        audioService.isPaused() && !rightList) {
                        playTrackAt(0);
                    }
                    pendingFirstTrack = false;
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the expandable list from the resource arrays and save it
     * to the JSON file afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist(){
        Intent managerIntent = new Intent("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543822_PlaylistManager.class);
        // An empty list carrying this screen's title, id and current modes is handed to the
        // manager through its static slot before the intent is sent, so the manager fills that
        // object.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.title = "Audio543822/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio543822_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager is given resource ids, not values, and resolves the arrays itself.
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543822_track_files);
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543822_track_titles);
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543822_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543822_track_types);
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543822_playlist.json");
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Shown until a broadcast reports the end of the expansion; if the menu does not exist
        // yet, the start is deferred through progressPending.
        startRefreshAnimation();
    }

    /**
     * Writes the current list to the JSON file through the manager; the list is passed through the
     * manager's static slot, not the intent.
     */
    private void savePlaylist(){
        Intent managerIntent = new Intent("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.SAVE", null, this, Audio543822_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543822_playlist.json");
        Audio543822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Asks the manager to read the saved JSON list if it is no older than validMillis; a
     * PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
     */
    private void loadPlaylist(long validMillis){
        Intent managerIntent = new Intent("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.action.LOAD", null, this, Audio543822_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", "Audio543822_playlist.json");
        managerIntent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", validMillis);
        startService(managerIntent);
    }

    /**
     * Treats the device as having telephony when its phone type is not PHONE_TYPE_NONE, and also
     * when no TelephonyManager is returned; this gates the ringtone entry and setRingtone.
     */
    private boolean isCellularNetwork(){
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a tone goes through external storage, so setRingtone refuses when it is not mounted.
     */
    private static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Routes the player buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it plays this list; otherwise they just move the local
     * cursor.
     */
    @Override
    public void onClick(View view) {
        if(view != null){
            switch(view.getId()){
                case R.id.play:{
                    if(audioService != null){
                        // Play always hands the service this list first, so pressing play switches
                        // the service to this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio543822.this, audioService.getClass());
                        // Plays the list's current index, or 0 when there is no list.
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:{
                    if(audioService != null){
                        // Pause and stop do nothing before the service is bound.
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio543822.this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                case R.id.stop:{
                    if(audioService != null){
                        Intent playIntent = new Intent(audioService.getStopAction(), null, Audio543822.this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                case R.id.prev:{
                    // When the service is on this list, it moves and plays; otherwise only the
                    // highlighted row moves and nothing plays.
                    if(isCurrentPlaylist()){
                        Intent playIntent =
                            new Intent(audioService.getPreviousAction(), null, Audio543822.this, audioService.getClass());
                        startService(playIntent);
                    }
                    else{
                        if(playlist != null){
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else{
                            Toast.makeText(Audio543822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next:{
                    if(isCurrentPlaylist()){
                        Intent playIntent =
                            new Intent(audioService.getNextAction(), null, Audio543822.this, audioService.getClass());
                        startService(playIntent);
                    }
                    else {
                        if(playlist != null){
                            // Marked as a manual advance, which the playlist may treat differently
                            // from an automatic one.
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else{
                            Toast.makeText(Audio543822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle:{
                    // Toggles between sequential and shuffle; any mode other than SEQUENTIAL
                    // counts as on.
                    if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:{
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                    // change shows a toast naming the new mode.
                    switch (repeatMode){
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF:{
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Ignores null or empty text. The one toast is created lazily with empty text and then reused,
     * so quick repeated presses update a single toast.
     */
    private void showToast(String text){
        if(text != null && text.length() > 0){
            if(toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local list and the indicator, then stores it in
     * preferences, where it takes priority on the next read. The service is updated first so a
     * track ending right now uses the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText){
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }
        if(playlist != null){
            playlist.repeatMode = mode;
        }
        showRepeatMode(mode);
        SharedPreferences prefs = prefs();
        if(prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null){
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read in this method chain.
                prefsEditor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }

    /**
     * OFF and any unknown mode use the plain repeat icon in the muted tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void showRepeatMode(Playlist.RepeatMode mode){
        ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(modeIndicator != null){
            switch(mode){
                case OFF:{
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; null only when no preferences object
     * is returned. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode savedRepeatMode(){
        SharedPreferences prefs = prefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Preferences win. The local list, then the service, then OFF are used only when preferences
     * are unavailable.
     */
    private Playlist.RepeatMode currentRepeatMode(){
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if(repeatMode == null){
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator and
     * stores the mode. Choosing SHUFFLE reshuffles the local list each time it is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText){
        // Set the current playlist's shuffle mode.
        if(playlist != null){
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        // Set the service's playlist's shuffle mode.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same =
                    playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Change the display to reflect the new shuffle mode.
        showShuffleMode(mode);
        // Save the new shuffle mode.
        SharedPreferences prefs = prefs();
        if(prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null){
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Show the toast, if any.
        if(toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only retints the button and keeps whatever icon it shows; SEQUENTIAL and unknown
     * modes reset the icon and mute the tint.
     */
    private void showShuffleMode(Playlist.ShuffleMode mode){
        ImageButton modeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(modeIndicator != null){
            switch(mode){
                case SEQUENTIAL:{
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    modeIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Stored under the PLAYLIST_MODE key, defaulting to SEQUENTIAL; null only without a
     * preferences object.
     */
    private Playlist.ShuffleMode savedShuffleMode(){
        SharedPreferences prefs = prefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same priority as currentRepeatMode: preferences, then the local list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode(){
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if(shuffleMode == null){
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings(){
        boolean writeSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * First step of setting a tone when system settings cannot be written: explains why, then
     * opens the system screen for this app. The answer arrives in onActivityResult with code 50,
     * which resumes through setAudioWithPermission.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex){
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
            // onClick
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:{
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the write-settings page for this app's
                            // package instead of a general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app985278"));
                            // Request code 50 is what onActivityResult matches to resume the
                            // pending tone request.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:{
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
        // onCancel
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Last step of setting a tone: checks storage, list, index and track type, then hands the
     * item, the list's folder and the RingtoneManager type to SetRingtoneService. Every failure
     * shows a toast, and the service's replies arrive as broadcasts for SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int ringtoneType){
        if(isExternalStorageMounted()){
            if(playlist != null){
                AudioItem audioItem =playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if(audioItem != null){
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the tone type.
                    if(audioItem.type.isLiveStream()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    // A ringtone can only be set on a device with telephony.
                    else if(isCellularNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item itself travels in the intent extras, so the service works from
                        // this copy even if the list changes afterwards.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else{
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else{
            // No external storage, so the tone can't be set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * missing or plays another list, the controls are reset to an idle "no track" state. It also
     * starts the progress updater when playing.
     */
    private void updatePlayerUi(){
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null){
            // Controls only reflect the service when it is playing this screen's list.
            if(audioService != null && isCurrentPlaylist()){
                seekBar.setEnabled(true);
                if(audioService.isPrepared()){
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    // The title is only replaced when the cached view was dropped or no real title
                    // is shown, so error text set from a broadcast is not overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1){
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration is read again for the label; -1 shows 0:00 instead of a formatted
                    // time.
                    length = audioService.getDuration();
                    if(length != -1){
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second position refresh; progressUpdater keeps
                    // rescheduling itself while playing.
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; user drags only seek when this list is the
                // one playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if(fromUser && audioService != null){
                                if(isCurrentPlaylist()){
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });
                showPlaybackControls(audioService.isPlaying());
            } else {
                // The idle branch also stops blinking and repaints rows, so no row stays marked as
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                showPlaybackControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and leaves the label visible; it does nothing before the label has been
     * looked up.
     */
    private void resetBlink(){
        if(blinkTask != null){
            if(currentTimeView != null){
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTimeText(String text){
        if(currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text){
        if(totalTimeView == null){
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button replaces play only when playing and this list is the service's; otherwise
     * play shows, so one of the two is always visible.
     */
    private void showPlaybackControls(boolean playing){
        boolean showPause = playing && isCurrentPlaylist();
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            if(showPause){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(showPause){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view is not found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title){
        statusText = title;
        if(trackTitleView == null){
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio543822_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String ringtoneLabel(int ringtoneMode){
        String label = "";
        switch(ringtoneMode){
            case RingtoneManager.TYPE_ALARM:{
                label = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:{
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:{
                label = getString(R.string.ringtone);
                break;
            }
            default:{
                throw new IllegalArgumentException("Invalid type: " + ringtoneMode);
            }
        }
        return label;
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String analyticsEvent(){
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    /**
     * Modes are stored under this fixed preferences file name, while list scroll state uses
     * getPreferences, which is keyed to this activity's class.
     */
    private SharedPreferences prefs(){
        return getSharedPreferences("com.mivorio.dev546104.app985278.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the music controls, wires buttons and the list, restores the
     * dialog and title state, then either builds the fixed list at once or asks the manager to
     * load the expandable one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543822_activity_title);
        // The controls live in a ViewStub that is inflated on creation; if inflation gives no
        // view, the stub is hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root already has instead of giving it the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if(stubInflated == null){
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null){
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null){
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null){
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null){
            repeat.setOnClickListener(this);
        }
        // The layout manager is kept in a field because saveListState and restoreListPosition read
        // and set its scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; the field keeps its value for the life of this instance.
        if(appNameRes == -1){
            appNameRes = AppName.getResId(this);
        }
        boolean restoringTrackInfo;
        // Restores what the previous instance saved: dialog state, the last failing stream, the
        // dialog contents, the title and the refresh-menu flags.
        if(savedInstanceState != null){
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The bundle key names must match those written in onSaveInstanceState.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as restoring track info, which later keeps the
            // list load from using a one-day max age.
            if(trackInfoItem != null){
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null){
                setTrackTitle(statusText);
            }
            // progressPending carries a refresh animation request that arrived before the menu
            // existed.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else{
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null){
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // pendingFirstTrack is set only on a fresh start from a notification, so a rotation
            // does not play the first track again.
            pendingFirstTrack = savedInstanceState == null && intent.getBooleanExtra("fromNotification", false);
        }
        // While the manager is not loading, an expandable list is loaded from its saved file,
        // which shows a refresh action. A fixed list is built synchronously from the resource
        // arrays.
        if(!Audio543822_PlaylistManager.isLoading(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543822_track_types, R.array.Audio543822_track_files);
            if(playlistExpandable){
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While the track info dialog is up
                // or being restored, 0 is passed as the max age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else{
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.title = "Audio543822/playlist_5";
                Playlist.Builder filledBuilder = builder.addTracks(this, R.array.Audio543822_track_files, R.array.Audio543822_track_titles, R.array.Audio543822_track_descriptions, R.array.Audio543822_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = currentShuffleMode();
                filledBuilder.repeatMode = currentRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        }
        else{
            // While the manager is busy, only a fresh start works out whether the list is
            // expandable; after recreation the restored flags are kept, and the result arrives
            // through the receiver registered in onStart.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543822_track_types, R.array.Audio543822_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion already under way.
            if(Audio543822_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can be null, so the rotation stays -1 in that case.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the tints from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Saves the dialog, title and refresh-menu state read back in onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending, so its presence alone tells onCreate to refetch.
        if(trackInfoItem != null){
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise the last stored
        // trackInfoScrollY is not written.
        if(showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null){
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

    // Change the UI to reflect the toolbar color.
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int foregroundColor){
        // -1 means no toolbar background was supplied, which leaves the controls' background and
        // toolbarColor unchanged.
        if(toolbarBackground != -1){
            toolbarColor = toolbarBackground;
            final LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsView != null){
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    private void applyThemeColor(int foregroundColor){
        // -1 means no foreground color was supplied, so the active tint is the contrast color of
        // the toolbar theme. Otherwise the foreground color is used.
        if(foregroundColor == -1){
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbar_theme != 0){
                int toolbar_color = ThemeUtils.getBackgroundColor(this, toolbar_theme);
                activeTint = ThemeUtils.getContrastColor(toolbar_color);
            }
        }
        else{
            activeTint = foregroundColor;
        }
        // The muted tint starts equal to the active tint and is only changed when a toolbar theme
        // resolves.
        inactiveTint = activeTint;
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbar_theme != 0){
            int toolbar_color = ThemeUtils.getBackgroundColor(this, toolbar_theme);
            // The muted tint is derived from the toolbar background and the active tint, so
            // inactive indicators stay readable on the same bar.
            inactiveTint = ThemeUtils.getMutedColor(toolbar_color, activeTint);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null){
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.pause);
        if(playView != null){
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null){
            titleView.setTextColor(activeTint);
        }
        titleView = (TextView)findViewById(R.id.time_current);
        if(titleView != null){
            titleView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null){
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null){
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start muted; showShuffleMode and showRepeatMode later give the active
        // tint to any mode that is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null){
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null){
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView)findViewById(R.id.time_total);
        if(titleView != null){
            titleView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to a stopped screen, an expandable list is brought up to date: an EXPANDED status
     * runs the expansion again, and SAVED reloads from the file if it is under a day old.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if(playlistExpandable){
            AdLoader.refreshAds();
            PlaylistStatus status = Audio543822_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED){
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Saves the scroll position and player state on every pause so restoreListPosition can return
     * to the same row.
     */
    @Override
    public void onPause(){
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onStop(){
        super.onStop();
        // An expandable list is written out before the activity leaves view, unless the manager
        // is saving or expanding it already.
        if(playlistExpandable && !Audio543822_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads the cache service, so it is cancelled before that service is unbound
        // below.
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding while serviceBinding is true covers a bind that never connected; both flags
        // drop so onStart binds again.
        if(serviceBound || serviceBinding){
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound here so the next onStart binds again and reruns the cache sync.
        if(cacheBound){
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null){
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null){
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updatePlayerUi looks them up again and reloads the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancelling the info task and clearing the item stop callbacks from showing dialogs on a
     * destroyed activity.
     */
    @Override
    public void onDestroy(){
        if(infoTask != null){
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, unless
     * already done, then refreshes the controls. onStop undoes each of these.
     */
    @Override
    public void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action only serves as the bind intent here; bindService does not deliver it as
        // a start command.
        if(!serviceBound && !serviceBinding){
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev546104.app985278.audio.action.START", null, Audio543822.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set before the bind so a second onStart before the connection does not bind
        // twice.
        if(!cacheBound){
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are local broadcasts, registered on LocalBroadcastManager, so they only
        // hear this app's process.
        if(audioServiceReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985278.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null){
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null){
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are drawn now from whatever is known; the service connection calls this again
        // once bound.
        updatePlayerUi();
    }

    /**
     * Reconciles the cache service's per-track flags and states with the files on disk and with
     * what the player is doing, off the main thread. It returns whether any row needs repainting.
     */
    final class PlaylistCacheSyncTask extends AsyncTask{

        Audio543822 owner;

        @Override
        protected Object doInBackground(Object[] objects){
            Playlist ownerPlaylist = owner.playlist;
            boolean repaint = false;
            if(ownerPlaylist != null && owner.audioCacheService != null){
                // Both connectivity checks are read once per run, so every item in a pass uses the
                // same answer.
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if(owner.audioService != null){
                    boolean rightList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty(), and
                    // rightList being false already keeps the playing-state update below from
                    // running.
                    AudioItem audioServiceItem = rightList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); ++i){
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if(playlistItem == null){
                            continue;
                        }
                        String itemUri = playlistItem.uri;
                        boolean isPlayingUri = playlistItem.isSameAs(audioServiceItem);
                        // Items the cache service does not know are skipped entirely, apart from
                        // the playing-state update below.
                        if(owner.audioCacheService.hasItem(itemUri)){
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                            // An item marked cached loses the mark when the cache is unusable or
                            // its file is gone.
                            if(cacheItem.cached){
                                // If this item is no longer cached, clear the setting
                                // and prepare to repaint.
                                if(!(cacheUsable && owner.cachedFileExists(cacheItem.fileName))){
                                    owner.audioCacheService.setItemFlag(itemUri, false);
                                    repaint = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                // A finished download gains the cached mark if its file is
                                // present; otherwise its state resets to NONE, so it can be
                                // fetched again.
                                if(cacheUsable && owner.cachedFileExists(cacheItem.fileName)){
                                    owner.audioCacheService.setItemFlag(itemUri, true);
                                }
                                else{
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                repaint = true;
                            }
                            CacheItem.CacheState itemStatus = cacheItem.state;
                            // Queued downloads are resumed only when downloading is allowed and
                            // the track is cacheable and not a live stream.
                            if(downloadAllowed && itemStatus == CacheItem.CacheState.QUEUED){
                                if(playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            }
                            else if(itemStatus == CacheItem.CacheState.PLAYING ||
                                itemStatus == CacheItem.CacheState.STREAMING){
                                // A playing or streaming mark on a track the service is not
                                // playing is left over from earlier playback, so it becomes
                                // STOPPED.
                                if(!rightList || !isPlayingUri){
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    repaint = true;
                                }
                            }
                        }
                        // The track the service is playing on this list gets its live state:
                        // STREAMING or PLAYING by how the service plays it, or PAUSED.
                        if(rightList && isPlayingUri){
                            CacheItem.CacheState newState;
                            if(owner.audioService.isPlaying()){
                                newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :  CacheItem.CacheState.PLAYING;
                            }
                            else if(owner.audioService.isPaused()){
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else{
                                // Neither playing nor paused leaves the stored state as it is and
                                // skips the repaint flag for this item.
                                continue;
                            }
                            owner.audioCacheService.setItemStatus(itemUri, newState);
                            repaint = true;
                        }
                    }
                }
                else {
                    int trackCount = owner.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); ++i){
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if(playlistItem == null){
                            continue;
                        }
                        String itemUri = playlistItem.uri;
                        if(owner.audioCacheService.hasItem(itemUri)){
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                            // With no playback service, only the cached flags are reconciled, and
                            // an item with a present file keeps its mark without a repaint.
                            if(cacheItem.cached){
                                if(cacheUsable && owner.cachedFileExists(cacheItem.fileName)){
                                    continue;
                                }
                                else {
                                    owner.audioCacheService.setItemFlag(itemUri, false);
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                 if(cacheUsable && owner.cachedFileExists(cacheItem.fileName)){
                                     owner.audioCacheService.setItemFlag(itemUri, true);
                                 }
                                 else{
                                     owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                 }
                            }
                            else{
                                // Items in any other state are left alone and do not trigger a
                                // repaint.
                                continue;
                            }
                            repaint = true;
                        }
                    }
                }
            }
            // The boxed Boolean goes to onPostExecute on the main thread, which repaints only if
            // this pass changed something.
            return repaint;
        }

        @Override
        protected void onPostExecute(Object result){
            Boolean repaint = (Boolean)result;
            if(!isCancelled() && repaint && owner.recyclerView != null){
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled(){
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET".equals(action)){

            }
            else if("com.mivorio.dev546104.app985278.SetRingtoneService.ERROR".equals(action)){

            }
        }
    }

    /**
     * A negative index, meaning no row, is ignored; otherwise the tapped track plays.
     */
    @Override
    public final void onItemClicked(int itemIndex){
        if(itemIndex < 0){
            return;
        }
        playTrackAt(itemIndex);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The track index is used as every entry's item id and the group
     * id names the action, which is the pair onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex){
        if(playlist != null){
            if(playlist.isValidIndex(itemIndex)){
                AudioItem item = playlist.getItem(itemIndex);
                if(item != null){
                    menu.setHeaderTitle(item.title);
                    // Group 6: track info.
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
                else{
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both the flag and telephony; setRingtone rejects a
                // ringtone without telephony as well.
                if(ringtoneAllowed && isCellularNetwork()){
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationAllowed){
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmAllowed){
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareAllowed){
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Runs the action picked from a row's context menu. The item id carries the track index and
     * the group id picks the action: 6 info, 1 to 3 tones, 4 share, 11 to 19 download and playback
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 means the entry carries no track index, so it goes to the base class.
        int itemIndex = menuItem.getItemId();
        if(itemIndex != -1){
            switch (menuItem.getGroupId()){
                // Track info.
                case 6: {
                    if(playlist != null){
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null){
                            // Storing the item before showDialog(3) is required, because
                            // onPrepareDialog(3) reads it to start the fetch.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Ringtone.
                case 1: {
                    // Each tone request first checks the write-settings permission; without it the
                    // request goes through the settings screen and resumes in onActivityResult.
                    if(ringtoneAllowed){
                        if(canWriteSettings()){
                            setAudioWithPermission(1, itemIndex);
                        }
                        else{
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                }

                // Notification sound.
                case 2: {
                    if(notificationAllowed){
                        if(canWriteSettings()){
                            setAudioWithPermission(2, itemIndex);
                        }
                        else{
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                }

                // Alarm sound.
                case 3: {
                    if(alarmAllowed){
                        if(canWriteSettings()){
                            setAudioWithPermission(3, itemIndex);
                        }
                        else{
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                }

                // Share.
                case 4: {
                    if(shareAllowed){
                        Intent intent = null;
                        if(playlist != null){
                            AudioItem item = playlist.getItem(itemIndex);
                            if(item != null){
                                String shareText = nowPlayingText(item);
                                // An item that gives no text, with neither title nor uri, is
                                // shared as "listening to" the app name.
                                if(shareText.length() == 0){
                                    shareText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else{
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null){
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Download and play.
                case 11: {
                    // Download and play: the cache downloads the track and then fires the play
                    // PendingIntent, which carries the index, list id, title and a PendingIntent
                    // to reload the saved list.
                    if(playlist != null){
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()){

                            // PendingIntent.getService without an update flag returns an existing
                            // PendingIntent, with its old extras, when the request code and the
                            // intent match one already issued. Each PendingIntent here takes a
                            // fresh id from IdGenerator so the track index and title are not lost
                            // to an earlier request.
                            int requestCode = IdGenerator.next();
                            // The list and item fields are copied into finals before the intents
                            // are built.
                            final Playlist listSnapshot = playlist;

                            final String itemUri = item.uri;
                            final String itemTitle = item.title;

                            Intent audioIntent = new Intent("com.mivorio.dev546104.app985278.audio.action.PLAY", null, Audio543822.this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev546104.app985278.extra.TRACK_INDEX", itemIndex);
                            audioIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                            if(listSnapshot != null){
                                audioIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_ID", listSnapshot.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_MANAGER_PREFIX", Audio543822_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev546104.app985278.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio543822_PlaylistManager.createLoadIntent(Audio543822.this, "Audio543822_playlist.json");
                            audioIntent.putExtra("com.mivorio.dev546104.app985278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    Audio543822.this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                ));
                            PendingIntent playStreamIntent = PendingIntent.getService(Audio543822.this, requestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);

                            if(playStreamIntent != null){
                                // With the cache bound it is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with autoplay on.
                                if(audioCacheService != null){
                                    audioCacheService.download(itemUri, false, true, playStreamIntent);
                                }
                                else{
                                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD", null, Audio543822.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", itemUri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT", playStreamIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else{
                                Toast.makeText(Audio543822.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;
                }

                // Download only.
                case 12: {
                    if(playlist != null){
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()){
                            // Download only: the same download as 11 without autoplay, queued
                            // directly when the cache service is bound.
                            if(audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD", null, Audio543822.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else{
                                audioCacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancel download.
                case 13: {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if(playlist != null && audioCacheService != null){
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null){
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Play.
                case 14:
                // Groups 14 and 15 both play the track.
                case 15:{
                    playTrackAt(itemIndex);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause.
                case 16:{
                    if(audioService != null && playlist != null){
                        // Pause and stop act only on the track the service is playing from this
                        // list.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)){
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio543822.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Stop.
                case 17:{
                    if(audioService != null && playlist != null){
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)){
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio543822.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Rewind to the start.
                case 18:{
                    if(audioService != null && playlist != null){
                        boolean updateList = false;
                        // Rewind seeks to 0 only for the track playing from this list. Either way
                        // the cache's recorded size for the track is reset to 0 and the rows
                        // repaint.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)){
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null){
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            updateList = true;
                        }
                        else if(audioCacheService != null){
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            updateList = true;
                        }
                        if(updateList){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete download.
                case 19: {
                    if(playlist != null){
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null){
                            // Deleting goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if(audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev546104.app985278.AudioCache.action.DELETE", null, Audio543822.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }

                default:{
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        else{
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the options menu. The share entry is pinned or removed, and the refresh entry is kept
     * only for expandable lists and grabbed so the refresh animation can run on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction){
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction){
            // The menu item is kept because startRefreshAnimation and stopRefreshAnimation act on
            // it.
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed only set progressPending, so the animation
            // starts now.
            if(progressPending){
                startRefreshAnimation();
            }
        }
        else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar menu picks; the share entry builds its text from the service when it is
     * prepared, otherwise from the local list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        boolean handled = true;
        switch(menuItem.getItemId()){
            case R.id.refresh:{
                saveListState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // This entry only ever shows the "no current track" message.
            case R.id.goto_current_track: {
                Toast.makeText(Audio543822.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The shuffle choices set handled to false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:{
                // Repeat choices need a list; without one they go to the base class.
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else{
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else{
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else{
                    handled = false;
                }
                break;
            }

            case R.id.share:{
                String messageText = "";
                // With a prepared service, the service's now-playing text is used, except the
                // no_track text, and a shareable uri is appended after a space.
                if(audioService != null && audioService.isPrepared()){
                    String trackInfo = audioService.getNowPlayingText();
                    if(trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))){
                        messageText = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.hasShareableUri()){
                        if(messageText.length() > 0){
                            messageText += " ";
                        }
                        messageText += item.uri;
                    }
                } else {
                    // Without a prepared service, the list's current item is formatted by
                    // nowPlayingText.
                    if(playlist != null && playlist.getCurrentIndex() != -1){
                        messageText = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to "listening to" the app name, so the share sheet
                // never gets empty text.
                if(messageText.length() == 0){
                    messageText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                break;
            }

            case R.id.stop:{
                if(audioService != null){
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Audio543822.this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }

            default:{
                handled = false;
                break;
            }
        }
        // The base class only sees items this method did not handle.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Select the menu item that represents the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null){
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null){
                boolean shuffle = currentShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem dynamicItem = shuffleMenu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if(dynamicItem != null){
                    dynamicItem.setChecked(true);
                }
            }
        }
        // Select the menu item that represents the current repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null){
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null){
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS marks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode){
                    case ONE_TRACK:{
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:{
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:{
                        break;
                    }
                }
                MenuItem dynamicItem = repeatMenu.findItem(id);
                if(dynamicItem != null){
                    dynamicItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * metadata fetch for trackInfoItem, which ends in showTrackInfo or a failure toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            // Track info.
            case 2:{
                // Filled only when the dialog is meant to be showing and its view was inflated by
                // onCreateDialog(2).
                if(showingTrackInfo && trackInfoView != null){
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null){
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown only when its value is
                    // non-empty and hidden with GONE otherwise, so empty sections take no space.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if(artistHeading != null){
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null){
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null){
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(artistHeading != null){
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null){
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null){
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if(albumHeading != null){
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null){
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null){
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(albumHeading != null){
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null){
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null){
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0){
                        if(yearHeading != null){
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null){
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null){
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(yearHeading != null){
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null){
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null){
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if(shoutcastHeading != null){
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null){
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null){
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(shoutcastHeading != null){
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null){
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null){
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if(descriptionHeading != null){
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null){
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null){
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null){
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else{
                        if(descriptionHeading != null){
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null){
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null){
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Getting track info.
            case 3:{
                if(trackInfoItem != null){
                    if(trackInfoItem.type.isLiveStream()){
                        // A live stream that failed last time is not asked again; its dialog opens
                        // at once with empty station info.
                        if(differsFromLastBad(trackInfoItem.uri)){
                            final AudioItem item = trackInfoItem;
                            StreamInfoTask.ResultListener trackInfoListener =
                                new StreamInfoTask.ResultListener(){
                                    @Override
                                    public void onStationInfo(final StationInfo result) {
                                        // After a failure the task still reports empty info; the
                                        // failure has then ended the wait with its toast.
                                        if(infoTask != null){
                                            showTrackInfo(item, result);
                                        }
                                    }

                                    @Override
                                    public void onError(final String uri, final int code) {
                                        lastBadStreamUri = item.uri;
                                        infoTask = null;
                                        trackInfoItem = null;
                                        if(handler != null){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    String error = getResources().getString(R.string.unable_to_fetch_track_info, item.title);
                                                    Toast.makeText(Audio543822.this, error, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                };
                            // The item and task are recorded before execute so a rotation during
                            // the fetch can save and restart it.
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else{
                            // Skipping the network lets the dialog show the item's own title and
                            // description right away.
                            showTrackInfo(trackInfoItem, StationInfo.empty());
                        }
                    }
                    else{
                        // Tracks that are not live streams are read by AssetInfoTask when they are
                        // assets and by ShoutcastInfoTask otherwise. A null result closes the
                        // progress dialog with a failure toast.
                        final AudioItem item = trackInfoItem;
                        InfoCallback trackInfoListener =
                            new InfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo result) {
                                    if (result == null) {
                                        infoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    String error = getResources().getString(R.string.unable_to_fetch_track_info, item.title);
                                                    Toast.makeText(Audio543822.this, error, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else {
                                        new Audio543822InfoCallback(Audio543822.this, item).onTrackInfo(result);
                                    }
                                }
                            };
                        trackInfoItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            infoTask = assetInfoTask;
                            try {
                                String assetUri = item.uri;
                                // A list still loading after a rotation has this page's folder.
                                String albumName = playlist != null ? playlist.folder : "Audio543822/playlist_5";
                                // A non-empty folder prefixes the asset uri, for example folder
                                // "f" and uri "a.mp3" open "f/a.mp3".
                                if (albumName != null && !"".equals(albumName)) {
                                    assetUri = albumName + "/" + assetUri;
                                }
                                // openFd can throw IOException, for example when the asset is
                                // missing or stored compressed, and the catch below closes the
                                // progress dialog with a toast.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getResources().getString(R.string.unable_to_fetch_track_info, item.title);
                                            Toast.makeText(Audio543822.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(trackInfoListener);
                            infoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else{
                    // Reaching this dialog with no item closes it and shows the failure toast.
                    if(handler != null){
                        handler.post(new Audio543822InfoFailedRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates dialog 2, the track info viewer built from audio_track_info, and dialog 3, a
     * progress spinner; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch(id){
            // Track info.
            case 2:{
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            // Getting track info.
            case 3:{
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Cancelling stops the fetch and forgets the item, so a rotation will not
                        // restart it; removeDialog makes the next request build a new progress
                        // dialog.
                        if(infoTask != null){
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:{
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * A null url never differs, so an item without a uri is never queried for stream info.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadStreamUri);
    }

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettings; if the
     * permission is now granted, the saved tone request goes on to its storage check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        switch(requestCode){
            // Returned from the write settings screen.
            case 50: {
                if(canWriteSettings()){
                    if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else{
                    // Still no permission, so the saved request is dropped.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are this screen's tone codes sent by setAudioWithPermission; a grant
     * sets the matching RingtoneManager type for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 1:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:{
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:{
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, so it is used at most
        // once.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument; a
     * back press goes to onCancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressPending so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Also clears progressPending, so a menu built later does not start a finished animation.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * True only on a fresh start from a notification; refreshList or the service connection plays
     * track 0 and clears it.
     */
    private boolean pendingFirstTrack;
    /**
     * Whether the list comes from the manager's file instead of fixed resources; decides on load,
     * save and refresh.
     */
    private boolean playlistExpandable;
    /**
     * A refresh animation requested before the refresh item existed.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none or already
     * consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition(){
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null){
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with the list's player state and current index, in this
     * activity's preferences.
     */
    private void saveListState(){
        int listIndex;
        if(layoutManager != null) {
            // -1 comes back when no row is fully visible, for example on an empty list, and is
            // stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1){
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor stateEditor = prefs.edit();
                if(stateEditor != null){
                    stateEditor.putInt("listIndex", listIndex);
                    if(playlist != null){
                        stateEditor.putString("playerState", playlist.playerState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Takes the manager's results: a loaded or expanded list replaces the local one and is passed
     * to the service, a missing saved list starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Worked out before playlist is replaced: the service follows the new list only if
                // it had none or was on the old local one.
                boolean syncPlayback =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the list is replaced so the user's stored choices
                // carry over to the new list.
                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio543822_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncWithServicePlaylist runs before refreshList so the list already has the
                    // playing item's index when rows are drawn.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    showShuffleMode(currentShuffleMode());
                    showRepeatMode(currentRepeatMode());
                    // A loaded list is saved again at once, through the manager, in the same JSON
                    // file.
                    savePlaylist();
                    // This second hand-over only runs when the service had no list or was on this
                    // screen's list, and it resets the error budget.
                    if(syncPlayback){
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // Starts the paused blink, as on a Paused broadcast, when the new list matches
                    // a paused service.
                    if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
                        if(blinkTask != null){
                            blinkTask.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean syncPlayback =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio543822_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    showShuffleMode(currentShuffleMode());
                    showRepeatMode(currentRepeatMode());
                    // No save here, since expandPlaylist already asked the manager to save after
                    // expanding; the animation stops even when no list was delivered.
                    if(syncPlayback){
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stops the refresh animation whether or not a new list was delivered.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }
            else if("com.mivorio.dev546104.app985278.Audio543822.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS");
                if(statusString != null){
                    // valueOf throws IllegalArgumentException on an unknown status name; only
                    // ERROR_EXPANDING ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status){
                        case ERROR_EXPANDING:{
                            stopRefreshAnimation();
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes playback broadcasts from the service and updates the controls and rows. Broadcasts are
     * ignored unless the service plays this screen's list, so another screen's playback does not
     * change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean rightList = isCurrentPlaylist();
            if(!rightList){
                return;
            }
            if("com.mivorio.dev546104.app985278.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985278.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum name and is turned back into PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state){
                    case Playing:{
                        updatePlayerUi();
                        // updatePlayerUi alone would hide pause when the list check fails; pause
                        // is forced visible after it, and the blink is stopped.
                        showPlaybackControls(true);
                        resetBlink();
                        break;
                    }
                    case Preparing:{
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        showPlaybackControls(true);
                        resetBlink();
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:{
                        if(seekBar == null){
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        showPlaybackControls(false);
                        resetBlink();
                        // A stopped track blanks the title unless it already reads no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:{
                        showPlaybackControls(false);
                        if(blinkTask != null){
                            blinkTask.start();
                        }
                        break;
                    }
                    default:{
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev546104.app985278.broadcast.POSITION_CHANGED".equals(action)){
                // The seek bar is only moved when it has been looked up; position defaults to 0
                // when the extra is missing.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app985278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev546104.app985278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String playingText = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.NOW_PLAYING_TEXT");
                // Empty text reads as no_track, and while stopped the title is blanked unless it
                // already reads no_track, matching the Stopped case.
                if(playingText == null || playingText.length() == 0){
                    playingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))){
                    playingText = "";
                }
                setTrackTitle(playingText);
            }
            else if("com.mivorio.dev546104.app985278.broadcast.TRACK_CHANGED".equals(action)){
                // No-op.
            }
            else if("com.mivorio.dev546104.app985278.broadcast.ERROR".equals(action)){
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE");
                if(errorMessage != null){
                    // An error message replaces the title; a broadcast without one leaves the
                    // title as it was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
