/*
 * Bridges a Satori SHIORI built into the native library satoriya. The constructor loads it with a
 * SAORI fallback folder under the app's files directory. request sends each request to
 * requestFromJNI2 as Shift_JIS bytes and parses the reply, and unload2 frees the native side.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.nio.charset.Charset;

public class SatoriPosixShiori extends JNIShiori {

    private String shioriPath = null;

    static {
        // The library is loaded once for the class, so the native methods are bound before any
        // constructor calls load.
        System.loadLibrary("satoriya");
    }

    public SatoriPosixShiori(String shiori_path, Context context) {
        shioriPath = shiori_path;
        load(shiori_path, "SAORI_FALLBACK_PATH=" + context.getFilesDir() + "/saori");
    }

    @Override
    public String request(String d) {
        // The blank line's final "\r\n" is dropped and re-added after the charset header.
        String request = d.substring(0, d.length() - 2) + "Charset: Shift_JIS\r\n\r\n";

        // This response is returned unchanged when encoding or the native call throws.
        String response = "SHIORI/3.0 204 NO CONTENT";
        byte[] reply;
        try {
            reply = requestFromJNI2(request.getBytes(Charset.forName("Shift_JIS")));
        } catch (Exception ex) {
            return response;
        }
        response = parseResponse(reply);
        return response;
    }

    @Override
    public void unload2() {
        unload();
    }

    public native byte[] requestFromJNI2(byte[] b);

    public native void unload();

    public native void load(String shiori_path, String satori_saori_fallback_path);
}
