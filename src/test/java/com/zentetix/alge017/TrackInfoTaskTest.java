/*
 * Checks both track info tasks against Robolectric's ShadowMediaMetadataRetriever. Tags registered
 * for a data source must come back in the MetadataResult handed to the callback. A remote file
 * with no tags gives empty strings. Results are collected in arrival order and awaited by count,
 * while the host idles the main looper and real time passes.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /**
     * The same asset the ringtone test copies, inside the Radio193444 asset folder.
     */
    private static final String ASSET = "Radio193444/radio_playlist_692036_657151_193444/chime.wav";

    private final ServiceHost host = new ServiceHost();
    private final List<MetadataResult> results = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(MetadataResult result)
        {
            results.add(result);
        }
    };

    /** The host's part: the device reads these tags from the source. */
    private static void tag(DataSource source, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * The count is 1-based: await(2) waits until a second result has arrived and returns that
     * second one.
     */
    private MetadataResult await(int count)
    {
        host.await(() -> results.size() == count);
        return results.get(count - 1);
    }

    @Test
    public void remoteFilesGiveTheirTagsOrEmptyFields()
    {
        String tagged = "http://localhost:8019/files/song.wav";
        // The shadow finds tags by data source, so the key is built from the same URL and an empty
        // header map; tags under any other key would not be found.
        tag(DataSource.toDataSource(tagged, new HashMap<String, String>()), "The Band", "First Album", "1999");
        new RemoteTrackInfoTask(callback).execute(tagged);
        MetadataResult result = await(1);
        assertEquals("The Band", result.artist);
        assertEquals("First Album", result.album);
        assertEquals("1999", result.year);

        // No tags are registered for this URL, and the fields are expected as empty strings, not
        // null.
        new RemoteTrackInfoTask(callback).execute("http://localhost:8019/files/untagged.wav");
        result = await(2);
        assertEquals("", result.artist);
        assertEquals("", result.album);
        assertEquals("", result.year);
    }

    @Test
    public void assetFilesGiveTheirTags() throws Exception
    {
        AssetFileDescriptor file = host.app.getAssets().openFd(ASSET);
        // An asset's data source is keyed by its descriptor, start offset and length, so all three
        // are taken from the same AssetFileDescriptor that is passed to the task.
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
            "Chimes", "Bells", "2001");
        new AssetTrackInfoTask(callback).execute(file);
        MetadataResult result = await(1);
        assertEquals("Chimes", result.artist);
        assertEquals("Bells", result.album);
        assertEquals("2001", result.year);
    }
}
