/*
 * Loads, expands and saves a playlist on an IntentService worker thread and announces each result
 * as a broadcast. Its static current playlist, action strings and SharedPreferences file all
 * belong to this class alone, so its status never mixes with that of Radio193449_PlaylistManager.
 * LOAD checks the file's age before reading. EXPAND builds a new playlist from the current one
 * plus four resource string arrays, then optionally saves it. SAVE writes whatever playlist is
 * current. CANCEL is acted on in onStartCommand on the main thread and flags the loader and
 * builder, which the worker checks once the current step returns.
 */
package com.zentetix.alge017;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193450_PlaylistManager extends IntentService {
	
	/**
	 * Shared through the static getter and setter and kept after the service stops. EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile since it is written on the worker thread and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the persisted status. onDestroy uses it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset in the code shown, so after one CANCEL this instance reports every LOAD and
	 * EXPAND as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio193450_PlaylistManager() {
		super("Radio193450_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. An unrecognised stored name makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
				context.getSharedPreferences("com.zentetix.alge017.Radio193450.PlaylistManager", 0);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Acting here, ahead of the queue, is what lets a cancel reach a job already running. The
	 * intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.zentetix.alge017.Radio193450.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a loading or saving loader only when status is not SAVING, and cancels the builder
	 * if it has started or is running.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					// stop the loader unless a save is in progress
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the file opened cleanly and its age is within the limit. When null,
	 * status says why, except after a cancel or failure, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long millisecsBeforeLoading = System.currentTimeMillis();
				loader.open(this, filename);
				// could have been cancelled while loading
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// make sure the playlist isn't too old
					long ageMillisecs = millisecsBeforeLoading - loader.timestamp;
					// For example, a limit of 3600000 with an age of 5000 passes and the file is
					// read. An age of 4000000 or any negative age is STALE. A limit of 0 skips the
					// check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Only a non-null playlist with a non-empty filename is written. Every failure path ends in
	 * ERROR_SAVING and an error broadcast naming the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast
					Intent outIntent = new Intent();
					outIntent.setAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_SAVED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(outIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The synchronous commit() keeps the stored status in step with the field for other readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.zentetix.alge017.Radio193450.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString("STATUS", status.name());
				spEditor.commit();
			}
		}
	}
	
	/**
	 * The reason sent is whatever status was last set.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast
		Intent outIntent = new Intent();
		outIntent.setAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(outIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// only one Intent at a time, thus no need for additional
		// synchronization
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zentetix.alge017.Radio193450.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME");
				// Defaults to one day when no maximum age is given.
				final long maxAgeMillisecs = intent.getLongExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals overrides a loaded playlist, which is then
					// discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled from the UI thread
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// broadcast
							Intent outIntent = new Intent();
							outIntent.setAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers see the loaded playlist.
							Radio193450_PlaylistManager.setCurrentPlaylist(playlist);
							outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(outIntent);
						}
					}
					else {
						// broadcast
						Intent outIntent = new Intent();
						outIntent.setAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why no playlist came back, for example STALE or
						// NOT_FOUND.
						outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(outIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = Radio193450_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME");
					// True for a null filename when the flag is set. The save then fails with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						// cancelled from the UI thread
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else {
						if (pl != null) {
							Resources res = this.getResources();
							if (res != null) {
								// Assigned before the resource arrays are read, so a CANCEL during
								// the build can call cancel() on it.
								expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
								if (expander != null) {
									try {
										String[] tracks = res.getStringArray(filesResId);
										String[] titles = res.getStringArray(titlesResId);
										String[] descriptions = res.getStringArray(descriptionsResId);
										String[] trackTypes = res.getStringArray(trackTypesResId);
										expander.description = pl.description;
										expander.artwork = pl.artwork;
										expander.genre = pl.genre;
										expander.website = pl.website;
										expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										// a missing resource id extra leaves the playlist unexpanded
										e.printStackTrace();
									}
								}
							}
						}
					}
					// Checked first, so a cancelled build reports CANCELLED_EXPANDING even if a
					// playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// broadcast
							Intent outIntent = new Intent();
							outIntent.setAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before receivers hear of it.
							Radio193450_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							outIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(outIntent);
						}
						// Saving afterwards overwrites EXPANDED with the save's own status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist fails and the status ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = Radio193450_PlaylistManager.getCurrentPlaylist();
				savePlaylist(pl, intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
