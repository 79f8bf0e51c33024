/*
 * An AsyncTask that builds a MetadataResult from the first asset descriptor given, away from the
 * main thread, and hands it to the callback in onPostExecute; any failure while reading yields
 * null instead.
 */
package com.zentetix.alge017;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file, then closes it.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, MetadataResult> implements TrackInfoTask
{
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(AssetFileDescriptor... files)
    {
        // Try-with-resources closes both the descriptor and the retriever whether reading works or
        // not; any further descriptors passed in are ignored.
        try (AssetFileDescriptor file = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
