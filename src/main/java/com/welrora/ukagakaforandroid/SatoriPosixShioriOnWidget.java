/*
 * Passes SHIORI requests to a native library that is loaded when the class is initialized. The
 * constructor loads the shiori with a SAORI fallback directory under the app's files dir, request
 * sends each request as Shift_JIS bytes, and unload2 unloads it.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.nio.charset.Charset;

public class SatoriPosixShioriOnWidget extends JNIShiori {

    private String shioriPath = null;

    static {
        System.loadLibrary("satoriya_widget");
    }

    public SatoriPosixShioriOnWidget(String shiori_path, Context context) {
        shioriPath = shiori_path;
        //native関数
        load(shiori_path, "SAORI_FALLBACK_PATH=" + context.getFilesDir() + "/saori");
    }

    @Override
    public String request(String d) {
        String request = "";
        // Insert a Shift_JIS charset header before the terminating blank line
        request = d.substring(0, d.length() - 2) + "Charset: Shift_JIS\r\n\r\n";

        String response = "SHIORI/3.0 204 NO CONTENT";
        byte[] reply;
        try {
            reply = requestFromJNI2(request.getBytes(Charset.forName("Shift_JIS")));
        } catch (Exception ex) {
            // Any encoding or native failure answers 204 No Content.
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
