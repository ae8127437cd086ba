/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * picked by the intent's action string. Each step writes a PlaylistStatus to a volatile field and
 * to a private SharedPreferences file, and the static getStatus, isLoading, isSaving and
 * isExpanding read it back from there. Results go out as local broadcasts with a filename,
 * playlist id or status name. A loaded or expanded playlist becomes the static currentPlaylist,
 * which a later save or expand reads. A CANCEL intent is acted on in onStartCommand, which sets a
 * flag and cancels the running store or builder.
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

public class Audio543817_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by save and expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by a CANCEL and read on the worker thread; it is never reset, so
	 * each later load or expand on this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last status given to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The builder and store of the latest request are kept so that onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.Builder expander;
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Set in onCreate, and every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio543817_PlaylistManager() {
		super("Audio543817_PlaylistManager");
	}

	/**
	 * The maximum age of 0 tells loadPlaylist to accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager."
				+ "action.LOAD", null, context, Audio543817_PlaylistManager.class);
		i.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and it is young
	 * enough; otherwise returns null with the reason in status. Example: maxAgeMillis 86400000
	 * with a timestamp two days old gives age 172800000, so the status is STALE and null comes
	 * back.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if(loader != null)
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// A timestamp later than now gives a negative age, which counts as stale
					// unless there is no age limit.
					long age = now - loader.timestamp;
					// A maximum age of zero or less accepts a playlist of any age
					if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service hears of the playlist before handleActionLoad makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				} else
				{
					// A failed read is a load error. A cancelled one sets no status here;
					// handleActionLoad reports it.
					if(loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				}
			}
			catch(FileNotFoundException e)
			{
				// A missing file is NOT_FOUND rather than ERROR_LOADING, and handleActionLoad
				// passes that status on in its PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; Enum.valueOf throws if the stored string
	 * names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every action and broadcast name used by this service starts with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.";
	}

	/**
	 * Sets the playlist that the next SAVE or EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at once in ERROR_SAVING and an error
	 * broadcast; otherwise the write leads to SAVED and PLAYLIST_SAVED, or to ERROR_SAVING on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL can mark it during the write; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if(loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * The name is stored with a synchronous commit, so getStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(notifyIntent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so setStatus must run before this call; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			errorIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			errorIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running load is marked cancelled unless the status is SAVING, so a save under way is not
	 * stopped here; a pending or running expand is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * A null intent or an unknown action does nothing; CANCEL also does nothing here because
	 * onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.action.LOAD").equals(action))
				handleActionLoad(intent);
			else
			if(("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.action.SAVE").equals(action))
				handleActionSave(intent);
			else
			if(("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.action.CANCEL").equals(action))
				return;
			else
			if(("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.action.EXPAND").equals(action))
				handleActionExpand(intent);
		}
	}

	/**
	 * Builds a new playlist from the current one's id, title and metadata plus tracks from four
	 * string-array resources named in the intent, then makes it current. No current playlist, a
	 * cancel or a null build result ends instead in CANCELLED_EXPANDING or ERROR_EXPANDING and an
	 * error broadcast.
	 */
	private void handleActionExpand(Intent intent)
	{
		Playlist expanded;
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = currentPlaylist;
		if(playlist != null)
		{
			String playlistId = playlist.id;
			Resources resources;
			// Each resource id defaults to 0, for which getStringArray throws
			// Resources.NotFoundException, so all four extras must be sent.
			int filesResId = intent.getIntExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding;
			// Only an empty filename turns saving off; a null filename passes this test, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if(!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			else
				saveAfterExpanding = false;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expanded = null;
				return;
			} else
			if(playlist != null && (resources = getResources()) != null)
			{
				expander = new Playlist.Builder(playlist.id, playlist.title);
				if(expander != null)
				{
					String files[] = resources.getStringArray(filesResId);
					String titles[] = resources.getStringArray(titlesResId);
					String descriptions[] = resources.getStringArray(descriptionsResId);
					String trackTypes[] = resources.getStringArray(trackTypesResId);
					expander.description = playlist.description;
					expander.link = playlist.link;
					expander.imageUrl = playlist.imageUrl;
					expander.author = playlist.author;
					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
				} else
				{
					expanded = null;
				}
			} else
			{
				expanded = null;
			}
			// Checked after the build, so a cancel that lands during addTracks discards the built
			// result.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The service hears of the result before currentPlaylist changes and before the
				// PLAYLIST_EXPANDED broadcast.
				AudioService.onPlaylistExpanded(expanded);
				if(expanded != null)
				{
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					notifyIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(notifyIntent);
				}
				if(saveAfterExpanding)
					savePlaylist(expanded, filename);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * Loads the named file, then broadcasts PLAYLIST_LOADED and makes it current, or
	 * PLAYLIST_NOT_LOADED when nothing came back, or an error when cancelled or when the filename
	 * is null or empty.
	 */
	private void handleActionLoad(Intent intent)
	{
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME");
		// The one-day default is only for a missing extra; createLoadIntent always sends 0.
		long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if(filename != null && !"".equals(filename))
		{
			// Once cancelled, the file is not read at all.
			Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
			// A cancel flag on the service, the store or a builder left from an earlier expand
			// turns the result into CANCELLED_LOADING, even if a playlist was read.
			if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					notifyIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME", filename);
					notifyIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(notifyIntent);
				}
			} else
			{
				// Reached when loadPlaylist returned null without a cancel, so the status sent is
				// STALE, NOT_FOUND or ERROR_LOADING.
				Intent notifyIntent = new Intent();
				notifyIntent.setAction("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.STATUS", status.name());
				notifyIntent.putExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notifyIntent);
			}
		} else
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves whatever currentPlaylist holds; with none set this ends in ERROR_SAVING.
	 */
	private void handleActionSave(Intent intent)
	{
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra("com.mivorio.dev546104.app985278" + ".PlaylistManager.extra.FILENAME");
		savePlaylist(currentPlaylist, filename);
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
	 * request is still running on the worker thread. The super call still queues the CANCEL
	 * intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ("com.mivorio.dev546104.app985278" + ".Audio543817" + ".PlaylistManager.action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
