package com.zentetix.alge017;

/**
 * What the cache knows of one audio item: its file, whether that is downloaded, its state and the
 * position reached playing it.
 */
public class CacheItem
{
    /** The state of a cached item; its name is what broadcasts and the saved cache carry. */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every missing key, so its public fields must be left unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Starts as "" rather than null, as getPath returns when no file is stored.
     */
    public String path = "";
    public int progress;

    /** The item of a key that the cache does not hold. */
    public static CacheItem emptyItem()
    {
        return EMPTY;
    }
}
