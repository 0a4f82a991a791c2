package com.lordalio.suarahantuseramoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies the body of an HTTP answer to a file, reporting progress to a callback.
 */
public final class Downloader {
    private Downloader() {
    }

    public interface DownloadCallback {
        /** Number of bytes to receive between two progress reports. */
        int getBufferSize();

        /** Reports the bytes written so far. Returns true when the download should stop. */
        boolean onProgress(long bytes);

        /** Receives the Content-Length of the answer, -1 when the server does not send one. */
        void setTotalBytes(long bytes);
    }

    /**
     * Throws an IOException on a non-2xx answer or a content type listed in
     * unacceptableMimeTypes. A download stopped by the callback returns normally and leaves no
     * file behind.
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Download failed: HTTP " + code + " " + connection.getResponseMessage());
            }

            // Parameters such as "; charset=UTF-8" are ignored when matching the content type.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Download failed: unacceptable content type " + contentType);
            }

            callback.setTotalBytes(connection.getContentLength());
            long bytes = 0;
            long reported = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= callback.getBufferSize()) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (stopped) {
                to.delete();
            } else {
                // The file is complete, so a stop request at this point changes nothing.
                callback.onProgress(bytes);
            }
        } finally {
            connection.disconnect();
        }
    }
}
