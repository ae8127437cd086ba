/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the action string of each incoming intent, and reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so static helpers such as isLoading can read the state from other components.
 * A loaded or expanded playlist is kept in a static field that later expand and save jobs read, so
 * those jobs need an earlier successful load or a setPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running store or builder while the worker is
 * still busy.
 */
package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app985278.Playlist.Builder;
import com.mivorio.dev546104.app985278.Playlist.PlaylistStore;
import com.mivorio.dev546104.app985278.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543820_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev546104.app985278.";
	private static final String CLASS_PREFIX = "Audio543820.";
	/**
	 * Extra keys use a shorter prefix than action strings, without the class segment, so senders
	 * and receivers must use these constants rather than build keys by hand.
	 */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + CLASS_PREFIX + "PlaylistManager.";
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String STATUS_PREF = PACKAGE_PREFIX + CLASS_PREFIX + "PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * This is one day, 86,400,000 ms, used only when a load intent has no max-age extra;
	 * createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The field is static, so the playlist outlives this service instance, which stops once its
	 * queue is empty, and stays readable through getPlaylist.
	 */
	private static Playlist sharedPlaylist;
	private volatile PlaylistStore playlistFile;
	private volatile Builder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	public Audio543820_PlaylistManager() {
super("Audio543820_PlaylistManager");
	}
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, c, Audio543820_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	/**
	 * The method returns the playlist only when the store loads without cancel or failure and the
	 * file is fresh enough; otherwise it returns null and leaves the reason in status. For
	 * example, with maxAgeMillis 86,400,000 and a file saved two days ago, the age is 172,800,000,
	 * which is over the limit, so the status becomes STALE. A timestamp in the future gives a
	 * negative age, which also counts as stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// added to the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null. A failure sets ERROR_LOADING; a cancel
				// leaves the status, and onHandleIntent then checks for cancellation itself.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				}
				else {
					long fileAgeMillis = currentTimeMillis - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Any component can read the last recorded status through this, even when no service instance
	 * is running; UNKNOWN means no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_PREF_KEY)) {
				String name = pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename skips the store and gives ERROR_SAVING plus an
	 * error broadcast. Success gives SAVED and a saved broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The pref is written with commit, which is synchronous, so a receiver that calls
		// readStatus after a later broadcast sees this status.
		saveStatusPref(STATUS_PREF_KEY, newStatus);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void saveStatusPref(String prefKey, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, value.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status travels with the error, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper c) {
		// EXPANDING counts as both loading and saving, because an expand can end with a save.
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// No cancel is sent while the status is SAVING, so a save already under way is not cut
		// short when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A cancel that arrived earlier skips the load entirely.
					Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked in three places, since a cancel can reach the store
					// or the builder while loading runs.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The not-loaded broadcast carries the status set during loading (STALE,
						// NOT_FOUND or ERROR_LOADING), so receivers can tell why nothing was
						// loaded.
						Intent outIntent = new Intent();
						outIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(STATUS_EXTRA, status.name());
						outIntent.putExtra(FILENAME_EXTRA, filename);
						localBroadcastManager.sendBroadcast(outIntent);
					}
					else {
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so a
							// receiver that calls getPlaylist gets the new playlist.
							sharedPlaylist = playlist;
							outIntent.putExtra(FILENAME_EXTRA, filename);
							outIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcastManager.sendBroadcast(outIntent);
						}
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = sharedPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is captured now because sharedPlaylist is replaced later and the
					// error broadcasts must name the playlist that was being expanded.
					String playlistId = p.id;
					Playlist expanded = null;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A save follows only when the flag is set and the filename is not empty; a
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the source playlist's id and title, and the
							// following lines copy its other metadata, so only the track list
							// changes.
							playlistExpander = new Builder(p.id, p.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = p.author;
								playlistExpander.description = p.description;
								playlistExpander.link = p.link;
								playlistExpander.imageUrl = p.imageUrl;
								// The four string arrays are passed side by side, one array for
								// each track field, all taken from the resource ids in the intent.
								expanded = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This catches a cancel sent through onStartCommand while the builder was
					// running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expanded;
							outIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							localBroadcastManager.sendBroadcast(outIntent);
						}
						if (saveAfterExpanding) {
							// When a save follows, its status (SAVED or ERROR_SAVING) replaces
							// EXPANDED as the recorded status.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				// The SAVING status is recorded before savePlaylist checks its arguments, so
				// observers see SAVING even for a save that fails at once.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(sharedPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here, before the intent is queued, so it reaches a job that is
		// already running. The cancelled flag stays set for the rest of this instance's life, so
		// jobs still in the queue end as cancelled.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
