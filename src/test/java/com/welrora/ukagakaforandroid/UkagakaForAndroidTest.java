package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UkagakaForAndroidTest.NoWallpaper.class)
public class UkagakaForAndroidTest {

	/** This android-all lacks a class WallpaperManager's static initializer loads. */
	@Implements(value = WallpaperManager.class, isInAndroidSdk = false)
	public static class NoWallpaper {
		@Implementation
		protected static void __staticInitializer__() {
		}

		@Implementation
		protected static WallpaperManager getInstance(Context context) {
			throw new UnsupportedOperationException("no wallpaper here");
		}
	}

	private static void idle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static List balloonTexts(UkagakaForAndroid a) {
		FrameLayout fl = (FrameLayout) a.findViewById(R.id.fl);
		List texts = new ArrayList();
		for (int i = 0; i < fl.getChildCount(); i++) {
			if (fl.getChildAt(i) instanceof BalloonView) {
				texts.add(((BalloonView) fl.getChildAt(i)).getText());
			}
		}
		return texts;
	}

	@Test
	public void firstStartUnpacksDefaultGhostPlaysOnBootAndTalks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the battery state the activity reads on resume
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

		UkagakaForAndroid a = Robolectric.buildActivity(UkagakaForAndroid.class).setup().get();
		idle(15);
		assertEquals("andosan", a.currentGhost.getGhostName());
		assertTrue(new File(AppPreferences.getDataFolderPath(), "ghost/andosan/ghost/master/andosan.dic").isFile());
		assertEquals(1, a.getKeyLaunchTime());
		List texts = balloonTexts(a);
		assertEquals("Hello, I am Ando.", texts.get(0));
		assertEquals("And I am Suke.", texts.get(1));

		((EditText) a.findViewById(R.id.text_communicatebox)).setText("hi");
		a.onButtonClick_communicatebox(null);
		idle(10);
		assertEquals("You said: hi", balloonTexts(a).get(0));
	}
}
