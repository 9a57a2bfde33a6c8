package com.welrora.ukagakaforandroid;

/**
 * Callback when the background image is tapped after a setting has changed (attached in
 * onSharedPreferenceChanged). It opens the image picker as WallpaperBackgroundClickListener does.<br/><br/>
 *
 * 設定変更後に背景画像をタップしたときのコールバック
 *
 */
class WallpaperBackgroundChangeClickListener extends WallpaperBackgroundClickListener {

	WallpaperBackgroundChangeClickListener(WallpaperPreferenceFragment target) {
		super(target);
	}
}
