package com.welrora.ukagakaforandroid;

import android.content.Intent;
import android.preference.Preference;

/**
 * Callback when the background image is tapped after a setting has changed (attached in
 * onSharedPreferenceChanged).<br/><br/>
 *
 * 設定変更後に背景画像をタップしたときのコールバック
 *
 */
class WallpaperBackgroundChangeClickListener implements Preference.OnPreferenceClickListener {
	final WallpaperPreferenceFragment fragment;

	WallpaperBackgroundChangeClickListener(WallpaperPreferenceFragment target) {
		fragment = target;
	}

	/**
	 * Opens the image picker again; the fragment's onActivityResult stores the new path
	 * (request code 0).
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		fragment.startActivityForResult(intent, 0);
		return true;
	}
}
