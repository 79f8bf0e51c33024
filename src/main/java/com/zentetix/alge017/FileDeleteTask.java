package com.zentetix.alge017;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... files)
    {
        // Only the first path is used; false also when the file did not exist.
        return new File(files[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread, after the delete has finished.
        callback.onDeleteFinished(result);
    }
}
