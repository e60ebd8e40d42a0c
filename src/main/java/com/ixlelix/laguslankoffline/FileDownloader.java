/*
 * Every request, CANCEL included, is noted by onStartCommand on the main thread and then queued to
 * the single IntentService worker, which runs onHandleIntent for one intent at a time. The cancel
 * map is the only state the two threads share: onStartCommand writes it, and isCancelled reads it
 * both before a download starts and after each chunk is read. A download request goes through open
 * to get the connection, then copy to fill the temporary file, and each broadcast is built by
 * answer from the request's extras and sent by broadcast to local receivers only.
 */
package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file beside TO_PATH
 * that is renamed on success and deleted otherwise. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR with the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. CANCEL stops the downloads of its FROM_URI requested no later than its
 * TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * For each cancelled uri, the latest cancel TIMESTAMP; written on the main thread and read
     * by the worker, so guarded by this.
     */
    private final Map<String, Long> cancelledUntil = new HashMap<String, Long>();

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * CANCEL is recorded here on the main thread, because the worker would reach it only after
     * the running download ends; the queued CANCEL intent itself does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ixlelix.laguslankoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.ixlelix.laguslankoffline.extra.TIMESTAMP", 0);
            synchronized (this) {
                Long until = cancelledUntil.get(uri);
                // A cancel only ever raises the stored timestamp, so a late CANCEL with an older
                // timestamp can't undo a newer one.
                if (until == null || until < timestamp) {
                    cancelledUntil.put(uri, timestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests at or before the stored time are cancelled: with a stored 100, a request stamped
     * 100 is cancelled and one stamped 150 runs.
     */
    private synchronized boolean isCancelled(String uri, long timestamp) {
        Long until = cancelledUntil.get(uri);
        return until != null && timestamp <= until;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixlelix.laguslankoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.ixlelix.laguslankoffline.extra.TIMESTAMP", 0);
        File target = new File(toPath);
        // This check comes before the existence check, so a cancelled queued request reports
        // CANCELLED even when the file is already there.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(answer(intent, "CANCELLED"));
            return;
        }
        // Without OVERWRITE, an existing target counts as done and no connection is made.
        if (!intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.OVERWRITE", false) && target.exists()) {
            broadcast(answer(intent, "DOWNLOADED"));
            return;
        }
        broadcast(answer(intent, "DOWNLOADING"));
        // The temporary file sits in the target's directory, so the final renameTo only renames
        // within that directory.
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            connection = open(fromUri,
                    intent.getStringExtra("com.ixlelix.laguslankoffline.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.ixlelix.laguslankoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 is an error and no body is read.
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (unacceptable != null && type != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type + ": " + fromUri;
            } else {
                cancelled = copy(connection, temp, intent, fromUri, timestamp);
                // An existing target is deleted first; if that delete fails, the rename is not
                // tried and both cases give the same write error.
                if (!cancelled && ((target.exists() && !target.delete()) || !temp.renameTo(target))) {
                    error = "Unable to write " + toPath;
                }
            }
        } catch (IOException ex) {
            // Some exceptions have no message, so the exception's string form is used instead.
            error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The partial file is removed whenever the target wasn't made, so no partial file is left
        // next to the target.
        if (cancelled || error != null) {
            temp.delete();
        }
        if (cancelled) {
            broadcast(answer(intent, "CANCELLED"));
        } else if (error != null) {
            Intent answer = answer(intent, "ERROR");
            answer.putExtra("com.ixlelix.laguslankoffline.extra.ERROR_MESSAGE", error);
            broadcast(answer);
        } else {
            broadcast(answer(intent, "DOWNLOADED"));
        }
    }

    private HttpURLConnection open(String uri, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // A connect or read timeout throws an IOException, which onHandleIntent turns into an
        // ERROR broadcast.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    /**
     * Writes the body to temp, broadcasting PROGRESS at most every PROGRESS_INTERVAL_MILLIS.
     * Returns true when a cancel stopped it.
     */
    private boolean copy(HttpURLConnection connection, File temp, Intent request, String fromUri,
                         long timestamp) throws IOException {
        // An unknown length comes back as -1 and is sent as a total of 0.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before the write, so a cancel stops the copy within
                // one buffer; the finally block still closes both streams.
                if (isCancelled(fromUri, timestamp)) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // With chunks at 0, 200, 400 and 600 ms after the first broadcast, only the one at
                // 600 ms is broadcast again.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = answer(request, "PROGRESS");
                    progress.putExtra("com.ixlelix.laguslankoffline.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.ixlelix.laguslankoffline.extra.TOTAL_BYTES", total);
                    broadcast(progress);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return false;
    }

    private Intent answer(Intent request, String result) {
        // The result is appended to the action, for example the broadcast action ending in
        // ".ERROR".
        Intent answer = new Intent("com.ixlelix.laguslankoffline.FileDownloader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI",
                request.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI"));
        answer.putExtra("com.ixlelix.laguslankoffline.extra.TO_PATH",
                request.getStringExtra("com.ixlelix.laguslankoffline.extra.TO_PATH"));
        answer.putExtra("com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME"));
        answer.putExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY",
                request.getBooleanExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY", false));
        // The pending intent is copied only when the request had one.
        PendingIntent autoplayIntent = request.getParcelableExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            answer.putExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return answer;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
