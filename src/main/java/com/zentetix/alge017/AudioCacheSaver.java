package com.zentetix.alge017;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map it is given to the file it names in the app's files folder, and
 * answers with SAVED or ERROR and that file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String outcome = "SAVED";
        // MODE_PRIVATE replaces the file's whole contents each time.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent result = new Intent("com.zentetix.alge017.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes back so a receiver can match the answer to its request.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
