/*
 * Streams a URL into a file through a sibling ".tmp" file and reports progress to a listener that
 * may cancel. download first checks the HTTP status and the content type, then gives the listener
 * the total. It copies the body in 8192-byte reads and calls onProgress whenever at least
 * getBufferSize bytes have come in since the last report, and once more at the end for any
 * remainder. The temp file is renamed onto dest only when the copy finishes uncancelled, and the
 * outer finally removes whatever temp file is left.
 */
package com.mivorio.dev546104.app985278;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads for FileDownloader.
 */
public final class DownloadUtils {
    public interface ProgressListener {
        /**
         * Bytes between two progress reports; asked once the total is known.
         */
        int getBufferSize();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long bytesSoFar);

        /**
         * Called first, before getBufferSize, and with 0 when the length is unknown, since
         * getContentLength then gives -1.
         */
        void setTotalBytes(long total);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads srcUri into dest. The data goes to dest's ".tmp" file first, which replaces dest
     * only when complete, so dest never holds a partial download; a cancelled download leaves
     * nothing behind. A response that is not 2xx or has an unacceptable content type is an
     * IOException.
     */
    public static void download(String srcUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        URLConnection connection = new URL(srcUri).openConnection();
        // For dest "/cache/a.mp3" the data goes to "/cache/a.mp3.tmp", in the same folder, so
        // renameTo can move it in place.
        File temp = new File(dest.getPath() + ".tmp");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Any code outside 200 to 299, such as 404, fails here before a byte is written.
                if (code < 200 || code >= 300) {
                    throw new IOException("Download failed (HTTP " + code + "): " + srcUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Text/HTML; charset=utf-8" becomes "text/html", so the collection must hold
                // lowercase types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Not an audio file (" + mimeType + "): " + srcUri);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int reportEvery = listener.getBufferSize();

            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With reportEvery 65536 and full 8192-byte reads, reports go out at 65536 and
                    // 131072 bytes; a value of 0 or less reports after every read.
                    if (bytes - reported >= reportEvery) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // For 70000 bytes at 65536 per report, the last report inside the loop was 65536, so
            // 70000 is reported here; this is skipped when the last read landed exactly on a
            // report.
            if (!cancelled && reported != bytes) {
                cancelled = listener.onProgress(bytes);
            }
            // A cancelled download skips the rename, so the finally below deletes its partial
            // data.
            if (!cancelled && !temp.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes
            // partial data from a cancel or an exception.
            temp.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
