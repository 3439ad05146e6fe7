/*
 * Downloads a URL over HTTP into a file and reports through ProgressCallback, which sets the
 * buffer size, learns the expected length and can stop the transfer after any write. Content types
 * in the refused list are turned away before the file is opened. Once the connection is opened it
 * is disconnected on every exit, and the file is deleted when the transfer fails or is stopped.
 */
package com.garvevik.cougar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, reporting progress after each chunk.
 */
final class FileFetcher {

    interface ProgressCallback {
        int bufferSize();

        /**
         * Called after each chunk with the bytes written so far; returning true stops the fetch.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * A refused content type, an HTTP error or a failed transfer throws; the partial file is removed
     * then and when the callback stops the fetch.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getInputStream sends the request; an HTTP error status throws here, before the file
            // is created.
            final InputStream in = connection.getInputStream();
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Text/HTML; charset=UTF-8" is checked as
                // "text/html".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    in.close();
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            final byte[] buffer = new byte[callback.bufferSize()];
            long bytes = 0;
            boolean stopped = false;
            try (OutputStream out = new FileOutputStream(file)) {
                // Data is written only when the buffer is full or the stream ends, so progress
                // comes in buffer-sized steps: with 8192 bytes and reads of 5000 then 3192, one
                // write of 8192 happens, and a last 100 bytes are written when read returns -1.
                int filled = 0;
                int count = 0;
                while (!stopped && count != -1) {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    if (filled > 0 && (filled == buffer.length || count == -1)) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        filled = 0;
                        stopped = callback.onProgress(bytes);
                    }
                }
            } catch (IOException e) {
                // Also covers a failure to create the file, so no partial file is left behind.
                file.delete();
                throw e;
            } finally {
                in.close();
            }
            // A stopped fetch returns normally, with no file left.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
