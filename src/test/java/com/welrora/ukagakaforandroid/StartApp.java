/*
 * Runs the app under Robolectric and plays the system's part. It seeds storage and battery state,
 * resolves the activity for the launcher or VIEW intent through the manifest, and builds it. It
 * then repeatedly calls run(), which steps the main looper and creates and starts every service
 * the app asked for. With a nar property, the file is served from a local HttpServer, and the test
 * waits for notification 42 and replays its intent into the activity. At the end it prints ghost
 * names and visible balloon texts and renders the window into target/screen.png.
 */
package com.welrora.ukagakaforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as Android would: `mvn -B -q test -Dtest=StartApp [-Dnar=path/to/ghost.nar]`.
 * The host's part only: it resolves the launcher (or, with a .nar, the VIEW intent a browser sends
 * for a link to it, served here over local HTTP) through the manifest, runs the services the app
 * starts and the notification the user taps, prints the balloons and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UkagakaForAndroidTest.NoWallpaper.class)
public class StartApp {
	/**
	 * Controllers are kept by class name, so a service started again is reused and only gets
	 * another startCommand, as a running service would.
	 */
	private final Map<String, ServiceController> services = new HashMap<>();

	/** The system's part: time passes, started services run. */
	private void run(int seconds) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
			// Drains every start request made since the last step, not just one.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
				String name = s.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), s).create());
				}
				// The start id is the step number plus one, e.g. 1 for starts seen in the first
				// step; starts in the same step share it.
				services.get(name).withIntent(s).startCommand(0, i + 1);
			}
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The sticky broadcast (80%, discharging) is in place before the activity exists, so any
		// read during its startup finds it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HttpServer server = null;
		String nar = System.getProperty("nar", "");
		if (!nar.isEmpty()) {
			byte[] data = Files.readAllBytes(new File(nar).toPath());
			// Port 0 lets the system choose a free port, read back below for the URL.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				// Every path under "/" gets the whole file with its exact length.
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
				ex.close();
			});
			server.start();
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/"
					+ new File(nar).getName())).addCategory(Intent.CATEGORY_BROWSABLE);
		}
		// Limiting resolution to the app's own package makes the manifest's intent filters pick
		// the activity.
		intent.setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		// The resolved component is set explicitly so the built activity receives an intent naming
		// itself.
		intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		ActivityController c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(ri.activityInfo.name),
				intent).setup();
		UkagakaForAndroid a = (UkagakaForAndroid) c.get();
		ViewGroup fl = (ViewGroup) a.findViewById(R.id.fl);
		// Polls for at most 60 simulated seconds, treating child 1 of the frame as the first
		// balloon.
		for (int s = 0; s < 60 && ((BalloonView) fl.getChildAt(1)).getText().isEmpty(); s++) {
			run(1); // until the ghost has spoken
		}
		run(3);
		if (server != null) {
			// the user taps the download's notification
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Waits up to 60 seconds for notification id 42 to be posted.
			for (int s = 0; s < 60 && shadowOf(nm).getNotification(42) == null; s++) {
				run(1);
			}
			// The saved intent is what tapping the notification's PendingIntent delivers, and
			// newIntent hands it to the running activity.
			Intent open = shadowOf(shadowOf(nm).getNotification(42).contentIntent).getSavedIntent();
			c.newIntent(open);
			run(10);
			server.stop(0);
		}
		System.out.println("ghosts: " + java.util.Arrays.toString(a.ghostRepository.getGhostNames()) + ", running: "
				+ a.currentGhost.getGhostName());
		for (int i = 0; i < fl.getChildCount(); i++) {
			if (fl.getChildAt(i) instanceof BalloonView && fl.getChildAt(i).getVisibility() == View.VISIBLE) {
				// Child indexes are halved, so children 1 and 3 print as balloons 0 and 1.
				System.out.println("balloon " + i / 2 + ": " + ((BalloonView) fl.getChildAt(i)).getText());
			}
		}
		View screen = a.getWindow().getDecorView();
		// The bitmap matches the window's laid-out size, and native graphics mode makes draw
		// produce real pixels.
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value does not change the output.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
