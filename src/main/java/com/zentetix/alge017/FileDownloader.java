/*
 * Runs each download request on one worker thread in arrival order, streaming the HTTP body into a
 * path-plus-.part file and renaming it onto the target path only once the body is complete. It
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each carrying the source URI. The
 * main thread and the worker share downloadingUri, connection and cancelled. A CANCEL intent whose
 * URI matches the download in progress sets the flag and disconnects the live connection, which
 * ends the read loop. A CANCEL for a URI that is still queued finds no match and is ignored.
 */
package com.zentetix.alge017;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI over HTTP into the path it is given, one download at a time, and tells
 * AudioCacheService how it went by broadcast. A CANCEL for the URI being downloaded stops it.
 */
public class FileDownloader extends Service
{
    private static final String ACTION_CANCEL = "com.zentetix.alge017.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zentetix.alge017.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.zentetix.alge017.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zentetix.alge017.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * There is only one thread, so requests queue and run one after another, and cancelled and
     * connection only ever describe a single download.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by the worker and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    /** The file that a download is written to until it is complete. */
    static String tempPath(String path)
    {
        // For example "song.mp3" downloads into "song.mp3.part".
        return path + ".part";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Disconnecting makes a blocked connect or read fail with an IOException, which download
        // reports as CANCELLED because the flag is set first.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
                HttpURLConnection running = connection;
                if (running != null) {
                    running.disconnect();
                }
            }
        } else if (intent != null) {
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    // Each task stops the service with its own start id, so the service stops only
                    // when that id is the most recent one it has received.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request)
    {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        File temp = new File(tempPath(path));
        // Reset for each download, so a cancel aimed at an earlier download cannot stop this one.
        cancelled = false;
        downloadingUri = uri;
        Intent downloading = result("DOWNLOADING", uri);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        sendBroadcast(downloading);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            connection = http;
            try {
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    http.setRequestProperty("Accept", accept);
                }
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + http.getResponseCode());
                }
                String type = http.getContentType();
                // Keeps only the bare media type: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // and a missing header becomes "", so the list can reject that too.
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException(uri + ": " + type);
                }
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    // Checks the flag before each read, so a cancel stops the copy after at most
                    // one more buffer.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel no longer reaches this
                // connection.
                connection = null;
                http.disconnect();
            }
            if (cancelled) {
                throw new IOException("cancelled");
            }
            // Renaming last means the target path only appears once the body has been fully
            // written.
            if (!temp.renameTo(new File(path))) {
                throw new IOException("unable to write " + path);
            }
            Intent downloaded = result("DOWNLOADED", uri);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any failure, including a cancel, removes the partial file.
            temp.delete();
            if (cancelled) {
                sendBroadcast(result("CANCELLED", uri));
            } else {
                Intent error = result("ERROR", uri);
                error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
                sendBroadcast(error);
            }
        } finally {
            downloadingUri = null;
        }
    }

    private static Intent result(String name, String uri)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }
}
