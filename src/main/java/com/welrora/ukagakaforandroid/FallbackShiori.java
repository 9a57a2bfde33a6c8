package com.welrora.ukagakaforandroid;

import android.content.Context;

/**
 * Chosen when descript.txt names no known engine and no marker file is found: there is no
 * dictionary to run, so every request gets the reply the other adapters give when nothing runs.
 */
public class FallbackShiori implements Shiori {

	public FallbackShiori(Context context) {
		super();
	}

	@Override
	public String request(String s) {
		return "SHIORI/3.0 204 NO CONTENT";
	}

	@Override
	public void unload2() {
	}
}
