/*
 * Adapts SHIORI requests to a YAYA engine. Each request gets a Charset header, and the reply bytes
 * are turned into a response string, either through native calls or through an AyaEngine instance.
 * Because useNative is fixed at false here, the constructor builds an AyaEngine and requests go to
 * it.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

public class Yaya extends JNIShiori {
    
    private static boolean useNative = false;
    
    private AyaEngine engine;

    @Override
    public void unload2() {
        if (useNative == true) {
            unload();
        } else {
            if(engine != null)
                engine.shutdown();
        }
    }

    @Override
    public String request(String req) {
        // Drops the final CRLF of the blank-line ending before adding the header. For example,
        // "ID: OnBoot\r\n\r\n" becomes "ID: OnBoot\r\nCharset: UTF-8\r\n\r\n". A request shorter
        // than two characters throws.
        req = req.substring(0, req.length() - 2);
        req += "Charset: UTF-8\r\n\r\n";
        // The 204 reply is returned when the engine is missing, when it throws, or when it gives
        // no bytes.
        String res = "SHIORI/3.0 204 NO CONTENT";
        byte[] bytes = null;
        if (useNative == true) {
            try {
                bytes = requestFromJNI2(req);
            }
            catch (Exception e) {
                return res;
            }
            res = parseResponse(bytes);
        }
        else {
            if(engine != null) {
                try {
                    bytes = engine.toBytes(req);
                }
                catch (Exception e) {
                    return res;
                }
            }
            
            if(bytes != null) {
                res = parseResponse(bytes);
            }
        }
        return res;
    }
    
    public native byte[] requestFromJNI2(String request);
    public native int unload();
    public native void load(String path, String fallbackPath);

    public Yaya(String path, Context ctx) {
        // The native loader gets the SAORI lookup directory as one "SAORI_FALLBACK_PATH=<files
        // dir>/saori" string.
        if (useNative == true)
            load(path, "SAORI_FALLBACK_PATH=" + ctx.getFilesDir() + "/saori");
        else {
            engine = new AyaEngine(path, ctx);
        }
    }
}
