/*
 * Runs the Radio193444 screen end to end against a local StationServer. Before each test the
 * server starts, Launcher opens the screen through a ServiceHost, and the test waits until the
 * AudioService plays. Tests click rows, buttons, options and context menu items, then poll the
 * player or recorded broadcasts with host.await before asserting on views, saved files and
 * preferences. The server stops after each test.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class Radio193444Test
{
    /**
     * The two stream URIs that the station server serves; the resource playlist holds the news
     * stream and the jazz .pls entry.
     */
    private static final String NEWS = "http://localhost:8019/news";
    private static final String JAZZ = "http://localhost:8019/jazz";

    /**
     * Supplies the application, the running AudioService, polling waits and broadcast recording to
     * every test.
     */
    private final ServiceHost host = new ServiceHost();
    private StationServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService player;

    @Before
    public void launch() throws Exception
    {
        server = new StationServer(StationServer.PORT, StationServer.STATIONS).start();
        controller = Launcher.launch(host, null);
        screen = controller.get();
        player = host.service(AudioService.class);
        // Each test starts with the first station already playing.
        host.await(player::isPlaying);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position)
    {
        // This is a child index, not an adapter position; the two agree while the list has not
        // scrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
    }

    private void awaitPlaying(String uri)
    {
        // Checks the URI as well, since after a click isPlaying can still hold for the previous
        // station.
        host.await(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri));
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst()
    {
        assertSame(Radio193444.class, screen.getClass());
        assertEquals("City News", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Late Jazz", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(row(0).isActivated());
        assertEquals(NEWS, player.getCurrentItem().uri);
        assertEquals("City News", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Launching saves the playlist to Radio193444_playlist.json in the app's files directory.
        assertEquals(PlaylistStatus.SAVED, Radio193444_PlaylistManager.getStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), "Radio193444_playlist.json").exists());
    }

    @Test
    public void rowsAndControlsPlayPauseStopAndMove()
    {
        row(1).performClick();
        awaitPlaying(JAZZ);
        assertEquals("Late Jazz", text(R.id.track_title));
        click(R.id.prev);
        awaitPlaying(NEWS);
        click(R.id.next);
        awaitPlaying(JAZZ);
        // The activated row follows the current item after prev and next.
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        host.await(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused, and only then.
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, half a second of main looper time toggles the time view's visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        click(R.id.play);
        awaitPlaying(JAZZ);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After play resumes, the time stays visible through 1.5 s of idling, so blinking has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop clears the title and resets the time to 0:00.
        click(R.id.stop);
        host.await(player::isStopped);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleRepeatAndRefreshFromTheOptionsMenu()
    {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // Both modes are stored under the AudioActivity preferences as their enum names.
        android.content.SharedPreferences modes = host.app.getSharedPreferences("com.zentetix.alge017.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        Playlist before = player.getPlaylist();
        // Recording starts before the click so the expanded broadcast can't be missed.
        List<Intent> expanded = host.record("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded until the expansion broadcast arrives,
        // then collapses.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> expanded.size() == 1);
        assertFalse(refresh.isActionViewExpanded());
        // A refresh swaps in a new Playlist of two stations, keeps playing and keeps the shuffle
        // order setting.
        assertNotSame(before, player.getPlaylist());
        assertEquals(2, player.getPlaylist().size());
        assertTrue(player.isPlaying());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaylist().playbackOrder);
    }

    private String share()
    {
        // Share must start an ACTION_SEND activity; its text is what the tests compare.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatPlaysOrElseTheCurrentStation()
    {
        // While playing, the text names the playing station and its URI.
        assertEquals("Listening to City News " + NEWS, share());
        row(1).performClick();
        awaitPlaying(JAZZ);
        click(R.id.stop);
        host.await(player::isStopped);
        // After a stop, the text still names the selected station, here the jazz one.
        assertEquals("Listening to Late Jazz " + JAZZ, share());
    }

    /** Opens a row's context menu and picks its track info. */
    private View trackInfo(int position)
    {
        // Builds the row's context menu in a ContextMenuBuilder so its items can be picked without
        // a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item in group 6; info stays null when no item has that group.
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        // The dialog comes up after the server lookup, so the test waits until the latest dialog
        // is an appcompat AlertDialog that is showing.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
            && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsTheServerStatus() throws Exception
    {
        try (InputStream listener = new URL(NEWS).openStream()) {
            // Reading from the news stream keeps this connection open as one listener while the
            // status is read.
            listener.read(new byte[100]);
            View info = trackInfo(0);
            String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            // The status text is the assertion message, so a failure shows it whole.
            assertTrue(status, status.startsWith("Online"));
            assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
            assertTrue(status, status.contains("Bitrate: 64 kbit/s"));
        }
    }

    @Test
    public void trackInfoOfAStationWhoseServerIsDownHasNoStatus()
    {
        server.stop();
        View info = trackInfo(1);
        assertEquals("Late Jazz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // With the server down, the title and description come from the resources and the status
        // view is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Jazz through the night", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aRestartedScreenKeepsItsPlaceAndStation()
    {
        row(1).performClick();
        awaitPlaying(JAZZ);
        LinearLayoutManager rows = ((Radio193444) screen).layoutManager;
        // The first fully visible row is compared again after the restart.
        int top = rows.findFirstCompletelyVisibleItemPosition();
        // Pause and stop and then restart and resume, as when the user leaves the screen and comes
        // back.
        controller.pause().stop();
        controller.restart().resume();
        List<Intent> loaded = host.record("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_LOADED");
        // The tests wait for the playlist load broadcast before checking state after the restart.
        host.await(() -> loaded.size() == 1);
        assertEquals(JAZZ, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Late Jazz", text(R.id.track_title));
        // Station, playback, activated row, title and scroll position all survive the restart.
        assertEquals(top, rows.findFirstCompletelyVisibleItemPosition());
    }
}
