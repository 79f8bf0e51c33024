package com.zentetix.alge017;

import android.os.Environment;

/**
 * Whether the cache can use the storage it downloads to.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /** Whether files can be downloaded and deleted. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded files can be read, so that their downloaded marks are kept. */
    public static boolean isKeepDownloads()
    {
        // The state is read once, so both comparisons test the same value.
        String state = Environment.getExternalStorageState();
        // Read-only media still lets downloaded files be read, so their marks are kept even though
        // nothing can be downloaded or deleted.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether queued downloads are started again. */
    public static boolean isCacheQueued()
    {
        return isStorageAvailable();
    }
}
