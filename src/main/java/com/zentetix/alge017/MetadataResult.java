/*
 * Copies the artist, album and year tags once from a retriever that the caller has already set to
 * a file, so later reads need no retriever.
 */
package com.zentetix.alge017;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag that it lacks is "".
 */
public class MetadataResult
{
    public final String artist;
    public final String album;
    public final String year;

    MetadataResult(MediaMetadataRetriever retriever)
    {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag.
        return value != null ? value : "";
    }
}
