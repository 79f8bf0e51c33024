package com.zentetix.alge017;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTCAST v1 status page (the stream URL with "/7.html") of a live stream.
 */
public class ServerInfoTask extends AsyncTask<String, Void, ServerStatus> implements TrackInfoTask
{
    /** The page was read, but it is not a status page. */
    public static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read; it may answer later. */
    public static final int ERROR_NETWORK = -2;
    /**
     * The stream URL could not form a status page URL; trying again will not help.
     */
    public static final int ERROR_MALFORMED_URL = -3;

    /** Told of the status on the main thread; after an error, of the error first, then of an empty status. */
    public interface StreamInfoCallback
    {
        void onStatus(ServerStatus status);

        void onError(String url, int errorCode);
    }

    private final StreamInfoCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes these writes visible to
     * the main thread.
     */
    private String url;
    private int errorCode;

    public ServerInfoTask(StreamInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ServerStatus doInBackground(String... urls)
    {
        url = urls[0];
        // One trailing slash is dropped, so ".../stream/" gives ".../stream/7.html" and not
        // ".../stream//7.html".
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            try {
                // SHOUTCAST servers give the status page only to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Waits at most 10 seconds to connect and 20 seconds between reads.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                // parse throws a RuntimeException for anything that is not a status page, which is
                // caught below as ERROR_NOT_A_STATUS_PAGE.
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = ERROR_MALFORMED_URL;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        } catch (RuntimeException e) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException
    {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // At most 16384 characters are read; if "</body>" comes after that, it is not found
            // and the page counts as not a status page.
            char[] page = new char[16384];
            int length = 0;
            for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) != -1; ) {
                length += n;
            }
            return new String(page, 0, length);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private static ServerStatus parse(String page)
    {
        int start = page.indexOf("<body>");
        int end = start == -1 ? -1 : page.indexOf("</body>", start);
        // The limit of 7 keeps commas in the song title: "5,1,9,100,7,128,A, B" gives the title
        // "A, B".
        String[] fields = end == -1 ? new String[0] : page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("not a status page");
        }
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            // A non-numeric field throws NumberFormatException, so the page counts as not a status
            // page.
            numbers[i] = Integer.parseInt(fields[i].trim());
        }
        // The order follows the page: current listeners come before the stream status.
        return new ServerStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }

    @Override
    protected void onPostExecute(ServerStatus status)
    {
        if (status == null) {
            callback.onError(url, errorCode);
            // Receivers of onStatus always get a status, never null.
            status = ServerStatus.empty();
        }
        callback.onStatus(status);
    }
}
