/*
 * Handles each queued intent on the IntentService worker thread: opens the item from the app's
 * assets or over HTTP, inserts a media-store row in the public folder for the chosen sound type,
 * copies the bytes into it and makes it the default for that type. Every outcome goes through
 * finish, which toasts on the main thread and broadcasts PREFIX plus RINGTONE_SET or ERROR.
 */
package com.zentetix.alge017;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an item the ringtone, notification sound or alarm sound: adds it to the media store in the
 * public folder of that kind of sound, copying the asset or downloading the file into it, and
 * sets it.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefixes both the extra keys read in onHandleIntent and the actions that finish broadcasts.
     */
    private static final String PREFIX = "com.zentetix.alge017.SetRingtoneService.";

    /**
     * Posting to the main looper shows finish's toast on the main thread rather than on the worker
     * thread running onHandleIntent.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, including a missing extra, gets the ringtone
        // name and the ringtone folder.
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // A null item or a live item ends in the ERROR broadcast before any stream is opened.
        if (item == null || item.type.isLive()) {
            finish(getString(R.string.unable_to_set_live_stream, typeName), "ERROR");
            return;
        }
        try {
            InputStream source;
            String name;
            HttpURLConnection connection = null;
            if (item.isAsset()) {
                // A non-empty folder extra prefixes the asset path, e.g. folder sounds and uri
                // bell.mp3 open sounds/bell.mp3; the name is the uri's last path segment.
                source = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                name = Uri.parse(item.uri).getLastPathSegment();
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setRequestProperty("Accept", "audio/*");
                source = connection.getInputStream();
                name = URLUtil.guessFileName(item.uri, null, null);
            }
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // No guess, or a guess that is not audio, is stored as audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES) + "/");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The row exists before any byte is copied; a null Uri from insert becomes an
            // IOException inside the next block.
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The source is closed in every case, and then the HTTP connection, if there is one,
            // is disconnected.
            try (InputStream in = source) {
                if (soundUri == null) {
                    throw new IOException("the media store refused " + name);
                }
                copy(in, getContentResolver().openOutputStream(soundUri));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after copy has returned, so the bytes are written by the time the Uri
            // becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            finish(getString(R.string.sound_set, item.title, typeName), "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish(getString(R.string.unable_to_set_sound, typeName), "ERROR");
        }
    }

    private static void copy(InputStream in, OutputStream target) throws IOException
    {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Tells the user, then the screens. */
    private void finish(final String message, String result)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
