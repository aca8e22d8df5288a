/*
 * Downloads a URL into a local file over HTTP, with an optional Accept header and a list of MIME
 * types that end the fetch. fetch checks the status code and content type before it creates the
 * file. It then passes the announced length to the listener and copies the body in 8192-byte
 * reads, calling onProgress whenever at least getChunkSize() new bytes have arrived and once more
 * for any remainder. When the listener answers true the copy ends and the written file is deleted,
 * and the connection is disconnected on every path.
 */
package com.mivorio.dev798759.app1041014;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP for FileDownloader, reporting progress to a listener once a
 * chunk and stopping when the listener asks to.
 */
public final class FileFetcher {

    /**
     * Called on the thread that runs fetch: setTotalBytes once before any data, then onProgress
     * with running totals.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the fetch. */
        boolean onProgress(long downloadedBytes);

        /**
         * Read again on every buffer, so the value may change during a fetch; a value of 0 or less
         * makes every read report.
         */
        int getChunkSize();
    }

    private FileFetcher() {
    }

    /**
     * listener must not be null. A status outside 200..299 or a rejected MIME type throws
     * IOException before toFile is opened, so an existing file is left untouched in those cases.
     */
    public static void fetch(String fromUrl, File toFile, String acceptHeader, Collection<String> rejectedMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line to take effect.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
            }
            String contentType = connection.getContentType();
            if (contentType != null && rejectedMimeTypes != null) {
                // Parameters are dropped and case is ignored: "Audio/MPEG; charset=x" compares as
                // "Audio/MPEG" and matches a rejected "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String rejected : rejectedMimeTypes) {
                    if (mimeType.equalsIgnoreCase(rejected)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
                    }
                }
            }
            // The value is passed as is, so it is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Worked example: with a chunk size of 100000 and every read filling the
                    // 8192-byte buffer, the first report comes after 13 reads at 106496 bytes and
                    // the next at 212992 bytes.
                    if (downloaded - reported >= listener.getChunkSize()) {
                        reported = downloaded;
                        if (listener.onProgress(downloaded)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // This final report lets the listener see the full total. It is skipped when the
                // last chunk already reported that total, or when the listener stopped the copy.
                // Its answer can still throw away the complete file.
                if (!stopped && downloaded != reported) {
                    stopped = listener.onProgress(downloaded);
                }
            }
            // Runs after try-with-resources has closed the output stream, so the file is no longer
            // open when it is deleted.
            if (stopped) {
                // A stopped fetch leaves no partial file behind.
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
