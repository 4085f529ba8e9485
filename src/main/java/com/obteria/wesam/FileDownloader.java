/*
 * Runs each request in turn on IntentService's worker thread. It opens an HttpURLConnection and
 * rejects non-2xx answers and refused content types. It streams the body into a .part file while
 * sending progress broadcasts, checks the byte count, and then moves the .part file onto the
 * target. Every broadcast copies the request's extras.
 */
package com.obteria.wesam;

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
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR through local broadcasts that carry the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.example.audio.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.audio.extra.TO_PATH"));
        // DOWNLOADING is sent before any check, so even a skipped download reports it first.
        broadcast(intent, "DOWNLOADING");
        // An existing file is kept unless the request asks to overwrite it.
        if (file.exists() && !intent.getBooleanExtra("com.example.audio.extra.OVERWRITE", false)) {
            // A kept file reports DOWNLOADED without the network ever being touched.
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // The body goes into a .part file beside the target and is renamed only after all of it
        // has arrived, so the target never holds a partial body.
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.audio.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws, which ends in the catch below and reports
            // ERROR.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra("com.example.audio.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 is split at the semicolon,
            // trimmed and lowercased to text/html. The entries of the list are compared as they
            // were given.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // The length is -1 when the server sends none. In that case done never equals total,
            // so progress is reported only every 64 KiB.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 8192-byte reads, a 200000-byte body reports at 65536, 131072 and
                    // 196608 bytes, and finally at 200000 because that equals total.
                    if (done == total || done - reported >= 65536) {
                        reported = done;
                        broadcast(new Intent(intent)
                                .putExtra("com.example.audio.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.audio.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // When the length was known, receiving fewer or more bytes is an error; with length
            // -1, any amount is accepted.
            if (total >= 0 && done != total) throw new IOException("Received " + done + " of " + total + " bytes");
            // && binds tighter than ||, so this throws when an existing target cannot be deleted,
            // or else when the rename fails.
            if (file.exists() && !file.delete() || !partial.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Every failure, including the checks thrown above, removes the .part file before
            // ERROR is reported.
            partial.delete();
            // String.valueOf turns a null message into the text null, so the ERROR_MESSAGE extra
            // is always present.
            broadcast(new Intent(intent).putExtra("com.example.audio.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so each event carries FROM_URI, TO_PATH and
        // whatever else the caller added, such as AUDIO_CACHE_FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
