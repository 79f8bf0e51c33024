/*
 * Keeps an in-memory audio cache map keyed by source path, runs downloads through the
 * FileDownloader service, and saves or restores the map through the AudioCacheSaver and
 * AudioCacheLoader services. Commands arrive either as start intents in onStartCommand or as
 * direct calls from clients bound through LocalBinder. Each helper service reports back by
 * broadcast, and the three inner receivers registered in onCreate update the map and rebroadcast
 * app-level events. Any status change in the map is sent out as a STATUS_CHANGE broadcast and also
 * passed to the optional bound listener. Switching cache files happens in order: the current map
 * is saved first, and pendingLoadFile is loaded once the saver replies; savingFile and loadingFile
 * match each reply to its request.
 */
package com.zentetix.alge017;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zentetix.alge017.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager mostly by delegating to the current map, and returns neutral defaults
 * once onDestroy has set that map to null.
 */
public class AudioCacheService extends Service implements CacheManager
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Filename of the load or save request in flight; a reply whose filename differs from it is
	 * ignored, and both are reset to empty when the reply arrives.
	 */
	private String loadingFile;
	private String savingFile;
	/**
	 * Filename the current map came from; it stays empty until a LOADED reply sets it, and
	 * switchCache and onDestroy save to it.
	 */
	private String cacheFile = "";
	/**
	 * File to load once the save started by switchCache reports back; empty means nothing is
	 * waiting.
	 */
	private String pendingLoadFile = "";
	
	/**
	 * Replaced outright when a load completes and set to null in onDestroy, which is why every
	 * delegating method checks it first.
	 */
	private CacheManager cache = new AudioCacheMap();

	private boolean saving;
	private boolean loading;
	
	private CacheManager.CacheStatusListener statusListener;
	
	private final Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent bindintent)
	{
		// Each bind returns a binder holding this instance, so bound clients call the public
		// methods directly instead of sending intents.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent unbindintent)
	{
		// Returning true asks the system to call onRebind when a client binds again after every
		// client has unbound.
		return true;
	}
	
	@Override
	public void onCreate()
	{		
    	// Treats the EMPTY sentinel like null, so the listener below always attaches to a map this
    	// service can update.
    	if (cache == null || cache == AudioCacheMap.EMPTY)
    		cache = new AudioCacheMap();
    	
    	// Forwards every status change twice: as a STATUS_CHANGE broadcast and to statusListener.
    	// The field is read at call time, so a listener set later still receives changes. A loaded
    	// map gets an identical forwarder.
    	cache.setStatusListener(new CacheManager.CacheStatusListener()
    	{
			@Override
			public final void onStatusChanged(String filename, CacheState state)
			{
				broadcastStatus(filename, state);
				
				if (statusListener != null)
					statusListener.onStatusChanged(filename, state);
			}
    	});
    	
    	// Listens for the four outcomes the FileDownloader service broadcasts;
    	// FileDownloaderReceiver turns them into cache updates.
    	if (this.downloaderReceiver == null)
    	{
    		IntentFilter filter;
    		
    		filter = new IntentFilter("com.zentetix.alge017.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.zentetix.alge017.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.zentetix.alge017.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.zentetix.alge017.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            	registerLocalReceiver(this.downloaderReceiver, filter);
    	}
    	
    	if (this.saverReceiver == null)
    	{
    		IntentFilter filter;
    		
    		filter = new IntentFilter("com.zentetix.alge017.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.zentetix.alge017.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.zentetix.alge017.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		this.saverReceiver = new AudioCacheSaverReceiver();
    		if (this.saverReceiver != null)
    		{
    			registerLocalReceiver(this.saverReceiver, filter);
    			// A new receiver starts with no save in flight, so the first saveCache call is not
    			// rejected by a leftover savingFile.
    			saving = false;
    			savingFile = "";
    		}
    	}
    	
    	if (this.loaderReceiver == null)
    	{
    		IntentFilter filter;
    		
    		filter = new IntentFilter("com.zentetix.alge017.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.zentetix.alge017.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.zentetix.alge017.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		this.loaderReceiver = new AudioCacheLoaderReceiver();
    		if (this.loaderReceiver != null)
    		{
    			// Same reset for the load side; loadCache compares against loadingFile before
    			// starting a request.
    			registerLocalReceiver(this.loaderReceiver, filter);
    			loading = false;
    			loadingFile = "";
    		}
    	}
	}
	
	/**
	 * From Android 13 (TIRAMISU), receivers registered at runtime must declare whether they are
	 * exported; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching them.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		// START does nothing beyond bringing the service up, which runs onCreate and registers the
		// receivers; SET_ITEM has no handling here.
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String path = intent.getStringExtra(EXTRA_FROM_URI);
			
			// Both flags default to false when the extra is missing, so a bare DOWNLOAD uses the
			// cached file if it exists and does not autoplay.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			
			this.download(path, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String path = intent.getStringExtra(EXTRA_FROM_URI);
			this.deleteAudio(path);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        
	        // A missing or empty filename falls back to DEFAULT_CACHE_FILENAME; the LOAD_CACHE
	        // branch below does the same.
	        if (filename == null || filename.length() == 0)
	        	filename = DEFAULT_CACHE_FILENAME;
	        
	        this.saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        
	        if (filename == null || filename.length() == 0)
	        	filename = DEFAULT_CACHE_FILENAME;
	        
	        this.loadCache(filename);
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until a new start command arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters each receiver and clears its request state, so replies arriving after this
		// point are not delivered to this instance.
		if (this.downloaderReceiver != null)
		{
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if (this.saverReceiver != null)
		{
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (this.loaderReceiver != null)
		{
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// persist the current cache before the service goes away
		this.saveCache(cacheFile);

		// Detaches the forwarder before the map is dropped; from here every delegating method
		// returns its default.
		if (cache != null)
			cache.setStatusListener(null);
		
		cache = null;
	}

	/**
	 * Turns FileDownloader broadcasts into status changes on the map and rebroadcasts the
	 * downloading, downloaded and error events under this service's own actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.zentetix.alge017.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);
				
				// Paths the map does not hold are ignored, so a stray download broadcast cannot
				// add entries; every branch below does the same check.
				if (path == null || path.length() <= 0 || !cache.hasItem(path))
					return;
				
				String cachepath = intent.getStringExtra(EXTRA_TO_PATH);
				
				cache.setStatus(path, CacheItem.CacheState.DOWNLOADING);
				
				broadcastDownloading(path, cachepath);
			}
			
			if ("com.zentetix.alge017.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (path == null || path.length() <= 0 || !cache.hasItem(path))
					return;
				
				String cachepath = intent.getStringExtra(EXTRA_TO_PATH);
				
		        // Marks the file as present, then moves the status to DOWNLOADED; autoplay is read
		        // from the downloader's broadcast and passed on to the app.
		        cache.setDownloaded(path, true);
				cache.setStatus(path, CacheItem.CacheState.DOWNLOADED);
				
				boolean autoplay;
				
				autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				
				broadcastDownloaded(path, cachepath, autoplay);
			}
			else if ("com.zentetix.alge017.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (path == null || path.length() <= 0 || !cache.hasItem(path))
					return;
				
				// A cancelled download only changes the status; broadcastCancelled is used only
				// for save and load replies.
				cache.setStatus(path, CacheItem.CacheState.CANCELLED);
			}
			else if ("com.zentetix.alge017.FileDownloader.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (path == null || path.length() <= 0 || !cache.hasItem(path))
					return;
				
				// Receivers of the one-argument broadcastError find the message under EXTRA_FILE;
				// with no message, EXTRA_FILE is empty.
				cache.setStatus(path, CacheItem.CacheState.ERROR);
				
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				
				if (message != null && message.length() > 0)
					broadcastError(message);
				else
					broadcastError();
			}
		}
	}

	/**
	 * Actions this service broadcasts to the rest of the app.
	 */
	static final String BROADCAST_STATUS_CHANGE = "com.zentetix.alge017.AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_ERROR = "com.zentetix.alge017.AudioCache.broadcast.ERROR";
	static final String BROADCAST_DOWNLOADING = "com.zentetix.alge017.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.zentetix.alge017.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.zentetix.alge017.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_SAVED = "com.zentetix.alge017.AudioCache.broadcast.SAVED";
	static final String BROADCAST_LOADED = "com.zentetix.alge017.AudioCache.broadcast.LOADED";
	static final String BROADCAST_DELETED = "com.zentetix.alge017.AudioCache.broadcast.DELETED";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.zentetix.alge017.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	/**
	 * Extra keys shared by incoming commands, outgoing broadcasts and the helper services.
	 */
	static final String EXTRA_FROM_URI = "com.zentetix.alge017.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.zentetix.alge017.extra.TO_PATH";
	static final String EXTRA_AUDIO_CACHE = "com.zentetix.alge017.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "com.zentetix.alge017.extra.FILENAME";
	static final String EXTRA_STATUS = "com.zentetix.alge017.extra.STATUS";
	static final String EXTRA_FILE = "com.zentetix.alge017.extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = "com.zentetix.alge017.extra.ERROR_MESSAGE";
	static final String EXTRA_OVERWRITE = "com.zentetix.alge017.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = "com.zentetix.alge017.extra.AUTOPLAY";
	
	/**
	 * Actions accepted by onStartCommand.
	 */
	static final String ACTION_START = "com.zentetix.alge017.AudioCache.action.START";
	static final String ACTION_DOWNLOAD = "com.zentetix.alge017.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE = "com.zentetix.alge017.AudioCache.action.DELETE";
	static final String ACTION_SET_ITEM = "com.zentetix.alge017.AudioCache.action.SET_ITEM";
	static final String ACTION_SAVE_CACHE = "com.zentetix.alge017.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.zentetix.alge017.AudioCache.action.LOAD_CACHE";
	
	/**
	 * Used when a save or load command names no file.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.zentetix.alge017_cache.dat";
	
	public AudioCacheService()
	{
	
	}
	
	/**
	 * The listener gets status changes from the current map and from any map a later load brings
	 * in, because the forwarders read this field at call time.
	 */
	public final void setStatusListener(CacheManager.CacheStatusListener listener)
	{
		statusListener = listener;
	}
	
	/**
	 * The setters pass straight through to the map and do nothing once onDestroy has cleared it.
	 */
	public final void setProgress(String item, int progress)
	{
		if (cache != null)
			cache.setProgress(item, progress);
	}

	public final void setProgressAndStatus(String item, int progress, CacheState status)
	{
		if (cache != null)
			cache.setProgressAndStatus(item, progress, status);
	}
	
	public final void setStatus(String item, CacheState status)
	{
		if (cache != null)
			cache.setStatus(item, status);
	}
	
	public final void setPath(String item, String path)
	{
		if (cache != null)
			cache.setPath(item, path);
	}
	
	public final void setDownloaded(String item, boolean availability)
	{
		if (cache != null)
			cache.setDownloaded(item, availability);
	}
	
	/**
	 * Returns true if the file was already on disk (status READY plus an ALREADY_IN_CACHE
	 * broadcast) or if a download was started. It returns false for a null or empty path, a
	 * cleared map or unavailable storage.
	 */
	public final boolean download(String path, boolean overwrite, boolean autoplay)
	{
		if (cache == null || path == null || path.length() <= 0)
			return false;
		
		// the file has already been marked as downloaded
		if (!overwrite && cache.isCached(path))
		{
			// If the entry is marked cached but its file is gone from disk, control falls through
			// and downloads it again; for example, a file removed by the user gets QUEUED and is
			// fetched anew.
			String file = cache.getPath(path);
			
			if (new File(file).exists())
			{
				cache.setStatus(path, CacheItem.CacheState.READY);
				
				broadcastAlreadyInCache(path, file, autoplay);
				
				return true;
			}
		}
		
		// The storage check comes after the cached-file shortcut, so a file already on disk is
		// reported even when this check would fail.
		if (!CacheSettings.isStorageAvailable())
			return false;
		
		// QUEUED is set before the request goes out; cancelDownload leaves items in this state
		// alone.
		cache.setStatus(path, CacheState.QUEUED);
		
		// Creates any missing cache directories; the result of mkdirs is not checked.
		new File(cache.getCacheDirectory()).mkdirs();
		
		// A fresh destination path is generated on every download, including overwrites, and the
		// path read back from the map is the one sent to the downloader.
		String file = cache.generatePath(path);
		cache.setPath(path, file);
		
		Intent intent = new Intent(this, FileDownloader.class);
		
		intent.putExtra(EXTRA_FROM_URI, path);
		intent.putExtra(EXTRA_TO_PATH, cache.getPath(path));
		intent.putExtra("com.zentetix.alge017.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The downloader always gets overwrite=false; the caller's flag only decides whether the
		// cached-file shortcut above is skipped.
		intent.putExtra(EXTRA_OVERWRITE, false);
		
    	ArrayList<String> types = new ArrayList<String>();
    	types.add("text/html");

    	intent.putStringArrayListExtra("com.zentetix.alge017.extra.UNACCEPTABLE_MIME_TYPES", types);

    	startService(intent);
    	
		return true;
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader; FileDownloaderReceiver
	 * handles the CANCELLED broadcast that comes back. Items in any other state are left
	 * unchanged.
	 */
	public final void cancelDownload(String path)
	{
		if (cache == null || path == null || path.length() <= 0)
			return;
		
		CacheState status = cache.getStatus(path);
		
		if (status == CacheState.QUEUED)
		{
			// queued downloads are left as they are
		}
		else if (status == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.zentetix.alge017.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			
			intent.putExtra(EXTRA_FROM_URI, path);
			
			startService(intent);
		}
	}
	
	/**
	 * Returns false if the item is not cached or storage is unavailable. Otherwise it returns true
	 * at once, even though the file is deleted asynchronously and the delete can fail; a failure
	 * is reported only by broadcast.
	 */
	public final boolean deleteAudio(final String path)
	{
		if (cache == null || path == null || path.length() <= 0
			|| !CacheSettings.isStorageAvailable()
			|| !cache.isCached(path))
		{
			return false;
		}
			
		final String file = cache.getPath(path);
		
		// An entry with no stored path counts as deleted, and its flags are left unchanged.
		if (file == null || file.length() <= 0)
			return true;
		
		if (new File(file).exists())
		{
			// FileDeleteTask deletes the file on its own and reports the result through the
			// callback.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public final void onDeleteFinished(boolean result)
				{
					// The callback runs after the delete finishes. If onDestroy has already run by
					// then, cache is null and there is no map left to update.
					if (cache == null)
						return;
					if (result)
					{
						// On success the entry stays in the map as READY but no longer downloaded,
						// so a later download fetches it again.
						cache.setDownloaded(path, false);
						cache.setStatus(path, CacheItem.CacheState.READY);
						
						broadcastDeleted(path, file);
					}
					else
					{
						// The message names the local file, and the broadcast carries the source
						// path under EXTRA_FILE.
						String error = getString(R.string.unable_to_delete_file, file);
						
			    		broadcastError(error, path);
					}
				}
			}).execute(file);
		}
		else
		{
			// The file is already missing, so the flags are reset right away and no DELETED
			// broadcast is sent.
			cache.setDownloaded(path, false);
			cache.setStatus(path, CacheItem.CacheState.READY);
		}
		
		return true;
	}
	
	public final CacheItem getCacheItem(String path)
	{
		if (cache != null)
			return cache.getCacheItem(path);
		
		// With no map, callers get the empty item instead of null.
		return CacheItem.emptyItem();
	}

	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getCacheDirectory();
		
		return "";
	}
	
	/**
	 * Each broadcast helper builds an intent with one of the actions above, CATEGORY_DEFAULT and
	 * its listed extras, and sends it with sendBroadcast.
	 */
	final void broadcastDownloading(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String path, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}
	
	/**
	 * The three error variants differ only in extras: none carries an empty EXTRA_FILE, one
	 * carries the message in EXTRA_FILE, and two carry the message in EXTRA_ERROR_MESSAGE and the
	 * path in EXTRA_FILE.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}
	
	final void broadcastError(String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, message);
		sendBroadcast(intent);
	}
	
	final void broadcastError(String errormsg, String file)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errormsg);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(String item, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum constant name, which a receiver turns back into the enum
		// with CacheState.valueOf.
		intent.putExtra(EXTRA_STATUS, state.name());
		intent.putExtra(EXTRA_FILE, item);
		sendBroadcast(intent);
	}
	
	final void broadcastAlreadyInCache(String from, String file, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, file);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String from, String file)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, file);
		sendBroadcast(intent);
	}
	
	/**
	 * The query methods return false, NONE or an empty string once the map has been cleared.
	 */
	public final boolean hasItem(String item)
	{
		if (cache != null)
			return cache.hasItem(item);
		
		return false;
	}
	
	public final boolean isCached(String item)
	{
		if (cache != null)
			return cache.isCached(item);
			
		return false;
	}
	
	public final CacheState getStatus(String item)
	{
		if (cache != null)
			return cache.getStatus(item);
		
		return CacheState.NONE;
	}
	
	public final String getPath(String item)
	{
		if (cache != null)
			return cache.getPath(item);
		
		return "";
	}
	
	public final String getTempPath(String item)
	{
		if (cache != null)
			return cache.getTempPath(item);
		
		return "";
	}
	
	public final String generatePath(String item)
	{
		if (cache != null)
			return cache.generatePath(item);
		
		return "";
	}

    /**
     * Handles save replies. Any of the three outcomes clears the save state and then starts the
     * waiting load. For example, switchCache("b.dat") while cacheFile is "a.dat" saves a.dat;
     * SAVED for a.dat then calls loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	if ("com.zentetix.alge017.AudioCacheSaver.broadcast.SAVED".equals(action))
        	{
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// Replies for a file other than the one being saved are stale and are ignored.
        		if (filename == null || !filename.equals(savingFile))
        			return;
        		
				broadcastSaved(filename);
        		
        		// The save state is reset before the waiting load starts, so the load is not run
        		// during a save that is still in flight.
        		saving = false;
        		savingFile = "";
        		
        		if (pendingLoadFile != null && pendingLoadFile.length() > 0)
        		{
        			loadCache(pendingLoadFile);
        			
        			// Cleared even when loadCache returned early (for example, that file was
        			// already loading), so the same load is not attempted again on the next reply.
        			pendingLoadFile = "";
        		}
        	}
        	else if ("com.zentetix.alge017.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        	{
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		if (filename == null || !filename.equals(savingFile))
        			return;
        		
        		broadcastCancelled(filename);
        		
        		saving = false;
        		savingFile = "";
        		
        		if (pendingLoadFile != null && pendingLoadFile.length() > 0)
        		{
        			loadCache(pendingLoadFile);
        			
        			pendingLoadFile = "";
        		}
        	}
        	else if ("com.zentetix.alge017.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		if (filename == null || !filename.equals(savingFile))
        			return;
        		
				broadcastError();
        		
        		saving = false;
        		savingFile = "";
        		
        		if (pendingLoadFile != null && pendingLoadFile.length() > 0)
        		{
        			loadCache(pendingLoadFile);
        			
        			pendingLoadFile = "";
        		}
        	}
        }
    }
    
    /**
     * Handles load replies; only a LOADED reply for loadingFile changes the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	if ("com.zentetix.alge017.AudioCacheLoader.broadcast.LOADED".equals(action))
        	{
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		if (filename == null || !filename.equals(loadingFile))
        			return;
        		
        		cacheFile = filename;
        		// The loaded map arrives as a Parcelable extra and replaces the current one, and
        		// cacheFile records its source so later saves go back to that file.
        		cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        		
        		if (filename.equals(pendingLoadFile))
        			pendingLoadFile = "";
        		
    	    	// The new map needs the same forwarder as in onCreate, or its status changes would
    	    	// reach neither the broadcast nor statusListener.
    	    	cache.setStatusListener(new CacheManager.CacheStatusListener()
    	    	{
    				@Override
    				public final void onStatusChanged(String filename, CacheState state)
    				{
    					broadcastStatus(filename, state);
    					
    					if (statusListener != null)
    						statusListener.onStatusChanged(filename, state);
    				}
    	    	});
        		
        		// LOADED goes out only after the map and its listener are in place, so receivers
        		// can query the new map right away.
        		broadcastLoaded(filename);
        		
        		loading = false;
        		loadingFile = "";
        	}
        	else if ("com.zentetix.alge017.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        	{
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		if (filename == null || !filename.equals(loadingFile))
        			return;
        		
        		// A cancelled or failed load keeps the previous map and cacheFile.
        		broadcastCancelled(filename);
        		
        		loading = false;
        		loadingFile = "";
        	}
        	else if ("com.zentetix.alge017.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		if (filename == null || !filename.equals(loadingFile))
        			return;
        		
				broadcastError();
        		
        		loading = false;
        		loadingFile = "";
        	}
        }
    }
    
    /**
     * Sends the whole map as a Parcelable extra. A second save of the same file is ignored until
     * its reply arrives; a save to a different file replaces savingFile, so only the newest reply
     * is accepted.
     */
    private void saveCache(String filename)
    {
    	if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
    		return;
    	
		Intent intent = new Intent(this, AudioCacheSaver.class);
		
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, filename);
    	
		saving = true;
		savingFile = filename;
		
		startService(intent);
    }
    
    /**
     * Sends only the filename; the loaded map comes back in the LOADED broadcast. Also clears
     * pendingLoadFile when it names this file, since that load is now under way.
     */
    final void loadCache(String filename)
    {
    	if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
    		return;
    	
		Intent intent = new Intent(this, AudioCacheLoader.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
    	
		loading = true;
		loadingFile = filename;
		
		startService(intent);
		
		if (filename.equals(pendingLoadFile))
			pendingLoadFile = "";
    }
    
    /**
     * Three cases. With no current file, the new one is loaded directly. With a different file,
     * the current map is saved first and the load follows the saver's reply. With the same file,
     * any waiting switch is cancelled.
     */
    public final void switchCache(String filename)
    {
    	if (filename.length() <= 0)
    		return;
    	
    	if (cacheFile == null || cacheFile.length() == 0)
    		loadCache(filename);
    	else
    	{
    		if (!filename.equals(cacheFile))
    		{
    			pendingLoadFile = filename;
    			
    			saveCache(cacheFile);
    		}
    		else
    			pendingLoadFile = "";
    	}
    }
    
    /**
     * Signals that the saver has written the map to the named file.
     */
    final void broadcastSaved(String filename)
    {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
    }
    
    /**
     * Signals that the map from the named file is now the current cache.
     */
    final void broadcastLoaded(String filename)
    {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
    }
	
}
