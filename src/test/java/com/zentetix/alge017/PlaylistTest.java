/*
 * Tests Playlist on the two Radio193444 stations that stations() builds from resource arrays. The
 * tests set repeatMode and playbackOrder as plain fields, then drive advance and moveToPrevious
 * and read getCurrentIndex. They check where sequential and shuffled moves stop or wrap under each
 * repeat mode, which resource lists count as expandable, and how isSameAs differs from matches.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Radio193444's two stations, built in place from its resources: the jazz.pls entry is not expanded. */
    private Playlist stations()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio193444/radio_playlist_692036_657151_193444";
        return builder.withResources(app, R.array.Radio193444_track_files, R.array.Radio193444_track_titles,
            R.array.Radio193444_track_descriptions, R.array.Radio193444_track_types).build();
    }

    @Test
    public void sequentialNextAndPreviousStopOrWrapAtTheEnds()
    {
        Playlist playlist = stations();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // On a fresh playlist the first MANUAL advance succeeds and lands on index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // With repeat OFF and two stations, moving past index 1 fails and leaves the index at 1.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it completes, so the index stays at 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        // ONE_TRACK does not wrap a MANUAL move past the last track; that still fails as under
        // OFF.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 1 to 0, and moveToPrevious wraps back from 0 to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, previous moves from 1 to 0 and then stops at 0 without moving.
        assertTrue(playlist.moveToPrevious());
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeItStopsOrWraps()
    {
        Playlist playlist = stations();
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        Set<Integer> played = new HashSet<>();
        // Set.add returns false on a repeat, so each index visited before advance fails must be
        // new.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(playlist.size(), played.size());
        int last = playlist.getCurrentIndex();
        // One step back from the last shuffled track reaches the other track, which with two
        // tracks is the first one played.
        assertTrue(playlist.moveToPrevious());
        int first = playlist.getCurrentIndex();
        assertFalse(playlist.moveToPrevious());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the shuffle order wraps both ways and is not redrawn: back from first
        // gives last, and forward from last gives first again.
        assertTrue(playlist.moveToPrevious());
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(first, playlist.getCurrentIndex());
    }

    @Test
    public void onlyStationListsWithAPlaylistUrlAreExpandable()
    {
        // Only the pair of types and files holding a playlist entry counts as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Radio193444_track_types, R.array.Radio193444_track_files));
        // The titles in place of the files: a list with no .pls in it.
        assertFalse(Playlist.isExpandable(app, R.array.Radio193444_track_types, R.array.Radio193444_track_titles));
    }

    @Test
    public void aCopyIsTheSamePlaylistButMatchesOnlyWithTheSameCurrentItem()
    {
        Playlist playlist = stations();
        Playlist copy = stations();
        assertTrue(playlist.isSameAs(copy));
        assertTrue(playlist.matches(copy));
        // Changing only the current index keeps isSameAs true but makes matches false;
        // isSameAs(null) is false.
        copy.setCurrentIndex(1);
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.matches(copy));
        assertFalse(playlist.isSameAs(null));
    }
}
