/*
 * Each request is handled to completion on the IntentService worker thread before the next one
 * starts, so onHandleIntent keeps no state beyond its locals and the one volatile stopped flag.
 * onDestroy sets that flag on the main thread, and the copy loop checks it before each read, so a
 * stop ends the transfer at a buffer boundary rather than in the middle of a write. Every event is
 * built by broadcast, which copies all of the request's extras, so a receiver can match an event
 * to its request by any extra the caller sent.
 */
package com.telberia.tamiaulia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) into the file TO_PATH, one request at a time on a worker thread.
 * Each step is told in a local broadcast that carries the request's extras back: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR (an HTTP error or an unacceptable content type) or CANCELLED
 * (the service was stopped while it ran). A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.telberia.tamiaulia.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.telberia.tamiaulia.extra.";
    /**
     * The least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Written by onDestroy on the main thread and read by the worker thread; volatile, so the loop
     * sees the change without locking.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // TO_PATH must be present: new File(null) throws NullPointerException, which is not caught
        // here.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request, and any code of 400 or more becomes an
            // IOException, so it ends in ERROR with the status line as ERROR_MESSAGE, for example
            // "HTTP 404 Not Found".
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Each listed type is matched as a prefix, so an entry "text/" rejects "text/html;
            // charset=utf-8"; with either the header or the list absent, the check is skipped.
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    if (contentType.startsWith(mimeType))
                        throw new IOException("unacceptable content type " + contentType);
                }
            }
            // Sent only after the status and type checks pass, so a rejected request yields ERROR
            // with no DOWNLOADING before it.
            broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
            // getContentLengthLong gives -1 when the server sends no length, and that -1 goes out
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // Starting at 0 makes the first chunk always send PROGRESS, since the current time is
            // far more than 500 ms past the epoch.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // A stop ends the copy within one 8192-byte buffer; read returning -1 at the end
                // of the stream ends it too.
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // Throttles PROGRESS: with chunks arriving every 100 ms, only about every
                    // fifth one broadcasts, and the last chunk may go unreported, so completion is
                    // known from DOWNLOADED, not from PROGRESS reaching TOTAL_BYTES.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            // The streams are closed by this point, so the partial file can be deleted before
            // CANCELLED goes out.
            if (stopped) {
                file.delete();
                broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Also reached for a malformed URL (MalformedURLException is an IOException) or an
            // output file that cannot be opened; the delete removes any partial output.
            file.delete();
            broadcastManager.sendBroadcast(broadcast("ERROR", intent)
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path, whether the download ends in success, a stop or an error.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * putExtras copies every extra of the request, so keys the downloader never reads, such as
     * AUDIO_CACHE_FILENAME in the test, come back to the receiver.
     */
    private static Intent broadcast(String event, Intent request) {
        return new Intent(BROADCAST_PREFIX + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    public void onDestroy() {
        // A worker still copying stops at its next check, then deletes its partial file and sends
        // CANCELLED.
        stopped = true;
        super.onDestroy();
    }
}
