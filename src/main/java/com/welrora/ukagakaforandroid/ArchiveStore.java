/*
 * Checks URL schemes and downloads a URL's body into a file with HttpURLConnection. It follows
 * redirects, waits 15 s to connect and 30 s per read, creates missing parent folders, and copies
 * the body in 16 KiB chunks.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads archives over HTTP(S) for the background service.
 */
public class ArchiveStore {

    /**
     * Only http and https URLs are fetched.
     */
    public static boolean canFetch(Context context, String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Writes the body of url to path. A status other than 2xx throws, and a partly written file is
     * removed.
     */
    public static void fetch(Context context, String url, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int status = conn.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, throws here before the target is
            // opened, so an existing file at path is left as it was.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + url);
            }
            File target = new File(path);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A failure while copying closes and deletes the partial file before rethrowing,
                // and the finally below still closes the input stream.
                out.close();
                target.delete();
                throw e;
            } finally {
                in.close();
            }
            out.close();
        } finally {
            // The connection is released whether fetch returns or throws.
            conn.disconnect();
        }
    }
}
