/*
 * Blocking HTTP GET helpers. download opens the connection with 10-second timeouts, rejects
 * non-2xx responses, copies the body through the caller's buffer and reports the bytes read so
 * far. downloadString collects the body in memory and decodes it as UTF-8, while
 * downloadFileMonitored streams it into a file.
 */
package net.telvira.pojavlaunch.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Plain HTTP downloads for the launcher. */
public final class DownloadUtils {
    public interface ProgressListener {
        void onProgress(long current, long max);
    }

    private DownloadUtils() {}

    public static String downloadString(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No listener here, and each call uses a fresh 8 KB buffer.
        download(url, out, new byte[8192], null);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Writes the body to {@code out}, telling the listener the bytes read so far and the total. */
    public static void downloadFileMonitored(String url, File out, byte[] buffer, ProgressListener listener) throws IOException {
        // The file is opened, which creates or truncates it, before the request is made; a failed
        // download therefore leaves an empty or partial file.
        try (OutputStream os = new FileOutputStream(out)) {
            download(url, os, buffer, listener);
        }
    }

    private static void download(String url, OutputStream out, byte[] buffer, ProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        // The read timeout applies to each blocking read, not to the whole transfer.
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            // For example, a 404 throws "HTTP 404 em <url>" before any byte is written.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " em " + url);
            // This is -1 when the server sends no length, so listeners then get max -1 with a
            // growing current.
            long max = conn.getContentLengthLong();
            long current = 0;
            try (InputStream in = conn.getInputStream()) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    // Called after every chunk, so the number of calls depends on the chunk sizes,
                    // not on a fixed step.
                    if (listener != null) listener.onProgress(current, max);
                }
            }
        } finally {
            // Runs on success and on failure alike.
            conn.disconnect();
        }
    }
}
