package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543827_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, so they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.Builder expander;
	/**
	 * This is static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio543827_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio543827_PlaylistManager");
	}

	/**
	 * Creates an Intent that, when passed to the playlist manager,
	 * loads the named file.
	 * 
	 * @param context
	 * @param filename
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// construct a new intent for loading the playlist
		final Intent result = new Intent(Audio543827_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
				Audio543827_PlaylistManager.class);
		result.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", filename);

		// a max age of 0 accepts the saved playlist whatever its age
		result.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename The file in which the playlist is stored
	 * @param maxAgeMillis The maximum age of the saved playlist before it is considered out of date.
	 * 	A value of zero or less accepts a playlist of any age.
	 *  Thus, to accept playlists that are up to 24 hours old, pass 24 * 60 * 60 * 1000.
	 * @return The loaded Playlist if successful or null if no playlist can be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// load the playlist using the store, after which we can
		// retrieve and deserialize the playlist from it
		Playlist result = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// load the playlist from the file system
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				// make sure that the load wasn't cancelled and didn't fail
				if (!loader.isCancelled() && !loader.isFailed()) {

					// This is the age of the saved playlist when loading started. A negative age,
					// with a saved time later than now, counts as too new unless maxAgeMillis is
					// zero or less. For example, with the default of 86,400,000 ms and a file
					// saved 25 hours ago, the age is 90,000,000 ms, so the status becomes STALE.
					final long ageMillis = startTime - loader.timestamp;

					// calculate if the playlist is new enough to use or not
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						// if so, then restore it
						result = loader.createPlaylist(this);
						// FRESH is stored before AudioService is notified, so a status query made
						// during that callback already reports FRESH.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist the playlist to be saved
	 * @param fileName the name of the file to which the playlist should be written
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// the playlist and filename can't be null or empty...
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// let everyone know that we've saved the playlist
				broadcastPlaylistSaved(fileName);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached when the playlist or filename is null or empty, or when the save throws.
		// A successful save returns above. The status must be set before broadcastError, which
		// reads the status field.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sets the status of the playlist manager.
	 * 
	 * @param status the current status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Puts a key-value pair representing the status into an internal shared
	 * preferences object.
	 * 
	 * @param key the key is the name of the status
	 * @param value the value is the specific status type
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		// The preferences file name is the action prefix without its trailing dot. getStatus must
		// use the same name, or it will not see what is written here.
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus called from other components sees the
				// new value at once. Blocking is acceptable because this runs on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the fact that a playlist has been saved to a file.
	 * 
	 * @param fileName the file in which the playlist has been saved
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(Audio543827_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param fileName the file on which the error occurred
	 * @param playlistId the playlist on which the error occurred
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// send the appropriate error status
		final Intent intent = new Intent();
		intent.setAction(Audio543827_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio543827_PlaylistManager.currentPlaylist;
	}

	/**
	 * @param currentPlaylist the current playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio543827_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * @param context the current context, used to get the shared preferences
	 * @return true if the playlist is currently being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the current context, used to get the shared preferences
	 * @return true if the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the current context, used to get the shared preferences
	 * @return true if the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves playlist status from the shared preferences.
	 * 
	 * @param context the current context, used to get the shared preferences
	 * @return the status saved during the last manipulation of the playlist
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * @return the prefix used for all intents used with the playlist
	 * broadcaster/receiver mechanism
	 */
	public static String getActionPrefix() {
		// The trailing dot is stripped to form the preferences file name.
		return "com.mivorio.dev546104.app985278.Audio543827.PlaylistManager.";
	}

	/**
	 * Performs the action of the given intent synchronously on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();

			// if we're loading a playlist
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// get the filename and maximum age in millisecs that we'll
				// accept for the playlist
				final String fileName = workIntent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME");
				// If this extra is absent, only playlists up to one day old are accepted.
				// createLoadIntent always puts 0, which accepts a playlist of any age.
				final long maxAgeMillis = workIntent.getLongExtra(
						"com.mivorio.dev546104.app985278.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// if we don't have a filename, then we need to bail
				// otherwise, load the playlist synchronously
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcastError sends the status field, so ERROR_LOADING must be set first.
					broadcastError(fileName, null);
				} else {
					final Playlist newPlaylist = cancelled ? null : loadPlaylist(fileName, maxAgeMillis);

					// if the user had cancelled the loading of the playlist or
					// the loading or expanding was cancelled, then report that
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					// otherwise, broadcast whether or not we loaded the playlist
					} else {
						if (newPlaylist != null) {
							// notify the UI we've loaded a playlist, and let them decide
							// what to do with it
							if (newPlaylist != null) {
								final Intent intent = new Intent();
								intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is set before the broadcast, so
								// receivers calling getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(newPlaylist);
								intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", fileName);
								intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}
						} else {
							// the new playlist is null, notify observers with the status
							// so they can set the button text, etc.
							final Intent intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			// if we're expanding a playlist
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource IDs must be supplied. The default of 0 is not a valid
					// resource ID, and getStringArray throws for it.
					final int filesResId = workIntent.getIntExtra(
						"com.mivorio.dev546104.app985278.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = workIntent.getIntExtra(
						"com.mivorio.dev546104.app985278.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = workIntent.getIntExtra(
						"com.mivorio.dev546104.app985278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = workIntent.getIntExtra(
						"com.mivorio.dev546104.app985278.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = workIntent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(
						"com.mivorio.dev546104.app985278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// if the user had cancelled, report that and don't expand
					// otherwise, expand the playlist
					Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					} else if (playlist != null) {
						// find the resources to use for the expanded, user supplied tracks, and
						// instantiate a new Builder object to do the expansion; the expander
						// is kept in a field so that the action can be cancelled
						newPlaylist = null;

						// get the resources from which we'll build the user tracks
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(playlist.id, playlist.title);
							if (expander != null) {
								// add all of the user tracks from the arrays of files
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						newPlaylist = null;
					}

					// if we've cancelled the expansion, don't broadcast anything, just broadcast the
					// canceled status
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(newPlaylist);

							// broadcast the new playlist, if there is one
							if (newPlaylist != null) {
								final Intent intent = new Intent();
								intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is set before the broadcast, so
								// receivers calling getCurrentPlaylist see the expanded playlist.
								setCurrentPlaylist(newPlaylist);
								intent.putExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}

							// if we need to save the playlist after expanding it, then do so
							if (saveAfterExpanding) savePlaylist(newPlaylist, fileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// otherwise, if it's a save
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// get the filename from the save intent
				final String fileName = workIntent.getStringExtra("com.mivorio.dev546104.app985278.PlaylistManager.extra.FILENAME");

				// synchronously save the playlist
				savePlaylist(getCurrentPlaylist(), fileName);
			// otherwise, if this is cancel
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcasts go only to receivers in this process. Every broadcast method depends on
		// this field being set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService queues every intent and handles them one at a time on its worker thread, so a
	 * cancel has to be caught here on the main thread to reach a load or expand that is already
	 * running. The intent is still passed on, and onHandleIntent ignores it. Once set, cancelled
	 * stays true for the life of this service instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// if the intent is a cancel intent, then mark the service as cancelled,
		// set the store's state to cancelled, and if we
		// have an expander, cancel that also
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// shut down, and don't do any more processing
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish on shutdown, while a load is cancelled.
		// savePlaylist replaces loader, so during a save it is the save store.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
