package com.zentetix.alge017;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the file it names in the app's files folder, and answers with
 * LOADED and the map (an empty one while the file does not exist yet), or ERROR, and that name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent("com.zentetix.alge017.AudioCacheLoader.broadcast.LOADED");
        try (InputStream in = openFileInput(filename)) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            // A missing file means no cache was saved yet, so the answer is LOADED with an empty
            // map, not ERROR.
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Only the action changes, so the ERROR broadcast carries no map, just the file name.
            result.setAction("com.zentetix.alge017.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
