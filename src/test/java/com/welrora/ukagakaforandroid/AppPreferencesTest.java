/*
 * Writes raw string settings to the default shared preferences, then checks that AppPreferences
 * reads them back as typed values, with a fallback for the safe-mode ghost.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	@Test
	public void readsStoredSettingsAndFallsBack() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("wallpaper_messagespeed", "fast")
				.putString("wallpaper_textsize", "6")
				.putString("ghost_on_safemode", "NotSetting")
				.putString("shellSize", "3").commit();
		AppPreferences.init(context);
		// The speed word "fast" is expected to come back as 50, while the size text "6" becomes
		// the integer 6.
		assertEquals(50, AppPreferences.getWallpaperMessageSpeed());
		assertEquals(6, AppPreferences.getWallpaperTextsize());
		// "NotSetting" is expected to fall back to the ghost "andosan", and shellSize stays the
		// string "3".
		assertEquals("andosan", AppPreferences.getGhostOnSafeMode());
		assertEquals("3", AppPreferences.getShellSize());
	}
}
