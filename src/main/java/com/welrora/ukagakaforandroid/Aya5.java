/*
 * Drives the native aya5_jniproxy library through JNI. The constructor hands it the dictionary
 * path, a SAORI_FALLBACK_PATH setting and the location of libaya5.so. request then exchanges text
 * with it, and unload2 releases it.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

public class Aya5 extends JNIShiori {

	static {
		System.loadLibrary("aya5_jniproxy");
	}

	private String dllPath = null;
	
	public Aya5(String dllPath, Context context) {
		super();
		this.dllPath = dllPath;
		load(this.dllPath, "SAORI_FALLBACK_PATH=" + context.getFilesDir() + "/saori", context.getFilesDir() + "/../lib/libaya5.so");
	}

	public native void load(String dllPath, String env, String libaya);

	public native void unload();

	public native byte[] requestFromJNI2(String request);

	@Override
	public String request(String s) {
		// Cuts the request's final "\r\n" so the new header sits before the blank line. For
		// example, "...ID: OnBoot\r\n\r\n" becomes "...ID: OnBoot\r\nCharset: UTF-8\r\n\r\n".
		// Input shorter than two characters throws here, outside the try.
		String requestString = s.substring(0, s.length() - 2) + "Charset: UTF-8\r\n\r\n";
		String response = "SHIORI/3.0 204 NO CONTENT";

		byte[] result = null;
		try {
			result = requestFromJNI2(requestString);
		} catch (Exception e) {
			// Any exception from the native call yields this fixed 204 line instead of a parsed
			// reply.
			return response;
		}
		response = parseResponse(result);
		return response;
	}

	@Override
	public void unload2() {
		unload();
	}

}
