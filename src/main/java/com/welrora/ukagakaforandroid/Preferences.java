/*
 * Settings screen that places a SettingsFragment as its whole content. The setters forward values
 * to that fragment, and a permission result with request code 200 sets its speech recognition
 * option.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class Preferences extends Activity {

	SettingsFragment settingsFragment = null;
	
	public void setDataFolder(File dir) {
		if (settingsFragment != null) {
			settingsFragment.setDataFolder(dir);
		}
	}
	
	public void setSpeechRecognizing(boolean flag) {
		if (settingsFragment != null) {
			settingsFragment.setSpeechRecognizing(flag);
		}
	}
	
	/**
	 * 音声認識を有効にするときの権限要求(200)の結果をチェックボックスに反映する.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 200) {
			// An empty result array, as when the request is cancelled, counts as denied.
			setSpeechRecognizing(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Until this runs the field is null, so setDataFolder and setSpeechRecognizing do nothing
		// before creation.
		settingsFragment = new SettingsFragment();
		
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, settingsFragment).commit();
	}
	
	
}
