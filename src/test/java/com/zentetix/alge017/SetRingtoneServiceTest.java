/*
 * Drives the ringtone service as a screen would. Each test starts the service with an item, the
 * asset folder and a sound type, then waits until exactly one result broadcast has arrived. An
 * asset must come back as RINGTONE_SET, with its bytes copied into a media row flagged as a
 * notification and filed under the notifications folder, and that row must be the default
 * notification sound. A live stream must come back as ERROR, leaving the media store empty and the
 * default sound unset.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String PREFIX = "com.zentetix.alge017.SetRingtoneService.";
    private static final String FOLDER = "Radio193444/radio_playlist_692036_657151_193444";

    private final ServiceHost host = new ServiceHost();
    /**
     * The receiver is registered when the test object is built, before any start request, so a
     * result sent during the first await is not missed; it is delivered on the main looper, which
     * the host's await idles.
     */
    private final List<Intent> results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    /** As a screen asks for a sound. */
    private void set(AudioItem item, int type)
    {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // startService only records the request here; the service gets the intent when host.await
        // calls deliverStartedServices.
        host.app.startService(intent);
        // Waits for one result in all; await fails with "timed out" after about 2000 rounds of 10
        // ms idling and 10 ms sleep.
        host.await(() -> results.size() == 1);
    }

    @Test
    public void makesAnAssetTheNotificationSound() throws Exception
    {
        set(new AudioItem("chime.wav", "Chime", null, null, null, null, AudioItem.TrackType.ASSET),
            RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream asset = host.app.getAssets().open(FOLDER + "/chime.wav");
             InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            // Reading the new sound back through the content resolver must give exactly the
            // asset's bytes.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // RELATIVE_PATH ends with a slash, so the expected value is the notifications folder
            // name followed by "/".
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(1));
        }
    }

    @Test
    public void refusesALiveStream()
    {
        set(new AudioItem("http://localhost:8019/news", "City News", null, null, null, null, AudioItem.TrackType.STREAM),
            RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "ERROR", results.get(0).getAction());
        // The whole external audio table is queried with no selection, so a count of 0 means no
        // row at all was inserted for the refused stream.
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // The default notification sound stays null, so the refusal left the setting untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
