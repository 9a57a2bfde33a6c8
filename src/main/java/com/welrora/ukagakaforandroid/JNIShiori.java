/*
 * Base for the JNI-backed engines. By default it sends the request string to native requestFromJNI
 * and decodes the reply bytes through parseResponse.
 */
package com.welrora.ukagakaforandroid;

public abstract class JNIShiori implements Shiori {
	
	public native byte[] requestFromJNI(String request);

	@Override
	public String request(String s) {
		return parseResponse(requestFromJNI(s));
	}
	
	/**
	 * First decodes with the platform default charset only to find a "Charset:" header. It then
	 * decodes the whole reply again in that charset. A null reply gives "" and an unknown charset
	 * keeps the first decoding.
	 */
	protected String parseResponse(byte[] result) {
		String response;
		if (result == null) {
			response = "";
		} else {
			response = new String(result);
			
			int p = response.indexOf("Charset:");
			if (p != -1) {
				int q = response.indexOf("\r\n", p);
				if (q != -1) {
					// The offset 8 is the length of "Charset:", so only the value up to the line
					// end remains.
					String charset = response.substring(p + 8, q).trim();
					try {
						response = new String(result, charset);
					} catch (Exception e) {
					}
				}
			}
		}
		return response;
	}
}
