/*
 * Fetches one URI per request with HttpURLConnection, rejecting non-2xx responses and listed
 * content types before any byte is written, then streams the body to the target file in save. An
 * IOException becomes an ERROR broadcast carrying ERROR_MESSAGE, the file is deleted on error or
 * cancel, and the connection is disconnected in finally.
 */
package com.dorretec.badliar;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with a GET and reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED. Each broadcast carries the request's extras. A failed or cancelled download leaves no
 * file behind.
 */
public class FileDownloader extends CacheWorker
{
    /**
     * This limits PROGRESS to at most one broadcast per half second, however fast chunks arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        final File toFile = new File(intent.getStringExtra("com.dorretec.badliar.extra.TO_PATH"));
        // Without OVERWRITE, an existing file counts as done, and DOWNLOADED is sent at once with
        // no network access.
        if (!intent.getBooleanExtra("com.dorretec.badliar.extra.OVERWRITE", false) && toFile.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI")).openConnection();
            String acceptHeader = intent.getStringExtra("com.dorretec.badliar.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Example: 204 passes, while 304 or 404 throws here and ends as ERROR.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dorretec.badliar.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    // This is a prefix match, so an entry text/html also rejects text/html;
                    // charset=utf-8.
                    if (contentType.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }
            // Sent only after the checks pass, so a rejected response goes straight to ERROR
            // without DOWNLOADING.
            broadcast("DOWNLOADING", intent);
            if (save(connection, toFile, intent)) {
                broadcast("DOWNLOADED", intent);
            } else {
                //noinspection ResultOfMethodCallIgnored
                toFile.delete();
                broadcast("CANCELLED", intent);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            toFile.delete();
            // The copy leaves the original request unchanged while adding the message.
            Intent error = new Intent(intent);
            error.putExtra("com.dorretec.badliar.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the response body to toFile, with a PROGRESS broadcast now and then. Returns false when
     * the service was stopped first.
     */
    private boolean save(HttpURLConnection connection, File toFile, Intent intent) throws IOException
    {
        // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
        // TOTAL_BYTES.
        final long totalBytes = connection.getContentLength();
        // lastProgressTime starts at 0, so the first chunk always sends a PROGRESS broadcast.
        long progressBytes = 0, lastProgressTime = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(toFile);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before the write, so a stopped service writes at
                // most one more read's worth; the caller then deletes the file.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                // Example: with chunks 0.2 seconds apart after a broadcast, the next one is sent
                // on the third chunk, 0.6 seconds later.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.dorretec.badliar.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.dorretec.badliar.extra.TOTAL_BYTES", totalBytes);
                    broadcast("PROGRESS", progress);
                }
            }
            return true;
        } finally {
            // The file stream is closed before the response stream, on success, cancel and error
            // alike.
            out.close();
            in.close();
        }
    }
}
