/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences, so the static readStatus and isLoading/isSaving/isExpanding
 * helpers can query progress from other components. The static currentPlaylist holds the playlist
 * last loaded or expanded; expanding builds a new playlist from it and may then save it. Cancel
 * requests are handled in onStartCommand on the calling thread, setting a flag and cancelling the
 * in-flight store or builder that the worker thread checks.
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

public class Audio543816_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app985278.Audio543816.PlaylistManager.";
	
	//Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancellation takes effect in onStartCommand; when the intent later reaches onHandleIntent it
	 * does nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	//Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry the current status name, plus the filename and playlist id when
	 * known.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	//Other constants
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	//Internal work keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app985278.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	//Shared prefs keys
	private static final String SP_KEY_STATUS = "STATUS";

	//Work objects
	private static Playlist currentPlaylist;

	/**
	 * This is set on the main thread and read on the worker thread, hence volatile; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The in-flight builder and store are kept here so onStartCommand and onDestroy can cancel
	 * them from another thread.
	 */
	private volatile Playlist.Builder playlistExpander;
	private volatile Playlist.PlaylistStore playlistLoader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio543816_PlaylistManager() {
		super("Audio543816_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio543816_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	/**
	 * Returns null on cancellation, failure, a stale file or an exception, with the matching
	 * status set except for a plain cancel. On success it sets FRESH and hands the playlist to
	 * AudioService, but the caller assigns currentPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader == null) {
			return null;
		}
		Playlist p = null;
		
		try {
			// The time is taken before loading so the time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// Either cancelled or error
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// With a one-day limit of 86400000 ms, a file stamped 90000000 ms ago is stale, and so
			// is a negative age from a timestamp in the future.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				
				return null;
			}
			
			p = playlistLoader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_KEY_STATUS)) {
				String name = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
	 * broadcast; otherwise the status moves through SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistStore(p);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value as soon as this returns.
		saveStatus(SP_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, because an expand job may end by saving the result.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// field being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// A running save is left alone so the file write can finish; other in-flight loads and
		// saves, and any pending or running expansion, are marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		// IntentService can pass a null intent, for example when the service is restarted.
		if (i == null) {
			return;
		}
		String action = i.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The flag is checked before and again after the load, because a cancel can arrive
			// while the file is being read.
			Playlist p = cancelRequested ? null : loadPlaylist(filename, maxAgeMillis);

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}
			
			// && binds tighter than ||, so this is true when either the store or the builder was
			// cancelled.
			if (playlistLoader != null && playlistLoader.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}
			
			if (p != null) {
				if (p != null) {
					Intent broadcastIntent = new Intent();
		
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = p;
		
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
	
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist old = currentPlaylist;
			Playlist p = null;
			if (old == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			String playlistId = old.id;
			// Callers must supply all four string-array resource ids, since the default of 0 is
			// not a valid id for getStringArray.
			int filesResource = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResource = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResource = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResource = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test when the flag is set, and savePlaylist then reports
			// ERROR_SAVING.
			boolean save = !"".equals(filename) 
				&& i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			} else if (old != null) {
				Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the old id and title, and lines below copy the
					// remaining metadata before the tracks are added.
					playlistExpander = new Playlist.Builder(old.id, old.title);
					
					if (playlistExpander != null) {
						String[] files = 
							res.getStringArray(filesResource);
						String[] titles = 
							res.getStringArray(titlesResource);
						String[] descriptions = 
							res.getStringArray(descriptionsResource);
						String[] trackTypes = 
							res.getStringArray(trackTypesResource);
						playlistExpander.description = old.description;
						playlistExpander.imageUrl = old.imageUrl;
						playlistExpander.author = old.author;
						playlistExpander.link = old.link;
						p = playlistExpander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
							).build();
					}
				}
			}

			// A cancel can arrive while the builder is running, so this is checked after build
			// returns.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);

				if (p != null) {
					Intent broadcastIntent = new Intent();
		
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
		
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the EXPANDED broadcast, and its own status updates then
				// replace EXPANDED in the stored status.
				if (save) {
					savePlaylist(p, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// super queues the intent for onHandleIntent, including CANCEL intents, which do nothing
		// there.
		return super.onStartCommand(i, flags, startId);
	}
}
