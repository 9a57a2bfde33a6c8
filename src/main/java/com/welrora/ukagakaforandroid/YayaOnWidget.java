/*
 * Adapts SHIORI requests to a YAYA engine for the widget. It behaves like Yaya: each request gets
 * a Charset header and is answered through native calls or an AyaEngine instance. With useNative
 * fixed at false, the constructor builds an AyaEngine and all requests and shutdowns go through
 * it.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

public class YayaOnWidget extends JNIShiori {
    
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
        // The request must end with the blank-line CRLF; its last two characters are replaced by
        // the Charset header and a new terminator. For example, "...\r\n\r\n" becomes
        // "...\r\nCharset: UTF-8\r\n\r\n".
        req = req.substring(0, req.length() - 2);
        req += "Charset: UTF-8\r\n\r\n";
        
        // This 204 reply is the fallback whenever the engine is absent, throws, or returns null
        // bytes.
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

    public YayaOnWidget(String path, Context ctx) {
        // The native path passes the SAORI fallback directory in the form
        // "SAORI_FALLBACK_PATH=<files dir>/saori".
        if (useNative == true)
            load(path, "SAORI_FALLBACK_PATH=" + ctx.getFilesDir() + "/saori");
        else {
            engine = new AyaEngine(path, ctx);
        }
    }
}
