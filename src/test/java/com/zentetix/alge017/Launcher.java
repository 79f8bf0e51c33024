/*
 * launch prepares a long stream for every station, makes AudioService bindable and builds the
 * chosen launcher activity. start then waits for playback, optionally taps a row and waits for its
 * item, lets three seconds pass and prints the title, rows, current track, time and shown control.
 */
package com.zentetix.alge017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/**
 * Starts the program as the launcher does, with Robolectric as the host, and prints what its screen
 * shows. The host's part: the audio device knows the station streams, and the app's services are
 * started and bound. With -Drow=N it taps row N first; with -Dscreen=NAME it starts that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    /** Starts the screen that the launcher starts, or the launcher entry of that name. */
    static ActivityController<? extends Activity> launch(ServiceHost host, String screen) throws Exception
    {
        // The part of each station entry before '=' is its path on the local station server; each
        // stream is 24 h long with a 200 ms preparation delay, so playing never ends during the
        // run.
        for (String station : StationServer.STATIONS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8019/" + station.split("=")[0]),
                new ShadowMediaPlayer.MediaInfo(86_400_000, 200));
        }
        host.bindable(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // With no screen name the first launcher entry is taken; otherwise the first whose
            // class name ends in '.' plus the name.
            if (screen == null || entry.activityInfo.name.endsWith("." + screen)) {
                launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                break;
            }
        }
        // setup() takes the activity through create, start and resume, so its views exist when
        // start reads them.
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
            launcher).setup();
    }

    @Test
    public void start() throws Exception
    {
        ServiceHost host = new ServiceHost();
        Activity screen = launch(host, System.getProperty("screen")).get();
        AudioService player = host.service(AudioService.class);
        // Nothing is read until the screen's own start-up has the player playing.
        host.await(player::isPlaying);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        if (System.getProperty("row") != null) {
            int row = Integer.parseInt(System.getProperty("row"));
            rows.getChildAt(row).performClick();
            // Waits until the player plays the playlist item whose index equals the tapped row
            // number.
            host.await(() -> player.isPlaying() && player.getCurrentItem() == player.getPlaylist().getItem(row));
        }
        // Three seconds of virtual time let the time label and controls catch up with playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // An activated row is printed with '>' and the playlist's player state.
            System.out.println((row.isActivated() ? "  > " + player.getPlaylist().playerState + " " : "    ")
                + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) screen.findViewById(R.id.time_current)).getText());
        System.out.println("Controls: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play")
            + ", stop");
    }
}
