/*
 * Runs one station's playlist work as an Android IntentService. LOAD reads a saved playlist file
 * and rejects it when it is older than a maximum age. EXPAND rebuilds the current playlist with
 * tracks from string-array resources, and SAVE writes that playlist to a file. Intents run one at
 * a time on the worker thread, while CANCEL is caught earlier on the main thread and sets flags
 * the worker checks. Status is kept both in a field and in private preferences so the static
 * queries can read it, outcomes go out as broadcasts, and the resulting playlist sits in a static
 * field.
 */
package com.zentetix.alge017;

import static com.zentetix.alge017.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193447_PlaylistManager extends IntentService {

	/**
	 * Private preferences file that holds only the last status name under PLAYLIST_STATUS; it
	 * outlives the service, so readers still see the last step after the service stops.
	 */
	private static final String PREFS_NAME = "com.zentetix.alge017.Radio193447.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

	private static final String INTENT_ACTION_LOAD = "com.zentetix.alge017.Radio193447.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = "com.zentetix.alge017.Radio193447.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE = "com.zentetix.alge017.Radio193447.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_CANCEL = "com.zentetix.alge017.Radio193447.PlaylistManager.action.CANCEL";

	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.zentetix.alge017.Radio193447.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.zentetix.alge017.Radio193447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.zentetix.alge017.Radio193447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.zentetix.alge017.Radio193447.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_ERROR = "com.zentetix.alge017.Radio193447.PlaylistManager.broadcast.ERROR";

	private static final String INTENT_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	/**
	 * Unlike the action and broadcast names, the extra keys carry no station segment.
	 */
	private static final String INTENT_EXTRA_NAME_FILENAME = "com.zentetix.alge017.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_NAME_STATUS = "com.zentetix.alge017.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_NAME_PLAYLIST_ID = "com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_NAME_MAX_AGE_MILLISECS = "com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_NAME_FILES_RES_ID = "com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_NAME_TITLES_RES_ID = "com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_NAME_DESCRIPTIONS_RES_ID = "com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_NAME_TRACK_TYPES_RES_ID = "com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_NAME_SAVE_AFTER_EXPANDING = "com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age for LOAD: 24 h × 3,600,000 ms = 86,400,000 ms.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	/**
	 * Static, so it lives as long as the process rather than one service instance; it stays null
	 * until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set by a CANCEL intent; LOAD checks it after reading and EXPAND before building.
	 */
	private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale; the reason
     * is left in status.
     */
    private Playlist loadFromFile(String filename, long maxAge) {
        Playlist result = null;
        // A new loader per call replaces any earlier one, so a CANCEL arriving now marks this load
        // through the loader field.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // The clock is read before open, so time spent opening does not count toward the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // If open was cancelled or failed without throwing, result stays null and status keeps
            // the LOADING set by onHandleIntent.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000
                // and the file is STALE; a negative age, a timestamp in the future, is stale too.
                long age = now - loader.timestamp;
                // a maxAge of 0 or less disables the staleness check
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(STALE);
                } else {
                    result = loader.readPlaylist(this);
                    // FRESH is recorded only once readPlaylist returns; if it throws, the catch
                    // below records ERROR_LOADING instead.
                    setStatus(FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return result;
    }

	/**
	 * Needs no service instance; a missing key yields UNKNOWN, and valueOf would throw
	 * IllegalArgumentException on text that is not a PlaylistStatus name, which setStatus avoids
	 * by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, UNKNOWN.name()));
		}
		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With a null playlist, a null or empty filename, or an IOException from save, it records
     * ERROR_SAVING and broadcasts an error, adding the filename only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Keeping the save in the loader field lets onDestroy see it, and onDestroy leaves it
            // unmarked while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(SAVED);

                    Intent intent = new Intent();
                    intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(INTENT_CATEGORY_DEFAULT);
                    intent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first because broadcastError reads it; commit then writes synchronously
     * so the static queries see the change once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
	}

    /**
     * The status extra comes from the field, so callers set the new status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_ERROR);
        i.addCategory(INTENT_CATEGORY_DEFAULT);
        i.putExtra(INTENT_EXTRA_NAME_STATUS, status.name());
        if (filename != null) i.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
        if (playlistId != null) i.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

	/**
	 * These read the persisted value, not the field, so they work from any context even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus s = readStatus(context); return (s == LOADING || s == EXPANDING); }
	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus s = readStatus(context); return (s == SAVING || s == EXPANDING); }


    public Radio193447_PlaylistManager() {
		super("Radio193447_PlaylistManager");
	}
	
	@Override
	public void onCreate() { 
		super.onCreate(); 
	}
	
	@Override
	public void onDestroy() {
		// An active load is marked cancelled when the service is destroyed, but a loader is left
		// untouched while status is SAVING.
		if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isStarted())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch records its status first so the static queries report work in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				
				final String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
				// Without the extra the limit is one day; 0 or a negative value accepts any age.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_NAME_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadFromFile(filename, maxAge);
					// Three cancellation routes are checked after loading: the CANCEL flag, the
					// loader's own state and any builder left from an earlier EXPAND; any one
					// yields CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (p != null) {
			    			if (p != null) {
			    				Intent i = new Intent();
			    				i.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
			    				i.addCategory(INTENT_CATEGORY_DEFAULT);
			    				// The shared playlist is replaced before the broadcast, so a
			    				// receiver calling getCurrentPlaylist gets the new one.
			    				setCurrentPlaylist(p);
			    				i.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
			    				sendBroadcast(i);
			    			}
						} else {
							Intent i = new Intent();
							i.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(INTENT_CATEGORY_DEFAULT);
							// The status tells why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							i.putExtra(INTENT_EXTRA_NAME_STATUS, status.name());
							i.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(CANCELLED_LOADING);
	                    broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails at once; with null, the error broadcast has
					// no filename extra.
					setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				
				// EXPAND works from the playlist left by an earlier LOAD or EXPAND; with none it
				// fails with ERROR_EXPANDING and no id.
				Playlist input = getCurrentPlaylist();
				if (input != null) {
					final String playlistId = input.id;
					// Every id defaults to 0, which getStringArray rejects, so all four extras
					// must be supplied for expansion to succeed.
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_NAME_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_NAME_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
					// A null filename passes this empty-string test, so with the flag set
					// savePlaylist is still called and records ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_NAME_SAVE_AFTER_EXPANDING, false));
					
					Playlist p = null;
					if (!cancelled) {
						if (input != null) {
		    				Resources resources = getResources();
		    				if (resources != null) {
					    		// The builder keeps the input's id and title and the lines below
					    		// copy its other fields, so only the tracks change.
					    		builder = new Playlist.PlaylistBuilder(input.id, input.title);
					    		if (builder != null) {
					    			try {
						    			String[] files = resources.getStringArray(filesResId);
						    			String[] titles = resources.getStringArray(titlesResId);
						    			String[] descriptions = resources.getStringArray(descriptionsResId);
						    			String[] trackTypes = resources.getStringArray(trackTypesResId);
					    				builder.description = input.description;
					    				builder.artwork = input.artwork;
					    				builder.genre = input.genre;
					    				builder.website = input.website;
					    				p = builder.addTracks(files, titles, descriptions, trackTypes).build();
					    			} catch (Resources.NotFoundException e) {
					    				// a missing resource id extra leaves the playlist unexpanded
					    				e.printStackTrace();
					    			}
					    		}
		    				}
						}
					} else {
						setStatus(CANCELLED_EXPANDING);
	                    // Returns before a builder is made for this intent, so no EXPANDED or save
	                    // step follows.
	                    broadcastError(null, input.id);
						return;
					}
					
					// Checked before p because a CANCEL during building cancels the builder, and
					// then any built playlist is dropped.
					if (builder != null && builder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else {
						if (p != null) {
							// EXPANDED is set before the shared playlist is swapped and announced;
							// an optional save then moves status on to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(EXPANDED);
							if (p != null) {
								Intent i = new Intent();
								i.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(INTENT_CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
								i.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, p.id);
								sendBroadcast(i);
							}
					    	if (saveAfterExpanding) {
					    		savePlaylist(p, filename);
					    	}
						} else {
							// Reached when getResources returned null or a resource lookup threw,
							// leaving p null.
							setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; with none, or without a filename,
				// the result is ERROR_SAVING.
				setStatus(SAVING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches the running job
		// at once instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
