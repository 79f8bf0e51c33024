package com.zentetix.alge017;

/**
 * The audio cache map: for each key, an audio URI, its file, state, downloaded flag and progress.
 */
public interface CacheManager
{
    /** Told of each change of an item's state. */
    interface CacheStatusListener
    {
        /**
         * The first argument is the item's key, as given to setStatus.
         */
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    /** Replaces the listener; null removes it. */
    void setStatusListener(CacheStatusListener listener);

    void setProgress(String item, int progress);

    /**
     * Sets the progress, then the state; only a change of state reaches the listener.
     */
    void setProgressAndStatus(String item, int progress, CacheItem.CacheState status);

    void setStatus(String item, CacheItem.CacheState status);

    void setPath(String item, String path);

    void setDownloaded(String item, boolean availability);

    /** @return the item, or CacheItem.emptyItem() */
    CacheItem getCacheItem(String item);

    /** @return the folder that downloads go to */
    String getCacheDirectory();

    /**
     * Whether the key has an entry, whatever its state or download.
     */
    boolean hasItem(String item);

    /** @return whether the item is held and downloaded */
    boolean isCached(String item);

    /** @return the item's state, NONE when the cache does not hold it */
    CacheItem.CacheState getStatus(String item);

    /** @return the item's file, "" when none is stored */
    String getPath(String item);

    /** @return the file that the item's download is written to before it is complete */
    String getTempPath(String item);

    /** @return a path in the cache folder for the item that no other file or item has */
    String generatePath(String item);
}
