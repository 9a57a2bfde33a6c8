package com.welrora.ukagakaforandroid;

import android.content.Intent;
import android.preference.Preference;

/**
 * Callback when the background image is tapped (attached in onResume).<br/><br/>
 *
 * 背景画像をタップしたときのコールバック
 *
 */
class WallpaperBackgroundClickListener implements Preference.OnPreferenceClickListener {
	final WallpaperPreferenceFragment fragment;

	WallpaperBackgroundClickListener(WallpaperPreferenceFragment target) {
		fragment = target;
	}

	/**
	 * Opens the image picker; the fragment's onActivityResult stores the picked path (request
	 * code 0).
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		fragment.startActivityForResult(intent, 0);
		return true;
	}
}
