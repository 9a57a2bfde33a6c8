/*
 * Starts the main activity under Robolectric with AsyncTasks run inline and checks two paths. The
 * first is first-run unpacking of the default ghost, its OnBoot talk, and a reply to typed input.
 * The second is a .nar moving from a typed URL through the download receiver and the nar folder
 * install to a switch confirmed in the readme dialog. start() seeds storage and battery state and
 * builds the activity, idle() only advances simulated time, and balloonTexts() reads every
 * BalloonView child of the frame. Both tests check the activity's static downloadPaths map.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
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

/**
 * The NoWallpaper shadow applies to every test here, so the activity can be built.
 */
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
			// Any caller asking for the manager gets this exception instead of an instance.
			throw new UnsupportedOperationException("no wallpaper here");
		}
	}

	/**
	 * Simulated time only: e.g. idle(15) runs 150 steps of 100 ms, with no real sleep and no
	 * service starts.
	 */
	static void idle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static List balloonTexts(UkagakaForAndroid a) {
		FrameLayout fl = (FrameLayout) a.findViewById(R.id.fl);
		// Texts come in child order, so index 0 is the first BalloonView; other children are
		// skipped.
		List texts = new ArrayList();
		for (int i = 0; i < fl.getChildCount(); i++) {
			if (fl.getChildAt(i) instanceof BalloonView) {
				texts.add(((BalloonView) fl.getChildAt(i)).getText());
			}
		}
		return texts;
	}

	private static UkagakaForAndroid start() {
		// AsyncTasks run at once on the calling thread, so their work finishes within setup and
		// idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the battery state the activity reads on resume
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

		UkagakaForAndroid a = Robolectric.buildActivity(UkagakaForAndroid.class).setup().get();
		// Fifteen simulated seconds give the unpack and the OnBoot script time to finish.
		idle(15);
		return a;
	}

	@Test
	public void firstStartUnpacksDefaultGhostPlaysOnBootAndTalks() {
		UkagakaForAndroid a = start();
		assertEquals("andosan", a.currentGhost.getGhostName());
		assertTrue(new File(AppPreferences.getDataFolderPath(), "ghost/andosan/ghost/master/andosan.dic").isFile());
		assertEquals(1, a.getKeyLaunchTime());
		List texts = balloonTexts(a);
		assertEquals("Hello, I am Ando.", texts.get(0));
		assertEquals("And I am Suke.", texts.get(1));

		((EditText) a.findViewById(R.id.text_communicatebox)).setText("hi");
		// The button handler is called directly with no view, after the text is set in the box.
		a.onButtonClick_communicatebox(null);
		idle(10);
		assertEquals("You said: hi", balloonTexts(a).get(0));
	}

	@Test
	public void narFromTheNarFolderInstallsAndTheReadmeSwitchesToIt() throws Exception {
		UkagakaForAndroid a = start();
		// the default ghost's archive under another folder name
		File nar = new File(AppPreferences.getDataFolderPath(), "nar/second.nar");
		ZipFile from = new ZipFile(new File(AppPreferences.getDataFolderPath(), "andosan.nar"));
		ZipOutputStream to = new ZipOutputStream(new FileOutputStream(nar));
		for (ZipEntry e : Collections.list(from.entries())) {
			to.putNextEntry(new ZipEntry(e.getName()));
			byte[] data = from.getInputStream(e).readAllBytes();
			if (e.getName().equals("install.txt") || e.getName().equals("ghost/master/descript.txt")) {
				// Lower case is replaced first, then the capitalised form, so both the id and the
				// display name change.
				data = new String(data, "UTF-8").replace("andosan", "second").replace("Andosan", "Second").getBytes("UTF-8");
			}
			to.write(data);
			to.closeEntry();
		}
		to.close();
		from.close();

		// a finished download outside the nar folder is not installed
		File outside = new File(AppPreferences.getDataFolderPath(), "second.nar");
		java.nio.file.Files.copy(nar.toPath(), outside.toPath());
		// The DL_PKG extra makes this look like a download notice, but the file lies outside the
		// nar folder.
		a.onNewIntent(new Intent().setData(Uri.fromFile(outside)).putExtra("DL_PKG", 0));
		idle(5);
		// A null display name shows the ghost was not installed.
		assertEquals(null, a.ghostRepository.getGhostDisplayName("second"));

		// a URL typed in goes to the DownloadManager; its completion notice opens the activity on the file
		a.onStringReceived("http://example.org/files/other.nar");
		// downloadPaths maps a download id to its target path: the URL's last segment placed in
		// the nar folder, here its only entry.
		assertEquals(new File(nar.getParent(), "other.nar").getPath(), UkagakaForAndroid.downloadPaths.valueAt(0));
		// The receiver is built directly and given the completion broadcast carrying the id stored
		// above.
		new UkagakaForAndroid$DownloadReceiver().onReceive(a, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, UkagakaForAndroid.downloadPaths.keyAt(0)));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// posted on a channel the app made, else Android 8+ drops the notice
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(42).getChannelId()));
		Intent open = shadowOf(shadowOf(nm).getNotification(42).contentIntent).getSavedIntent();
		assertTrue(open.hasExtra("DL_PKG"));
		// The entry is removed once its completion has been handled.
		assertEquals(0, UkagakaForAndroid.downloadPaths.size());

		a.installFromNarFolder();
		idle(5);
		assertEquals("Second", a.ghostRepository.getGhostDisplayName("second"));
		ReadmeDialog readme = (ReadmeDialog) a.getFragmentManager().findFragmentByTag("readmedialog");
		// The readme dialog is shown for the newly installed ghost.
		assertEquals("second", readme.shellId);

		((AlertDialog) readme.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Twenty simulated seconds let the switch load the ghost and run its talk.
		idle(20);
		assertEquals("second", a.currentGhost.getGhostName());
		assertEquals("second", a.ghostRepository.getLastRunGhost());
		assertEquals("Hello, I am Ando.", balloonTexts(a).get(0));
	}
}
