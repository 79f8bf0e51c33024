/*
 * Robolectric tests of AudioCacheService against a local StationServer. Each test binds the
 * service through ServiceHost, sends intents carrying a FROM_URI extra and waits until the host
 * has recorded the expected broadcasts before checking files, states and paths. They cover
 * downloads into the cache folder, failed URIs, deletes (one of them after onDestroy) and
 * switching between saved cache maps.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the service's actions, CACHE + action.X, and of its broadcasts, CACHE +
     * broadcast.X.
     */
    private static final String CACHE = "com.zentetix.alge017.AudioCache.";
    private static final String FROM_URI = "com.zentetix.alge017.extra.FROM_URI";
    private static final String FILE_A = "http://localhost:8019/files/a.wav";
    private static final String FILE_B = "http://localhost:8019/files/b.wav";

    private final ServiceHost host = new ServiceHost();
    private final List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
    private final List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
    private StationServer server;
    private AudioCacheService cache;

    @Before
    public void startTheServerAndTheCache() throws Exception
    {
        // The host's part: the device has its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StationServer(StationServer.PORT, StationServer.STATIONS).start();
        // The service object is taken from the binder's serviceReference so the tests can also
        // call its methods directly.
        cache = (AudioCacheService) ((LocalBinder) host.service(AudioCacheService.class).onBind(
            new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class))).serviceReference.get();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private void send(String action, String uri)
    {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(FROM_URI, uri);
        host.app.startService(intent);
    }

    private void download(String... uris)
    {
        // Counting from the current size lets download run more than once per test, e.g. with 2
        // recorded and 2 URIs it waits for 4.
        int before = downloaded.size();
        for (String uri : uris) {
            send("DOWNLOAD", uri);
        }
        host.await(() -> downloaded.size() == before + uris.length);
    }

    /**
     * Fetched again from the server, so each cached file is compared with what the server serves.
     */
    private static byte[] served(String uri) throws Exception
    {
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadsEachFileOnceIntoTheCacheFolder() throws Exception
    {
        download(FILE_A, FILE_B);
        for (String uri : new String[] {FILE_A, FILE_B}) {
            File file = new File(cache.getPath(uri));
            assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
            assertArrayEquals(served(uri), Files.readAllBytes(file.toPath()));
            assertTrue(cache.isCached(uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        }
        // The sends went A then B, and the test expects the second DOWNLOADED broadcast to carry
        // FILE_B's cache path as TO_PATH.
        assertEquals(cache.getPath(FILE_B), downloaded.get(1).getStringExtra("com.zentetix.alge017.extra.TO_PATH"));

        List<Intent> already = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
        // A repeat download must give ALREADY_IN_CACHE with the URI and no further DOWNLOADED.
        send("DOWNLOAD", FILE_A);
        host.await(() -> already.size() == 1);
        assertEquals(FILE_A, already.get(0).getStringExtra(FROM_URI));
        assertEquals(2, downloaded.size());
    }

    @Test
    public void keepsNoFileOfAPageOrAMissingUri()
    {
        String page = "http://localhost:8019/jazz/7.html";
        String missing = "http://localhost:8019/files/none.wav.gone";
        send("DOWNLOAD", page);
        send("DOWNLOAD", missing);
        // Both URIs must end in ERROR, leaving neither the final nor the temporary file behind.
        host.await(() -> errors.size() == 2);
        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
        }
        // An empty URI is refused through download's return value, with no broadcast to wait for.
        assertFalse(cache.download("", false, false));
    }

    @Test
    public void deleteRemovesTheFile()
    {
        download(FILE_A, FILE_B);
        File file = new File(cache.getPath(FILE_A));
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
        send("DELETE", FILE_A);
        host.await(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(FILE_A));
        // The item stays known after the delete, with its status back at READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(FILE_A));

        // The service goes away while a delete still runs; its outcome then finds no map.
        File second = new File(cache.getPath(FILE_B));
        assertTrue(cache.deleteAudio(FILE_B));
        cache.onDestroy();
        boolean[] after = new boolean[1];
        // A second FileDeleteTask on the same path gives the test a callback to wait on; the file
        // must be gone after it either way.
        new FileDeleteTask(result -> after[0] = true).execute(second.getPath());
        host.await(() -> after[0]);
        assertFalse(second.exists());
    }

    @Test
    public void switchingCachesSavesOneMapAndLoadsTheOther()
    {
        List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
        List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
        // Each file name is its own cache map; every switch gives one LOADED, and by the second
        // switch exactly one SAVED has arrived.
        cache.switchCache("Radio193444_cache.dat");
        host.await(() -> loaded.size() == 1);
        download(FILE_A);
        String path = cache.getPath(FILE_A);

        cache.switchCache("Radio193445_cache.dat");
        host.await(() -> loaded.size() == 2);
        assertEquals(1, saved.size());
        // The second map lacks FILE_A; switching back must restore it as DOWNLOADED at its old
        // path.
        assertFalse(cache.hasItem(FILE_A));

        cache.switchCache("Radio193444_cache.dat");
        host.await(() -> loaded.size() == 3);
        assertTrue(cache.isCached(FILE_A));
        assertEquals(path, cache.getPath(FILE_A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(FILE_A));
    }
}
