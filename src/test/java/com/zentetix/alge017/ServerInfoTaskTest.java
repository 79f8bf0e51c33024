/*
 * Tests ServerInfoTask against the local StationServer and a plain HTTP server. lookUp runs the
 * task with a callback that appends each status, and each error as "url code", to the shared calls
 * list, then waits for the expected count. A stream server's status page gives one ServerStatus. A
 * page that is not a status page gives error code -1 and a malformed URL gives -3, each followed
 * by the ServerStatus.empty() instance. An unreachable server gives some other code, also followed
 * by it.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoTaskTest
{
    private final ServiceHost host = new ServiceHost();
    /**
     * Shared by every callback, so the order of entries shows which callback came first.
     */
    private final List<Object> calls = new ArrayList<>();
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

    /** Looks the URL up as a screen does; @return the callbacks, errors as "url code" */
    private List<Object> lookUp(String url, int expectedCalls)
    {
        new ServerInfoTask(new ServerInfoTask.StreamInfoCallback()
        {
            @Override
            public void onStatus(ServerStatus status)
            {
                calls.add(status);
            }

            @Override
            public void onError(String errorUrl, int errorCode)
            {
                calls.add(errorUrl + " " + errorCode);
            }
        }).execute(url);
        // Returns once the expected count is reached; a callback that arrives later is not
        // checked.
        host.await(() -> calls.size() == expectedCalls);
        return calls;
    }

    @Test
    public void readsTheStatusThatTheStreamServerReports() throws Exception
    {
        // Two listeners tuned in from this machine.
        InputStream first = new URL("http://localhost:8019/jazz").openStream();
        InputStream second = new URL("http://localhost:8019/jazz").openStream();
        // Reading from both streams keeps two listener connections open while the status is read.
        first.read(new byte[100]);
        second.read(new byte[100]);
        ServerStatus status = (ServerStatus) lookUp("http://localhost:8019/jazz", 1).get(0);
        first.close();
        second.close();
        // Two connections from one address count as 2 current listeners but 1 unique, with a peak
        // of 2.
        assertEquals(1, status.online);
        assertEquals(2, status.currentListeners);
        assertEquals(1, status.uniqueListeners);
        assertEquals(2, status.peakListeners);
        assertEquals(StationServer.MAX_LISTENERS, status.maxListeners);
        assertEquals(64, status.bitrate);
        assertEquals("Late Jazz", status.getName());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsAnErrorToRemember() throws Exception
    {
        // Port 0 lets the system pick a free port, which the URL reads back.
        HttpServer web = HttpServer.create(new InetSocketAddress(0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>It works</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String url = "http://localhost:" + web.getAddress().getPort() + "/";
        try {
            // The error comes first with code -1, then empty(); assertSame shows empty() hands
            // back one shared instance.
            assertEquals(url + " -1", lookUp(url, 2).get(0));
            assertSame(ServerStatus.empty(), calls.get(1));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void aMalformedUrlIsAnErrorToRemember()
    {
        // A string with no scheme gives code -3 and is also followed by the empty status.
        assertEquals("no url -3", lookUp("no url", 2).get(0));
        assertSame(ServerStatus.empty(), calls.get(1));
    }

    @Test
    public void aServerThatDoesNotAnswerMayBeTriedAgain()
    {
        // Nothing answers on localhost port 1, so the code must differ from both -1 and -3, yet
        // the empty status still follows.
        String error = (String) lookUp("http://localhost:1/radio", 2).get(0);
        assertNotEquals("http://localhost:1/radio -1", error);
        assertNotEquals("http://localhost:1/radio -3", error);
        assertSame(ServerStatus.empty(), calls.get(1));
    }
}
