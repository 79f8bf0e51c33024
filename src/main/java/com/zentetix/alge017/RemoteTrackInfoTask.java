/*
 * Reads an audio URL's tags off the main thread with MediaMetadataRetriever and passes them to the
 * callback on the main thread, or null after any IO or runtime error.
 */
package com.zentetix.alge017;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, MetadataResult> implements TrackInfoTask
{
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... urls)
    {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only urls[0] is read; with no URLs the index error is a RuntimeException, so the
            // callback gets null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new MetadataResult(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(MetadataResult result)
    {
        callback.onTrackInfo(result);
    }
}
