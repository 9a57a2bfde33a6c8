package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings of the live wallpaper (named by xml/wallpaper); shows only WallpaperPreferenceFragment.
 */
public class WallpaperSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new WallpaperPreferenceFragment()).commit();
	}
}
