/*
 * Wraps a SHIORI library reached through JNI. The constructor loads it with a SAORI fallback path
 * under the app's files folder. request sends each request as Shift_JIS bytes and parses the
 * native reply, and unload2 releases the library.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.nio.charset.Charset;

public class Misaka extends JNIShiori {

	static {
		System.loadLibrary("misaka");
	}

	private String dllPath = null;
	
	public Misaka(String dllPath, Context context) {
		super();
		this.dllPath = dllPath;
		load(this.dllPath, "SAORI_FALLBACK_PATH=" + context.getFilesDir() + "/saori", context.getFilesDir() + "/../lib/libmisaka.so");
	}

	public native void load(String dllPath, String env, String libmisaka);

	public native void unload();

	public native byte[] requestFromJNI2(byte[] request);

	@Override
	public String request(String s) {
		// Drops the last two characters, the CRLF of the blank line ending the headers, and
		// appends a charset header plus a new blank line. For example "...Sender: x\r\n\r\n"
		// becomes "...Sender: x\r\nCharset: Shift_JIS\r\n\r\n".
		String requestString = s.substring(0, s.length() - 2) + "Charset: Shift_JIS\r\n\r\n";
		String response = "SHIORI/3.0 204 NO CONTENT";

		byte[] result = null;
		try {
			result = requestFromJNI2(requestString.getBytes(Charset.forName("Shift_JIS")));
		} catch (Exception e) {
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
