/*
 * Robolectric tests of AudioService playing the three stations of the Radio193451 playlist, whose
 * streams ShadowMediaPlayer knows as one minute long. Commands go in as started-service intents
 * with a TRACK_INDEX extra, and then the main looper is run; a receiver logs each STATE_CHANGED
 * broadcast, and idleFor advances time to play tracks to their end. The tests cover start, pause,
 * resume, stop, next and previous, what follows the last track under each repeat mode and under
 * shuffle, and a stream that fails to prepare.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.zentetix.alge017.extra.";

    private final ServiceHost host = new ServiceHost();
    /** Each state broadcast, with whether the service said it was playing when it arrived. */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> errors = host.record("com.zentetix.alge017.broadcast.ERROR");
    private final List<Intent> positions = host.record("com.zentetix.alge017.broadcast.POSITION_CHANGED");
    /**
     * Every player the service creates, in creation order, so a test can reach the newest one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    private String[] stations;

    @Before
    public void bindWithThreeStations()
    {
        // The host's part: the audio device knows the station streams, each a minute long.
        stations = host.app.getResources().getStringArray(R.array.Radio193451_track_files);
        for (String station : stations) {
            // MediaInfo(60000, 0): 60 s long with no preparation delay, so idleFor(61 s) plays a
            // track to completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LocalBinder binder = (LocalBinder) host.service(AudioService.class)
            .onBind(new Intent("com.zentetix.alge017.audio.action.START", null, host.app, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = "Radio193451/radio_playlist_692036_657151_193451";
        playlist = builder.withResources(host.app, R.array.Radio193451_track_files, R.array.Radio193451_track_titles,
            R.array.Radio193451_track_descriptions, R.array.Radio193451_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
        host.app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The suffix records isPlaying when the broadcast arrives, e.g. 'Playing playing'
                // means playback was already running.
                states.add(intent.getStringExtra(EXTRA + "STATE") + (service.isPlaying() ? " playing" : ""));
            }
        }, new IntentFilter("com.zentetix.alge017.broadcast.STATE_CHANGED"));
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        host.app.startService(intent);
        host.deliverStartedServices();
        // Idling the main looper afterwards runs what the service posted there, so states is
        // current when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runFor(Duration duration)
    {
        // Advances virtual time and runs whatever falls due, such as position updates and a
        // track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String lastState()
    {
        return states.get(states.size() - 1);
    }

    @Test
    public void playsTheTrackItIsAskedFor()
    {
        send(service.getStartAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing playing"), states);
        assertEquals(stations[1], service.getCurrentItem().uri);
        assertEquals("Sports Live", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        runFor(Duration.ofSeconds(2));
        assertTrue(service.getPosition() >= 2000);
    }

    @Test
    public void pausesResumesStopsAndMovesOn()
    {
        send(service.getStartAction(), 1);
        // Commands other than a new start pass -1; start with -1 resumes the current item, as the
        // stations[1] check below shows.
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        runFor(Duration.ofSeconds(2));
        send(service.getStartAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing playing", "Paused", "Playing playing"), states);
        assertEquals(stations[1], service.getCurrentItem().uri);
        positions.clear();
        // After the clear, two seconds of playing give two POSITION_CHANGED broadcasts, one per
        // second.
        runFor(Duration.ofSeconds(2));
        assertEquals(2, positions.size());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stop leaves no track, so the position reads -1.
        assertEquals(-1, service.getPosition());

        // Next after stop goes from index 1 to station 2 and plays it; prev then returns to index
        // 1.
        send(service.getNextAction(), -1);
        assertEquals("Playing playing", lastState());
        assertEquals(stations[2], service.getCurrentItem().uri);
        send(service.getPrevAction(), -1);
        assertEquals(stations[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
    }

    /** Plays the last station to its end under the repeat mode; @return the item played next, or null */
    private AudioItem afterTheLastTrackWith(Playlist.RepeatMode mode)
    {
        service.setRepeatMode(mode);
        send(service.getStartAction(), 2);
        // One second past the 60 s length, so the completion has fired.
        runFor(Duration.ofSeconds(61));
        return service.getCurrentItem();
    }

    @Test
    public void completionFollowsTheRepeatModeAndShuffle()
    {
        // OFF leaves no item after the last one; ONE_TRACK replays station 2; ALL_TRACKS wraps to
        // station 0.
        assertEquals(null, afterTheLastTrackWith(Playlist.RepeatMode.OFF));
        assertEquals("Stopped", lastState());
        assertEquals(stations[2], afterTheLastTrackWith(Playlist.RepeatMode.ONE_TRACK).uri);
        assertEquals("Playing playing", lastState());
        assertEquals(stations[0], afterTheLastTrackWith(Playlist.RepeatMode.ALL_TRACKS).uri);

        send(service.getStopAction(), -1);
        // With no current index the shuffled run starts afresh; each track must be new to the set,
        // and once the service has no track all three must have played.
        playlist.setCurrentIndex(-1);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        HashSet<String> played = new HashSet<>();
        send(service.getStartAction(), -1);
        while (service.hasTrack()) {
            assertTrue(played.add(service.getCurrentItem().uri));
            runFor(Duration.ofSeconds(61));
        }
        assertEquals(new HashSet<>(Arrays.asList(stations)), played);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aStreamThatFailsToPrepareIsAnErrorAndStops()
    {
        // A 10 s preparation delay keeps station 0 in Preparing, so the error can be raised before
        // it is ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stations[0]), new ShadowMediaPlayer.MediaInfo(60000, 10000));
        send(service.getStartAction(), 0);
        assertEquals("Preparing", lastState());
        // Firing the newest player's error listener with an IO error makes preparation fail; the
        // error broadcast must name the track.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Soul Kitchen"));
    }
}
