package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class RecentLogFetcher {
    // Skips the header up to the first empty line, then collects the eighth
    // tab-separated field of every following line.
    protected static LinkedList readLogEntries(BufferedReader buf) throws IOException {
        // The header must end with an empty line. Hitting end of stream first makes line null
        // here.
        String line = buf.readLine();
        while (!line.equals("")) {
            line = buf.readLine();
        }

        LinkedList ret = new LinkedList();
        line = buf.readLine();
        while (line != null) {
            // Every data line needs at least eight tab-separated fields, otherwise index 7 throws.
            ret.add(line.split("\t")[7]);
            line = buf.readLine();
        }
        return ret;
    }

    public static LinkedList fetchRecentLog(Context context) throws ShellLoadException {
        // Asks for the 10 most recent entries, encoded in UTF-8.
        String url = "http://bottle.mikage.to/fetchlog.cgi?recent=" + 10 + "&encoding=utf8";
        return fetchLog(url, context);
    }

    // Fetches url and reads its body as a log. Any failure is rethrown as ShellLoadException.
    protected static synchronized LinkedList fetchLog(String url, Context context) throws ShellLoadException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                return readLogEntries(new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")));
            } finally {
                conn.disconnect();
            }
        } catch (Exception ex) {
            throw new ShellLoadException("Problem communicating with API", ex);
        }
    }
}
