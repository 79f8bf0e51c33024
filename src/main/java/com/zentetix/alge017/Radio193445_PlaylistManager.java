package com.zentetix.alge017;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * The intent service needs to be declared in the AndroidManifest.xml
 * <pre>
 *     {@code
 *     <service
 *        android:name="com.zentetix.alge017.Radio193445_PlaylistManager" />
 *     }
 * </pre>
 * The handled actions are:
 * loading a playlist -
 * Intent Action: "com.zentetix.alge017.Radio193445.PlaylistManager.action.LOAD"
 * Extras:
 * "com.zentetix.alge017.PlaylistManager.extra.FILENAME"
 * "com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS"
 * Results:
 * "com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_LOADED":
 * "com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED":
 * Extras:
 * "com.zentetix.alge017.PlaylistManager.extra.STATUS" (not loaded only)
 * "com.zentetix.alge017.PlaylistManager.extra.FILENAME"
 * expanding the current playlist -
 * Intent Action: "com.zentetix.alge017.Radio193445.PlaylistManager.action.EXPAND"
 * Extras:
 * "com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID"
 * "com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID"
 * "com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
 * "com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID"
 * "com.zentetix.alge017.PlaylistManager.extra.FILENAME"
 * "com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
 * Results:
 * "com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_EXPANDED":
 * Extras:
 * "com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID"
 * saving the current playlist -
 * Intent Action: "com.zentetix.alge017.Radio193445.PlaylistManager.action.SAVE"
 * Extras:
 * "com.zentetix.alge017.PlaylistManager.extra.FILENAME"
 * Results:
 * "com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_SAVED",
 * Extras:
 * "com.zentetix.alge017.PlaylistManager.extra.FILENAME"
 * Failures are broadcast as
 * "com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.ERROR"
 * with the status and, where known, the filename or playlist id.
 */
public class Radio193445_PlaylistManager extends IntentService {
	// Action names for Intent calls:.
	private static final String	ACTION_LOAD =
			"com.zentetix.alge017.Radio193445.PlaylistManager.action.LOAD",
		ACTION_EXPAND =
				"com.zentetix.alge017.Radio193445.PlaylistManager.action.EXPAND",
		ACTION_SAVE =
				"com.zentetix.alge017.Radio193445.PlaylistManager.action.SAVE",
		ACTION_CANCEL =
				"com.zentetix.alge017.Radio193445.PlaylistManager.action.CANCEL",
		// broadcast actions:
		BROADCAST_PLAYLIST_LOADED =
				"com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED =
				"com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED =
				"com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR =
				"com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_SAVED =
				"com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extra names for Intent calls:
	public static final String	EXTRA_FILENAME =
			"com.zentetix.alge017.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS =
				"com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID =
				"com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID =
				"com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID =
				"com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID =
				"com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS =
				"com.zentetix.alge017.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID =
				"com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
				"com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The preferences file name embeds the class name, so each manager keeps its own status and
	 * never overwrites the other's.
	 */
	private static final String SHARED_PREFERENCES_FILENAME= "com.zentetix.alge017.Radio193445.PlaylistManager",
		STATUS_KEY = "STATUS";
	// Shared variables:
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistStore= null;
	private volatile Playlist.PlaylistBuilder  expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once by ACTION_CANCEL and never reset, so every later intent handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * creates an instance of the playlist manager
	 */
	public Radio193445_PlaylistManager() {
		// The name only labels the worker thread that runs onHandleIntent.
		super("Radio193445_PlaylistManager");
	}
	/**
	 * @return the static reference to the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return  currentPlaylist;
	}
	/**
	 * @param context the context to obtain the shared preferences from
	 * @return the status recorded in the sharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences= context.getSharedPreferences(
				SHARED_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name, so renaming a constant breaks reading statuses saved under the old
			// name.
			status= PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status= getStatus(context);
		// This reads the persisted status, so it can report LOADING or EXPANDING after the service
		// has stopped if a run ended before recording a final status.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	/**
	 * @return true if the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status= getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any one service instance and is shared by all callers
		// in the process, but it is not volatile or synchronized.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the currentPlaylist to the playlist store with the given filename
	 * @param	currentPlaylist	the playlist to save
	 * @param	filename	the filename to save the playlist to
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Null or empty arguments skip the save and go straight to ERROR_SAVING with an error
		// broadcast.
		boolean broadcastError= false;
		if (currentPlaylist == null
				|| filename == null || "".equals(filename)) {
			broadcastError= true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore= new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistStore != null) {
				boolean success= false;
				try {
					playlistStore.save(this, filename);
					success= true;
				}
				catch (IOException e) {
					e.printStackTrace();
					broadcastError= true;
					// On failure no SAVED broadcast is sent; the shared error path below sets
					// ERROR_SAVING and broadcasts instead.
					success= false;
				}
				if (success) {
					setStatus(PlaylistStatus.SAVED);
					//notify the playlist has been saved
					Intent result= new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(result);
				}
			}
		}
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, in which case broadcastError leaves out the filename
			// extra.
			broadcastError(filename, null);
		}

	}
	/**
	 * @return the playlist read from the playlist store
	 * unless it is older than the maximum age.
	 * @param	filename	the filename of the stored playlist
	 * @param	maxAgeMillis	the maximum age allowed for the stored playlist
	 *
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist currentPlaylist = null;
		playlistStore= new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so a slow open does not count toward the
				// playlist's age.
				long currentTime= System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long delay= currentTime - playlistStore.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A timestamp in the
					// future (delay < 0) counts as stale. Example: maxAgeMillis 86400000 and delay
					// 90000000 gives STALE and a null playlist.
					if (maxAgeMillis > 0 && (delay < 0 || delay > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The status becomes FRESH only after readPlaylist returns, so an
						// IOException from the read leaves ERROR_LOADING instead.
						currentPlaylist= playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist doesn't exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// The result is null for stale, missing, failed or cancelled loads; callers tell these
		// apart through status.
		return currentPlaylist;
	}

	/**
	 * Handles actions for the playlist:
	 * <ul>
	 * <li>
	 * Loading ("com.zentetix.alge017.Radio193445.PlaylistManager.action.LOAD"
	 * with EXTRA_FILENAME=filename) a playlist from the file store
	 * </li>
	 * <li>
	 * Expanding ("com.zentetix.alge017.Radio193445.PlaylistManager.action.EXPAND"
	 * with all EXTRA_* resource IDs for the playlist, a filename and
	 * EXTRA_SAVE_AFTER_EXPANDING) the current playlist with the tracks described by the
	 * resources. If requested, saves the expanded playlist to the EXTRA_FILENAME file
	 * </li>
	 * <li>
	 * Saving ("com.zentetix.alge017.Radio193445.PlaylistManager.action.SAVE"
	 * with EXTRA_FILENAME=filename) the current playlist to the file store.
	 * Doesn't save a missing playlist</li>
	 * <li>
	 * Cancelling ("com.zentetix.alge017.Radio193445.PlaylistManager.action.CANCEL"),
	 * which is handled in onStartCommand.</li>
	 * </ul>
	 * @param intent The Intent describing the data to operate on.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis= intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								3600*24*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist= loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING and not NOT_LOADED.
					if (cancelled
							|| ((playlistStore != null && playlistStore.isCancelled()))
							|| ((expander != null && expander.isCancelled()))) {
						// cancelled during load
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// notify the playlist has not been loaded
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					} else {
						// notify the playlist has loaded
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful, uncancelled load.
						Radio193445_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding= false;
				Playlist newPlaylist= null;
				if (currentPlaylist != null) {
					// The id is captured up front so the error broadcasts below can name the
					// playlist.
					String playlistId = currentPlaylist.id;
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							namesResId =
									intent.getIntExtra(EXTRA_TITLES_RES_ID,
											0),
							descriptionsResId =
									intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
											0),
							tracksResId =
									intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
											0);
					String filename= intent
							.getStringExtra(EXTRA_FILENAME);
					if (intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false)
							&& !"".equals(filename)) {
						saveAfterExpanding= true;
					}
					if (cancelled) {
						//cancelled before expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander =
									new Playlist.PlaylistBuilder(currentPlaylist.id,
											currentPlaylist.title);
							if (expander != null) {
								// A missing extra gives resource id 0, and getStringArray throws
								// Resources.NotFoundException for it, which leaves newPlaylist null.
								try {
									String[] files =
											res.getStringArray(filesResId),
											names =
													res.getStringArray(namesResId),
											descriptions =
													res.getStringArray(descriptionsResId),
											tracks =
													res.getStringArray(tracksResId);
									expander.description= currentPlaylist.description;
									expander.artwork= currentPlaylist.artwork;
									expander.genre= currentPlaylist.genre;
									expander.website= currentPlaylist.website;
									newPlaylist= expander.addTracks(files,names,descriptions,tracks).build();
								} catch (Resources.NotFoundException e) {
									// a missing resource id extra leaves the playlist unexpanded
									e.printStackTrace();
								}
							}
						}
					}
					// The cancel check comes first, so a cancelled builder reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//cancelled during expansion
						broadcastError(null, playlistId);
					}
					else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the playlist has just expanded
						if (newPlaylist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// that read it see the expanded version.
							Radio193445_PlaylistManager.setCurrentPlaylist(newPlaylist);
							result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(result);
						}
						//save the expanded playlist if requested
						if (saveAfterExpanding) {
							// The save runs after EXPANDED is broadcast, so a save failure shows
							// up only as a separate ERROR_SAVING broadcast.
							savePlaylist(newPlaylist,filename);
						}
					}
				}
				else {
					//notify the playlist has not been just expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here first also marks the
				// status for the early-error path.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * method to store the playlist status in the sharedPreferences
	 * @param	status  the new status of the playlist
	 */
	private void setStatus(PlaylistStatus status) {
		this.status= status;
		SharedPreferences sharedPreferences= getSharedPreferences(
				SHARED_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor=sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so the persisted status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}

	}
	/**
	 * Broadcasts a playlist error.
	 * @param	filename    data filename, or null
	 * @param	playlistId  the playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status set just before the call, so callers must call setStatus
		// first.
		result.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(result);
	}
	/**
	 * @see	android.app.Service#onCreate()
	 */
	@Override
		public void onCreate() {
			super.onCreate();
		}
	/**
	 * Cancels a running load (unless saving) or expansion.
	 * @see	android.app.IntentService#onDestroy()
	 */
	@Override
		public void onDestroy() {
			// A loader is not cancelled while the status is SAVING, so an in-progress save can
			// finish.
			if (status != PlaylistStatus.SAVING) {
				if (playlistStore != null && (playlistStore.isLoading() 
							|| playlistStore.isSaving())) {
					playlistStore.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			if (expander != null  && (expander.isStarted() || expander.isRunning() )) {
				expander.cancel();
			}
			super.onDestroy();
		}
	/**
	 * Handles ACTION_CANCEL as soon as it arrives: sets cancelled to true,
	 * cancels the running loader and expander and stops the service.
	 * 
	 * @see	android.app.Service#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is set on the main thread ahead of the queued intents, so the worker
				// sees it before or during its current task.
				cancelled= true;
				if (playlistStore != null)
					playlistStore.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service after the queued work; onDestroy then cancels whatever
				// loader or builder is still active.
				stopSelf();
			}
			return super.onStartCommand(intent, flags, startId);
		}
}
