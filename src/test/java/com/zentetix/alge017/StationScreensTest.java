/*
 * Launches each station screen through Launcher on a ServiceHost while a local StationServer
 * answers on the port the screens' lists name. The tests check that the first station plays and
 * that a tap switches stations. They check the track info dialog's listener count, refresh, the
 * shuffle and repeat indicators, and the blinking of the current time while paused. A fresh server
 * is started before each test and stopped after it, so listener counts start from zero. The steps
 * in each test must run in order, because each waits on the player state the step before left.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import station.StationServer;

/** The other four screens, each as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest
{
    private final ServiceHost host = new ServiceHost();
    private StationServer server;

    @Before
    public void startTheStations() throws Exception
    {
        server = new StationServer(StationServer.PORT, StationServer.STATIONS).start();
    }

    @After
    public void stopTheStations()
    {
        server.stop();
    }

    private static String title(View row)
    {
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Opens the screen: its stations are listed and the first plays; a tap on the second plays it,
     * and the second's track info shows its server's status. Refresh expands the list again, and the
     * second still plays.
     */
    private void opensPlaysAndLooksUp(String screenName, String first, String second) throws Exception
    {
        Activity screen = Launcher.launch(host, screenName).get();
        // ServiceHost keeps one instance per service class, so this is the same object that any
        // start or bind through this host reaches.
        AudioService player = host.service(AudioService.class);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Nothing is checked until the player plays, which comes about as host.await delivers
        // start requests and idles the main looper.
        host.await(() -> player.isPlaying());
        assertEquals(screenName, screen.getClass().getSimpleName());
        assertEquals(first, title(rows.getChildAt(0)));
        assertEquals(first, player.getCurrentTitle());

        rows.getChildAt(1).performClick();
        // Waits for both playing and the new title, since right after the tap the player may still
        // report the first station.
        host.await(() -> player.isPlaying() && second.equals(player.getCurrentTitle()));
        assertEquals(second, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Opening the stream makes the server count this test as a listener; reading 100 bytes
        // makes sure the response has begun. The dialog is awaited inside the try, so the status
        // is fetched while that one connection is still open.
        try (InputStream listener = new URL(player.getCurrentItem().uri).openStream()) {
            listener.read(new byte[100]);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            rows.getChildAt(1).createContextMenu(menu);
            // Picks the context menu item by its title text and selects it through the screen, as
            // a long press followed by a tap would.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                    screen.onContextItemSelected(item);
                }
            }
            // The track info lookup finishes asynchronously, so the test waits until the latest
            // dialog is a showing support AlertDialog.
            host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text is the failure message. It expects one listener from one address:
        // CURRENTLISTENERS 1 and UNIQUELISTENERS 1 in the server's status page.
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 1 (1 unique)"));

        // The screen itself is the click listener, so a bare view carrying the shuffle indicator's
        // id stands in for a tap on it. The shuffle is turned on before the refresh.
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_shuffle);
        ((View.OnClickListener) screen).onClick(indicator);
        // Registered before the refresh click so that the PLAYLIST_EXPANDED broadcast cannot
        // arrive unrecorded.
        List<Intent> expanded = host.record("com.zentetix.alge017." + screenName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view is the spinner: it must be expanded right after the click
        // and collapsed once the expanded list is broadcast.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> expanded.size() == 1);
        assertFalse(refresh.isActionViewExpanded());
        // After refresh the second row still holds the station that was playing, and playback did
        // not move to another station.
        assertEquals(second, title(rows.getChildAt(1)));
        assertTrue(player.isPlaying() && second.equals(player.getCurrentTitle()));

        // The expanded list keeps the shuffle order, and the indicators move on from the modes.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaylist().playbackOrder);
        ((View.OnClickListener) screen).onClick(indicator);
        // A second tap on the shuffle indicator turns the order back to SEQUENTIAL.
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player.getPlaylist().playbackOrder);
        indicator.setId(R.id.indicator_repeat);
        // Three taps on the repeat indicator step through ONE_TRACK, ALL_TRACKS and back to OFF,
        // each checked right after its tap.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            ((View.OnClickListener) screen).onClick(indicator);
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
    }

    @Test
    public void radio193445() throws Exception
    {
        opensPlaysAndLooksUp("Radio193445", "Rock Hour", "Morning Classics");
    }

    @Test
    public void radio193448() throws Exception
    {
        opensPlaysAndLooksUp("Radio193448", "Talk Back", "Folk Roads");
    }

    @Test
    public void radio193450() throws Exception
    {
        opensPlaysAndLooksUp("Radio193450", "Blue Notes", "Pop Chart");
    }

    @Test
    public void eachScreenBlinksItsTimeOnlyWhilePausedAndOpen() throws Exception
    {
        // All five screens, including Radio193444, which is left out of the playback tests above.
        for (String screenName : new String[] {"Radio193444", "Radio193445", "Radio193448", "Radio193450", "Radio193451"}) {
            // Each screen on a device of its own, its player stopped.
            ServiceHost device = new ServiceHost();
            ActivityController<? extends Activity> controller = Launcher.launch(device, screenName);
            Activity screen = controller.get();
            AudioService player = device.service(AudioService.class);
            device.await(() -> player.isPlaying());
            View time = screen.findViewById(R.id.time_current);
            screen.findViewById(R.id.pause).performClick();
            device.await(() -> player.isPaused());
            int shown = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // While paused, the time view's visibility must differ after 500 ms of main looper
            // time, which shows it is blinking.
            assertNotEquals(screenName, shown, time.getVisibility());
            screen.findViewById(R.id.play).performClick();
            device.await(() -> player.isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // Once playing again, the time must end up visible after 1500 ms.
            assertEquals(screenName, View.VISIBLE, time.getVisibility());

            // Left while paused, the screen blinks no more: two ticks would show or hide it.
            screen.findViewById(R.id.pause).performClick();
            device.await(() -> player.isPaused());
            // Takes the screen through pause, stop and destroy while the player is paused.
            controller.pause().stop().destroy();
            shown = time.getVisibility();
            // With 500 ms per tick, a blink still running would change visibility at one of the
            // two checks.
            for (int tick = 0; tick < 2; tick++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(screenName, shown, time.getVisibility());
            }
        }
    }

    @Test
    public void radio193451() throws Exception
    {
        opensPlaysAndLooksUp("Radio193451", "Soul Kitchen", "Sports Live");
    }
}
