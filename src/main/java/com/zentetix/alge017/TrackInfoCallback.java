package com.zentetix.alge017;

/**
 * Told on the main thread of the tags that a track-info task read.
 */
public interface TrackInfoCallback
{
    /** @param result the tags, or null when they could not be read */
    void onTrackInfo(MetadataResult result);
}
