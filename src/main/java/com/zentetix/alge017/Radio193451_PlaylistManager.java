/*
 * Runs playlist jobs in the background: loading a saved playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Each job
 * reaches it as an Intent action and runs in turn on the IntentService worker thread. Results go
 * out as broadcasts. The playlist in use is held in a static field that the jobs and other classes
 * share, and the job status is written to SharedPreferences so other components can read it
 * through the static query methods. Cancellation is taken on the main thread in onStartCommand and
 * reaches the running job through volatile fields.
 */
package com.zentetix.alge017;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193451_PlaylistManager extends IntentService
{
    /**
     * Static playlist shared by every job and by other classes. LOAD and EXPAND replace it on
     * success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;


    /**
     * In-memory copy of the last status this instance set. broadcastError reads it, so callers
     * must set the status before they broadcast.
     */
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save job. It is volatile because onStartCommand and onDestroy
     * run on the main thread and mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader  loader;
    /**
     * Builder for the current expansion, which the main thread may cancel while the worker is
     * using it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set once a CANCEL intent arrives and never reset on this instance. The LOAD and EXPAND paths
     * check it after or before their work.
     */
    private volatile boolean  cancelled;


    /**
     * Reads the persisted status, so any component with a Context can ask even when no service
     * instance is reachable. It returns UNKNOWN if the key was never written.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.zentetix.alge017.Radio193451.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            rv = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return rv;
    }
    /**
     * Updates the field and persists the status with a synchronous commit, so a later getStatus
     * call from another component sees it right away.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.zentetix.alge017.Radio193451.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    static void setCurrentPlaylist(final Playlist newValue)
    {
        currentPlaylist = newValue;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opened without cancel or failure and is fresh
     * enough, and it sets FRESH in that case. STALE, NOT_FOUND and ERROR_LOADING all return null.
     * A cancelled or failed open returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs)
    {
        Playlist rv = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the file is opened, so the time spent opening does not
                // count toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.open(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
                    // With the default limit of 86,400,000 ms, a file stamped 25 hours ago is
                    // 90,000,000 ms old and counts as STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A limit of zero or less turns the age check
                    // off.
                    if ( (maxPlaylistAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxPlaylistAgeMillisecs)) )
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        rv = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass. A missing file is reported as NOT_FOUND and
                // not as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rv;
    }

    /**
     * True only while an EXPAND job is in progress, going by the persisted status.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING itself.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        PlaylistStatus plStatus = getStatus(contextWrapper);
        return (plStatus == PlaylistStatus.LOADING) || (plStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, alongside SAVING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        PlaylistStatus plStatus = getStatus(contextWrapper);
        return (plStatus == PlaylistStatus.SAVING) || (plStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ( (playlist != null) &&
             (filename != null) && (!"".equals(filename)) )
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    // The early return keeps the error status and error broadcast below from
                    // running after a successful save.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the ERROR broadcast carrying the current status, plus the filename and playlist id
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }



    public Radio193451_PlaylistManager()
    {
        super("Radio193451_PlaylistManager");
    }

    /**
     * Dispatches by action. Each branch sets an in-progress status first, then a final status, and
     * then sends one broadcast. CANCEL does nothing here because onStartCommand has already acted
     * on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zentetix.alge017.Radio193451.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME");
                // When the caller gives no MAX_AGE_MILLISECS extra, the limit defaults to one day:
                // 1000*60*60*24 = 86,400,000 ms.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
                Playlist playlist;

                if ( (filename == null) || ("".equals(filename)))
                {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked before the result. A playlist that loaded but was
                    // cancelled is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Here the STATUS extra tells receivers why there is no playlist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled or
                        // failed inside open.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.zentetix.alge017.Radio193451.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the skeleton halfway through the expansion.
                final Playlist skeleton = currentPlaylist;
                Playlist playlist;

                if ( (skeleton != null) )
                {
                    String skeletonId = skeleton.id;
                    playlist = null;

                    // An extra that was not supplied gives resource id 0, which getStringArray
                    // rejects with Resources.NotFoundException. That leaves the playlist null and
                    // ends in ERROR_EXPANDING.
                    int filesResID = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a
                    // filename that is not the empty string.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    }
                    else if (skeleton != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the skeleton's id and title, and the four
                            // metadata fields are copied over below.
                            expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.title);
                            if (expander != null)
                            {
                                try
                                {
                                    String[] files        = resources.getStringArray(filesResID);
                                    String[] titles       = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes   = resources.getStringArray(trackTypesResID);

                                    expander.description = skeleton.description;
                                    expander.artwork     = skeleton.artwork;
                                    expander.genre       = skeleton.genre;
                                    expander.website     = skeleton.website;

                                    // The four arrays are passed in parallel to addTracks, and
                                    // build produces the expanded playlist.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // a missing resource id extra leaves the playlist unexpanded
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // A builder cancelled from the main thread wins over any playlist it may have
                    // returned.
                    if ( (expander != null) && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the PLAYLIST_EXPANDED broadcast is sent, and it
                        // moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletonId);
                    }
                }
                else
                {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.zentetix.alge017.Radio193451.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here as well as inside savePlaylist, so the status already shows
                // the save before the argument checks run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zentetix.alge017.Radio193451.PlaylistManager.action.CANCEL".equals(action))
            {
                // this is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ( (intent != null) &&
             "com.zentetix.alge017.Radio193451.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // a playlist that is being saved is left to finish writing
        if ( (status != PlaylistStatus.SAVING) )
        {
            if ( (loader != null) && (loader.isLoading() || loader.isSaving()) )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
}
