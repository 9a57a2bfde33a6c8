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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GhostWallpaperTest {
	private static final int W = 300;
	private static final int H = 400;
	private static final int RED = Color.rgb(220, 0, 0);

	// OnBoot says hello, OnMouseDown names the collision touched, everything else is 204.
	private static final String DIC = "request\n{\n"
			+ "\t_crlf = CHR(13) + CHR(10)\n"
			+ "\t_s = STRSTR(_argv[0], \"ID: \", 0) + 4\n"
			+ "\t_id = SUBSTR(_argv[0], _s, STRSTR(_argv[0], _crlf, _s) - _s)\n"
			+ "\t_v = \"\"\n"
			+ "\tif _id == \"OnBoot\" {\n\t\t_v = \"\\0\\s[0]Hello wallpaper\\e\"\n\t}\n"
			+ "\tif _id == \"OnMouseDown\" {\n"
			+ "\t\t_p = STRSTR(_argv[0], \"Reference4: \", 0) + 12\n"
			+ "\t\t_v = \"\\0\" + SUBSTR(_argv[0], _p, STRSTR(_argv[0], _crlf, _p) - _p) + \" touched\\e\"\n\t}\n"
			+ "\tif _v == \"\" {\n\t\t\"SHIORI/3.0 204 No Content\" + _crlf + \"Charset: UTF-8\" + _crlf + _crlf\n\t}\n"
			+ "\telse {\n\t\t\"SHIORI/3.0 200 OK\" + _crlf + \"Charset: UTF-8\" + _crlf + \"Value: \" + _v + _crlf + _crlf\n\t}\n"
			+ "}\n";

	private Context app;
	private final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	private final SurfaceHolder holder = new BitmapHolder(frame);

	/** The default ghost as if unpacked earlier: AYA dictionary, a 40x60 red surface 0 with a Head collision on its top half. */
	@Before
	public void writeGhost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File ghost = new File(app.getExternalFilesDir(null), "ghost/andosan");
		File master = new File(ghost, "ghost/master");
		File shell = new File(ghost, "shell/master");
		master.mkdirs();
		shell.mkdirs();
		write(new File(master, "descript.txt"), "charset,UTF-8\nname,Test\nsakura.name,Sakura\nkero.name,Kero\nshiori,aya.dll\n");
		write(new File(master, "aya.txt"), "charset,UTF-8\r\ndic,test.dic\r\n");
		write(new File(master, "test.dic"), DIC);
		write(new File(shell, "descript.txt"), "charset,UTF-8\nname,master\n");
		write(new File(shell, "surfaces.txt"), "surface0\n{\ncollision0,0,0,40,30,Head\n}\n");
		Bitmap png = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		png.eraseColor(RED);
		// The top-left pixel's colour is the transparent one.
		png.setPixel(0, 0, Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(new File(shell, "surface0.png"))) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Booted before, so this start sends OnBoot rather than OnFirstBoot.
		PrefUtil.putLong2(app, "createcount_ghostandosan", 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wallpaper_messagespeed", "100").commit();
	}

	@Test
	public void bootsDrawsPerSettingsAndAnswersTouch() throws Exception {
		GhostWallpaperEngine engine = startEngine();
		engine.drawFrame();
		assertFalse(balloonWithTextAbove(295, 340));
		// 100 ms per step: a second after the start the text is still coming.
		idle(1000);
		String partial = engine.balloons[0].getText();
		assertTrue(partial, partial.length() >= 6 && partial.length() <= 11 && "Hello wallpaper".startsWith(partial));
		idle(2000);
		assertEquals("Hello wallpaper", engine.balloons[0].getText());

		// Screen-size layout: the shell in the bottom-right corner, the balloon with text above it.
		engine.drawFrame();
		assertEquals(RED, frame.getPixel(280, 380));
		assertEquals(Color.BLACK, frame.getPixel(250, 380));
		assertTrue(balloonWithTextAbove(295, 340));

		// A tap on the Head area raises OnMouseDown with its name; the body has no collision.
		touch(engine, 280, 390);
		idle(3000);
		assertEquals("Hello wallpaper", engine.balloons[0].getText());
		touch(engine, 280, 350);
		idle(3000);
		assertEquals("Head touched", engine.balloons[0].getText());

		// Custom layout set in the settings: area 200x300 at margins 10/20, ghost at 5/15 inside it.
		ActivityController<WallpaperSettings> settings = Robolectric.buildActivity(WallpaperSettings.class).setup();
		WallpaperPreferenceFragment fragment = (WallpaperPreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		((ListPreference) fragment.findPreference("wallpaper_layout")).setValue("2");
		String[][] values = {{"wallpaper_size_width", "200"}, {"wallpaper_size_height", "300"}, {"wallpaper_margin_right", "10"},
				{"wallpaper_margin_bottom", "20"}, {"wallpaper_margin_ghost_right", "5"}, {"wallpaper_margin_ghost_bottom", "15"}};
		for (String[] v : values) {
			((ParamReadableEditTextPreference) fragment.findPreference(v[0])).setText(v[1]);
		}
		assertTrue(fragment.findPreference("wallpaper_size_width").isEnabled());
		idle(100);
		// shell now at x 245..285, y 305..365
		assertEquals(RED, frame.getPixel(250, 310));
		assertEquals(Color.BLACK, frame.getPixel(290, 390));
		engine.onDestroy();
	}

	@Test
	public void backgroundPickedInSettingsIsDrawnBehindTheGhost() throws Exception {
		File picture = new File(app.getCacheDir(), "bg.png");
		Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<WallpaperSettings> settings = Robolectric.buildActivity(WallpaperSettings.class).setup();
		WallpaperPreferenceFragment fragment = (WallpaperPreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		Preference background = fragment.findPreference("wallpaper_background");
		background.getOnPreferenceClickListener().onPreferenceClick(background);
		Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		GhostWallpaperEngine engine = startEngine();
		idle(3000);
		engine.drawFrame();
		assertEquals(Color.BLUE, frame.getPixel(10, 10));
		assertEquals(RED, frame.getPixel(280, 380));
		engine.onDestroy();
	}

	/** As the system does it: the service's engine gets a surface of a set size and is shown. */
	private GhostWallpaperEngine startEngine() throws Exception {
		GhostWallpaperService service = Robolectric.buildService(GhostWallpaperService.class).create().get();
		GhostWallpaperEngine engine = (GhostWallpaperEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		engine.onVisibilityChanged(true);
		// The ghost loads on a worker thread; its end is posted to the main thread.
		for (int i = 0; i < 500 && !engine.reloadPending; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(engine.reloadPending);
		assertEquals("andosan", engine.ghost.getGhostId());
		return engine;
	}

	private static void touch(GhostWallpaperEngine engine, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Rows where the balloon's right padding (x) is white, above bottom, hold dark text pixels left of it. */
	private boolean balloonWithTextAbove(int x, int bottom) {
		int rows = 0;
		int dark = 0;
		for (int y = 0; y < bottom; y++) {
			if (frame.getPixel(x, y) != Color.WHITE) {
				continue;
			}
			rows++;
			for (int i = x - 120; i < x - 8; i++) {
				if (Color.red(frame.getPixel(i, y)) < 100) {
					dark++;
				}
			}
		}
		return rows > 10 && dark > 20;
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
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
