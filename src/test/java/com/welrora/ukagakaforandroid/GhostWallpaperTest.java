package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The wallpaper as the system runs it, with the bundled default ghost (surface 0 a 100x160 red
 * oval with Head at 20,10-80,60; surface 10 an 80x80 blue square).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GhostWallpaperTest {
	private static final int W = 480;
	private static final int H = 800;
	private static final int RED = Color.rgb(220, 40, 60);
	private static final int BLUE = Color.rgb(40, 80, 220);

	private Context app;
	private final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	private final SurfaceHolder holder = new BitmapHolder(frame);

	@Before
	public void slowMessages() {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wallpaper_messagespeed", "100").commit();
	}

	@Test
	public void bootsDrawsPerSettingsAndAnswersTouch() throws Exception {
		GhostWallpaperEngine engine = startEngine();
		assertTrue(new File(app.getExternalFilesDir(null), "ghost/andosan/ghost/master/andosan.dic").isFile());
		engine.drawFrame();
		assertFalse(balloonWithText(470, 0, 640));
		// 100 ms per character: a second after the start the first sentence is still coming.
		idle(1000);
		String partial = engine.balloons[0].getText();
		assertTrue(partial, partial.length() >= 3 && partial.length() <= 12 && "Hello, I am Ando.".startsWith(partial));
		idle(3000);
		assertEquals("Hello, I am Ando.", engine.balloons[0].getText());
		assertEquals("And I am Suke.", engine.balloons[1].getText());

		// Screen-size layout: slot 0 in the bottom-right corner, slot 1 left of it, bottoms
		// aligned, each with its balloon above.
		engine.drawFrame();
		assertEquals(RED, frame.getPixel(430, 720));
		assertEquals(BLUE, frame.getPixel(340, 760));
		assertEquals(Color.BLACK, frame.getPixel(250, 780));
		assertTrue(balloonWithText(470, 0, 640));
		assertTrue(balloonWithText(370, 640, 720));

		// Outside every collision nothing is raised; on Head the ghost answers the mouse event.
		touch(engine, 382, 642);
		idle(3000);
		assertEquals("Hello, I am Ando.", engine.balloons[0].getText());
		touch(engine, 430, 670);
		idle(3000);
		assertEquals("You touched me.", engine.balloons[0].getText());

		// Custom layout set in the settings: a 240x400 area at margins 20/40, the ghost at
		// 10/30 inside it, so slot 0 now covers x 350-450, y 570-730.
		WallpaperPreferenceFragment fragment = openSettings().get();
		((ListPreference) fragment.findPreference("wallpaper_layout")).setValue("2");
		String[][] values = {{"wallpaper_size_width", "240"}, {"wallpaper_size_height", "400"}, {"wallpaper_margin_right", "20"},
				{"wallpaper_margin_bottom", "40"}, {"wallpaper_margin_ghost_right", "10"}, {"wallpaper_margin_ghost_bottom", "30"}};
		for (String[] v : values) {
			((ParamReadableEditTextPreference) fragment.findPreference(v[0])).setText(v[1]);
		}
		assertTrue(fragment.findPreference("wallpaper_margin_right").isEnabled());
		idle(100);
		assertEquals(RED, frame.getPixel(357, 650));
		assertEquals(Color.BLACK, frame.getPixel(453, 650));
		assertEquals(Color.BLACK, frame.getPixel(400, 735));
		// its balloon, half the area wide, spans x 330-450 above it
		assertTrue(balloonWithText(445, 450, 570));
		assertEquals(Color.BLACK, frame.getPixel(310, 565));
		assertEquals(Color.BLACK, frame.getPixel(465, 780));
		engine.onDestroy();
	}

	@Test
	public void pickedBackgroundAndTheAppsGhostAreShown() throws Exception {
		File picture = new File(app.getCacheDir(), "bg.png");
		Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SettingsHolder settings = openSettings();
		Preference background = settings.get().findPreference("wallpaper_background");
		background.getOnPreferenceClickListener().onPreferenceClick(background);
		Intent pick = shadowOf(settings.activity.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(settings.activity.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		GhostWallpaperEngine engine = startEngine();
		idle(5000);
		engine.drawFrame();
		assertEquals(Color.GREEN, frame.getPixel(10, 10));
		assertEquals(RED, frame.getPixel(430, 720));

		// Shown again after the app ran another ghost, the wallpaper switches to it.
		File ghosts = new File(app.getExternalFilesDir(null), "ghost");
		copy(new File(ghosts, "andosan"), new File(ghosts, "other"));
		File dic = new File(ghosts, "other/ghost/master/andosan.dic");
		Files.write(dic.toPath(), new String(Files.readAllBytes(dic.toPath()), StandardCharsets.UTF_8)
				.replace("Hello, I am Ando.", "\" + _id + \"").getBytes(StandardCharsets.UTF_8));
		PrefUtil.putString2(app, "lastrunghost", "other");
		PrefUtil.putLong2(app, "createcount_ghostother", 1); // the app ran it once
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 500 && !engine.reloadPending; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("other", engine.ghost.getGhostId());
		idle(4000);
		assertEquals("OnGhostChanged", engine.balloons[0].getText());
		assertEquals(RED, frame.getPixel(430, 720));
		engine.onDestroy();
	}

	@Test
	public void aChoiceTagWithoutIdIsShownAsText() throws Exception {
		// Views off the window let a worker thread play the steps, so a step that never ends fails
		// the test instead of hanging it.
		SakuraScriptPlayer player = new SakuraScriptPlayer(app);
		ShellView[] shells = new ShellView[3];
		BalloonView[] balloons = new BalloonView[3];
		for (int i = 0; i < 3; i++) {
			shells[i] = new ShellView(app, i);
			balloons[i] = new BalloonView(app, i);
		}
		player.setViews(shells, balloons);
		player.enqueue(new String[] { "\\0\\q[Yes]\\e" });
		player.run();
		// One character a step: "[Yes]" takes five.
		Thread step = new Thread(() -> {
			for (int i = 0; i < 5; i++) {
				player.continuePlayback();
			}
		});
		step.setDaemon(true);
		step.start();
		step.join(5000);
		assertFalse(step.isAlive());
		assertEquals("[Yes]", balloons[0].getText());
	}

	/** As the system does it: the service's engine gets a surface of a set size and is shown. */
	private GhostWallpaperEngine startEngine() throws Exception {
		GhostWallpaperService service = Robolectric.buildService(GhostWallpaperService.class).create().get();
		GhostWallpaperEngine engine = (GhostWallpaperEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		// The ghost is unpacked and loaded on a worker thread; its end is posted to the main
		// thread, which shows the wallpaper at once, before that end has run.
		for (int i = 0; i < 1000 && engine.ghost == null; i++) {
			Thread.sleep(20);
		}
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 1000 && !engine.reloadPending; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(engine.reloadPending);
		assertEquals("andosan", engine.ghost.getGhostId());
		return engine;
	}

	private static final class SettingsHolder {
		final ActivityController<WallpaperSettings> activity = Robolectric.buildActivity(WallpaperSettings.class).setup();

		WallpaperPreferenceFragment get() {
			return (WallpaperPreferenceFragment) activity.get().getFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	private static SettingsHolder openSettings() {
		return new SettingsHolder();
	}

	private static void touch(GhostWallpaperEngine engine, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Rows from top to bottom where the balloon's right padding (x) is white hold dark text left of it. */
	private boolean balloonWithText(int x, int top, int bottom) {
		int rows = 0;
		int dark = 0;
		for (int y = top; y < bottom; y++) {
			if (frame.getPixel(x, y) != Color.WHITE) {
				continue;
			}
			rows++;
			for (int i = x - 150; i < x - 8; i++) {
				if (Color.red(frame.getPixel(i, y)) < 100) {
					dark++;
				}
			}
		}
		return rows > 10 && dark > 20;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) {
				copy(f, new File(to, f.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	/** The wallpaper's surface, drawn into a Bitmap. */
	static final class BitmapHolder implements SurfaceHolder {
		private final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public Surface getSurface() { return null; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}
}
