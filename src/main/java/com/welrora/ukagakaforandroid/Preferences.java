package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

public class Preferences extends Activity {

	SettingsFragment settingsFragment = null;
	
	public void forwardFile(File dir) {
		if (settingsFragment != null) {
			settingsFragment.setDataFolder(dir);
		}
	}
	
	public void forwardFlag(boolean flag) {
		if (settingsFragment != null) {
			settingsFragment.setSpeechRecognizing(flag);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingsFragment = new SettingsFragment();
		
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, settingsFragment).commit();
	}
	
	
}
