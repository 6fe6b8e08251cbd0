/*
 * Handles one download per start intent on the IntentService worker thread, taking queued intents
 * in turn. It sends DOWNLOADING, then PROGRESS after each buffer, then ends with DOWNLOADED,
 * CANCELLED or ERROR. Each event copies every extra of the start intent, so a receiver can tell
 * downloads apart by FROM_URI or TO_PATH. Data goes into TO_PATH plus ".tmp" and reaches TO_PATH
 * only through the final rename. onDestroy sets stopped, which the read loop checks.
 */
package com.fenvarix.hisn;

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
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH through a temp file beside it, and reports each step as a
 * "com.fenvarix.hisn.FileDownloader.broadcast.*" that carries the extras it was started with.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile, so the value set by onDestroy on the main thread is seen by the worker thread
     * inside the read loop.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String toPath = intent.getStringExtra("com.fenvarix.hisn.extra.TO_PATH");
        File file = new File(toPath);
        // named as AudioCacheMap.createTempPath names it
        File tempFile = new File(toPath + ".tmp");
        // Sent before connecting, so a failed connection still shows DOWNLOADING and then ERROR.
        send(event(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.fenvarix.hisn.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call performs the request; any status outside 200 to 299, such as 404, becomes
            // an ERROR whose message starts with "HTTP 404".
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is of the type "text/html"
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            // The type is compared lowercased and without its parameters, so entries must be bare
            // types such as "text/html"; a missing header gives the type "null".
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenvarix.hisn.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // The length is -1 when unknown, which becomes TOTAL_BYTES 0.
            long totalBytes = Math.max(0, connection.getContentLengthLong());
            long progressBytes = 0;
            // If the folder can't be made, FileOutputStream fails with an IOException and the
            // download ends as ERROR.
            tempFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[65536];
                int count;
                // stopped is checked before each read, so a stop takes effect after at most one
                // more 64 KiB buffer.
                while (!stopped && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS per read, so a 100000-byte body gives at least two.
                    send(event(intent, "PROGRESS")
                            .putExtra("com.fenvarix.hisn.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.fenvarix.hisn.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // A stop leaves a partial temp file, which is removed before CANCELLED.
            if (stopped) {
                tempFile.delete();
                send(event(intent, "CANCELLED"));
            } else if (tempFile.renameTo(file)) {
                send(event(intent, "DOWNLOADED"));
            } else {
                // A failed rename goes through the same catch, which deletes the temp file and
                // reports ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException ioe) {
            tempFile.delete();
            send(event(intent, "ERROR").putExtra("com.fenvarix.hisn.extra.ERROR_MESSAGE", ioe.toString()));
        } finally {
            // Runs on every path, including ERROR and CANCELLED.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends a download in progress.
        stopped = true;
        super.onDestroy();
    }

    /**
     * Carries the DEFAULT category for receivers whose filters name it.
     */
    private Intent event(Intent startIntent, String name) {
        Intent intent = new Intent("com.fenvarix.hisn.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
