/*
 * Drives Radio193444_PlaylistManager by starting it with EXPAND, LOAD and CANCEL intents and
 * checks the broadcasts it sends back, kept in arrival order in broadcasts. EXPAND resolves the
 * resource playlist's .pls entry against a local StationServer and, when asked, saves the result
 * to a JSON file that LOAD reads back subject to a maximum age. Outcomes are checked through
 * broadcast actions, their STATUS extra and getStatus. The last two tests loop over seven managers
 * by reflection and check the same cancel and missing-resource behaviour for each.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio193444_PlaylistManagerTest
{
    /**
     * Actions and broadcasts carry the manager's name in their prefix; the extra keys below do
     * not.
     */
    private static final String PREFIX = "com.zentetix.alge017.Radio193444.PlaylistManager.";
    private static final String EXTRA = "com.zentetix.alge017.PlaylistManager.extra.";
    private static final String FOLDER = "Radio193444/radio_playlist_692036_657151_193444";
    private static final String FILE = "Radio193444_playlist.json";
    /**
     * Each name gives both the class name (name + "_PlaylistManager") and the action prefix (name
     * + ".PlaylistManager.").
     */
    private static final String[] MANAGERS =
        {"Radio193444", "Radio193445", "Radio193447", "Radio193448", "Radio193449", "Radio193450", "Radio193451"};

    private final ServiceHost host = new ServiceHost();
    /**
     * Recording starts as the test object is built, so index 0 is the first broadcast of any test.
     */
    private final List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
        PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    private StationServer server;

    @After
    public void stopServer()
    {
        if (server != null) {
            server.stop();
        }
    }

    /** As Radio193444.expandPlaylist: a track-less playlist, then EXPAND that saves. */
    private void expand()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = FOLDER;
        builder.activityClassName = "com.zentetix.alge017.Radio193444";
        // The track-less playlist is set before the service starts, so it is in place when EXPAND
        // is handled.
        Radio193444_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, host.app, Radio193444_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio193444_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio193444_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio193444_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio193444_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
    }

    private void load(long maxAge)
    {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, host.app, Radio193444_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A saved file older than this many milliseconds is refused as STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
    }

    private Intent last()
    {
        // Callers first wait for a broadcast count, since an empty list would throw here.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void expandAndSave() throws Exception
    {
        // The .pls entry is read from this server; without it expansion fails, as the error test
        // shows.
        server = new StationServer(StationServer.PORT, StationServer.STATIONS).start();
        expand();
        // With SAVE_AFTER_EXPANDING set, expansion yields two broadcasts, EXPANDED then SAVED.
        host.await(() -> broadcasts.size() == 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
    }

    private static void assertStations(Playlist playlist)
    {
        assertEquals(FOLDER, playlist.folder);
        assertEquals(2, playlist.size());
        assertEquals("http://localhost:8019/news", playlist.getItem(0).uri);
        assertEquals("City News", playlist.getItem(0).title);
        // The .pls entry is replaced by the stream it lists.
        assertEquals("http://localhost:8019/jazz", playlist.getItem(1).uri);
        assertEquals("Late Jazz", playlist.getItem(1).title);
        // The stream read from the .pls entry is marked as live.
        assertTrue(playlist.getItem(1).type.isLive());
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOne() throws Exception
    {
        expandAndSave();
        // Clearing the current playlist means the checked playlist can only come from the saved
        // file.
        Radio193444_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is 24 hours, so a file saved moments earlier loads and reports FRESH.
        load(86400000L);
        host.await(() -> broadcasts.size() == 3);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Radio193444_PlaylistManager.getStatus(host.app));
        assertStations(Radio193444_PlaylistManager.getCurrentPlaylist());

        // The file is now older than a maximum age of 1 ms.
        Thread.sleep(10);
        load(1L);
        // The stale load is the fourth broadcast after EXPANDED, SAVED and the first LOADED.
        host.await(() -> broadcasts.size() == 4);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMissingFileIsNotFound()
    {
        // This test saves nothing first, so no file exists and the load reports NOT_FOUND.
        load(86400000L);
        host.await(() -> broadcasts.size() == 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlaylistUrlThatCannotBeReadIsAnExpandingError()
    {
        // No station server runs, so the .pls entry cannot be read.
        expand();
        // A failed expansion sends one ERROR broadcast and no SAVED broadcast.
        host.await(() -> broadcasts.size() == 1);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio193444_PlaylistManager.getStatus(host.app));
    }

    /** Sets the manager's track-less playlist and records its errors. */
    private List<Intent> errorsOf(String manager) throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = FOLDER;
        // Each manager is its own class with a static setCurrentPlaylist, reached by reflection;
        // only that manager's errors are recorded.
        Class.forName("com.zentetix.alge017." + manager + "_PlaylistManager")
            .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
        return host.record("com.zentetix.alge017." + manager + ".PlaylistManager.broadcast.ERROR");
    }

    private void send(String manager, String action) throws Exception
    {
        // Both the action and the target class are built from the manager's name.
        host.app.startService(new Intent("com.zentetix.alge017." + manager + ".PlaylistManager.action." + action,
            null, host.app, Class.forName("com.zentetix.alge017." + manager + "_PlaylistManager")));
    }

    @Test
    public void eachManagerReportsAnExpandAfterACancelOnceAsCancelled() throws Exception
    {
        for (String manager : MANAGERS) {
            List<Intent> errors = errorsOf(manager);
            send(manager, "CANCEL");
            send(manager, "EXPAND");
            send(manager, "EXPAND");
            // Waits for at least two errors, then requires exactly two, both CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            host.await(() -> errors.size() >= 2);
            assertEquals(manager, 2, errors.size());
            for (Intent error : errors) {
                assertEquals(manager, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void eachManagerReportsAnExpandWithoutResourceIdsAsAnError() throws Exception
    {
        for (String manager : MANAGERS) {
            List<Intent> errors = errorsOf(manager);
            // An EXPAND without resource-id extras gives one ERROR_EXPANDING broadcast.
            send(manager, "EXPAND");
            host.await(() -> errors.size() == 1);
            assertEquals(manager, "ERROR_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
