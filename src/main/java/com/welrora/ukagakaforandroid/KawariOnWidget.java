/*
 * Binds the kawari8_widget library and opens the dictionary at construction. Each request is
 * encoded to Shift_JIS bytes for native code, and the reply is decoded by its Charset header.
 */
package com.welrora.ukagakaforandroid;

import java.nio.charset.Charset;

public class KawariOnWidget extends JNIShiori {

	static {
		System.loadLibrary("kawari8_widget");
	}

	private String dllPath = null;
	
	public KawariOnWidget(String dllPath) {
		super();
		this.dllPath = dllPath;
		load(this.dllPath);
	}

	public native void load(String dllPath);

	public native void unload();

	public native byte[] requestFromJNI(byte[] request);

	@Override
	public String request(String s) {
		return parseResponse(requestFromJNI(s.getBytes(Charset.forName("Shift_JIS"))));
	}

	@Override
	public void unload2() {
		unload();
	}

}
