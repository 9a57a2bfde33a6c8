package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Engine of the ghost wallpaper. The ghost is loaded in the background (InitGhostTask), its
 * scripts play on three shell and balloon slots through a SakuraScriptPlayer, and every frame
 * (DelayedRunner) the shells and the balloon text are drawn on the wallpaper's canvas over the
 * background image, placed per the wallpaper settings. Taps inside the collision areas of the
 * shown surfaces (HitArea) reach the ghost as mouse events.
 */
public class GhostWallpaperEngine extends WallpaperService.Engine {
	/** Milliseconds between two frames while the wallpaper is visible. */
	static final int FRAME_INTERVAL = 100;
	/** Inner space between a balloon's border and its text. */
	private static final int BALLOON_PADDING = 12;

	final GhostWallpaperService wallpaper;
	SakuraScriptPlayer engine = null;
	ShellView[] surfaces = null;
	BalloonView[] balloons = null;
	GhostManager narStore = null;
	ShellGhost ghost = null;
	/** Ghost that LoadGhostTask opens next. */
	String ghostName = null;
	float scale = 1.0f;
	/** Set when the player is to be resumed (boot, timers, message speed) once wakeDelay has passed. */
	boolean reloadPending = false;
	/** Milliseconds still to wait before a pending resume. */
	int wakeDelay = 0;

	private final Handler handler = new Handler();
	private final Runnable drawRunner = new DelayedRunner(this);
	private final BroadcastReceiver batteryReceiver = new BatteryReceiver3(this);
	private final SecondaryLifecycleCallback shellListener = new ShellListener2(this);
	private SurfaceHolder holder = null;
	private boolean visible = false;
	private int batteryStatus = -1;
	private int batteryLevel = 0;
	/** Surface -> its collision areas in surface pixels; path holds the surface id. */
	private final Map shortcutMap = new Hashtable();
	/** Where each slot's shell was drawn in the last frame, null if it shows none. */
	private final Rect[] shellRects = new Rect[3];
	private String backgroundPath = null;
	private Bitmap background = null;
	private long lastTapTime = 0;
	private HitArea lastTapArea = null;
	/** InitGhostTask or LoadGhostTask; until it has ended, its end resumes the player. */
	private AsyncTask loading = null;

	GhostWallpaperEngine(GhostWallpaperService service) {
		service.super();
		wallpaper = service;
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
		// The player and the background tasks read the settings.
		AppPreferences.init(wallpaper.getApplicationContext());

		// One image pixel of a shell per density-independent pixel, as for the balloon text.
		scale = wallpaper.getResources().getDisplayMetrics().density;
		surfaces = new ShellView[3];
		balloons = new BalloonView[3];
		for (int i = 0; i < 3; i++) {
			surfaces[i] = new ShellView(wallpaper.getApplicationContext(), i);
			balloons[i] = new BalloonView(wallpaper.getApplicationContext(), i);
		}
		newPlayer();

		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent battery = wallpaper.getApplicationContext().registerReceiver(batteryReceiver, batteryFilter);
		if (battery != null) {
			batteryStatus = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		}

		startBackgroundTask();
	}

	@Override
	public void onDestroy() {
		visible = false;
		handler.removeCallbacks(drawRunner);
		try {
			wallpaper.getApplicationContext().unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
		}
		// The end callback unloads the ghost and ShellListener2.onStop lets the player go.
		if (engine != null) {
			engine.clearScripts();
			engine.stopTimeout();
			engine.setLifecycleCallback(shellListener);
			engine.setPendingEnd(true);
			engine.stopScript();
		}
		super.onDestroy();
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
		super.onSurfaceCreated(surfaceHolder);
		holder = surfaceHolder;
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		super.onSurfaceChanged(surfaceHolder, format, width, height);
		holder = surfaceHolder;
		// Shown by the settings for the screen-size layout.
		PrefUtil.putLong2(wallpaper, "display_width", width);
		PrefUtil.putLong2(wallpaper, "display_height", height);
		drawFrame();
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
		visible = false;
		handler.removeCallbacks(drawRunner);
		holder = null;
		super.onSurfaceDestroyed(surfaceHolder);
	}

	/** A player on the views with no ghost yet: the ghost set on it boots when it is resumed. */
	private void newPlayer() {
		engine = new SakuraScriptPlayer(wallpaper);
		engine.setViews(surfaces, balloons);
		engine.setLifecycleCallback(shellListener);
	}

	/**
	 * Hidden, the player's clock stops; shown again, the player is resumed on the next frame.
	 * While a ghost is loading, the task's end resumes it.
	 */
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		visible = isVisible;
		if (isVisible) {
			if (engine != null && ghost != null && loading.getStatus() == AsyncTask.Status.FINISHED) {
				// The wallpaper follows the ghost last run in the app.
				narStore.reload();
				String last = narStore.getLastRunGhost();
				if (last != null && !last.equalsIgnoreCase(ghost.getGhostId()) && narStore.contains(last)) {
					ghostName = last;
					// The old player stops; a new one holds the old ghost with its script reset, so the
					// next ghost's OnGhostChanged waits in the queue past LoadGhostTask's reset and
					// plays when the player is run on resume.
					engine.clearScripts();
					engine.stopTimeout();
					newPlayer();
					engine.setGhost(ghost);
					engine.reset();
					loading = new LoadGhostTask(this).execute(new Void[0]);
				} else {
					reloadPending = true;
				}
			}
			drawFrame();
		} else {
			handler.removeCallbacks(drawRunner);
			if (engine != null) {
				engine.stopTimeout();
			}
		}
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tapAt(event.getX(), event.getY(), event.getEventTime());
		}
		super.onTouchEvent(event);
	}

	/**
	 * A tap inside a collision area of a shown surface is a click on it, a second one on the same
	 * area within the double-tap time a double click. Taps elsewhere belong to the home screen.
	 */
	private boolean tapAt(float x, float y, long time) {
		if (engine == null) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			Rect placed = shellRects[i];
			if (placed == null || !placed.contains((int) x, (int) y)) {
				continue;
			}
			int sx = (int) ((x - placed.left) / scale);
			int sy = (int) ((y - placed.top) / scale);
			HitArea area = findHitArea(surfaces[i], sx, sy);
			if (area == null) {
				continue;
			}
			if (area == lastTapArea && time - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
				lastTapArea = null;
				return engine.dispatchMouseDoubleClick(i, sx, sy, area.name, 0);
			}
			lastTapArea = area;
			lastTapTime = time;
			return engine.dispatchMouseButton(i, sx, sy, area.name, 0);
		}
		return false;
	}

	private HitArea findHitArea(ShellView view, int x, int y) {
		Surface shell = view.surface;
		if (shell == null) {
			return null;
		}
		// A surface built after extractShortcutMap (the cache dropped it) gets its areas here.
		List areas = (List) shortcutMap.get(shell);
		if (areas == null) {
			areas = collectHitAreas(shell, view.surfaceId);
			shortcutMap.put(shell, areas);
		}
		for (Iterator it = areas.iterator(); it.hasNext();) {
			HitArea area = (HitArea) it.next();
			if (area.bounds.contains(x, y)) {
				return area;
			}
		}
		return null;
	}

	private List collectHitAreas(Surface shell, String surfaceId) {
		List areas = new ArrayList();
		if (shell != null && shell.compositePatches != null) {
			for (Iterator it = shell.compositePatches.values().iterator(); it.hasNext();) {
				Region r = (Region) it.next();
				if (r.disabled || r.name == null) {
					continue;
				}
				areas.add(new HitArea(this, r.left, r.top, r.left + r.width, r.top + r.height, r.name, surfaceId));
			}
		}
		return areas;
	}

	final void startBackgroundTask() {
		loading = new InitGhostTask(this).execute(new Void[0]);
	}

	final void initStore() {
		narStore = new GhostManager(wallpaper.getApplicationContext());
	}

	/**
	 * Copies assets/andosan.zip to the external files dir as andosan.nar and installs it. An
	 * IOException leaves it uninstalled. initStore must run first.
	 */
	final void extractDefaultNar() {
		AssetManager assetManager = wallpaper.getAssets();
		try {
			InputStream zipData = assetManager.open("andosan.zip");
			File zipPath = new File(wallpaper.getExternalFilesDir(null), "andosan.nar");
			NarUtil.copyAndMd5(zipData, new FileOutputStream(zipPath));
			narStore.install("andosan", zipPath.getPath());
		} catch (IOException e) {
		}
	}

	/**
	 * Creates files/saori and links the packaged libssu.so there as ssu.dll.
	 */
	final void linkSaoriLibrary() {
		File saoriPath = new File(wallpaper.getFilesDir(), "saori");
		if ((saoriPath.exists() && saoriPath.isDirectory()) || saoriPath.mkdirs()) {
			String ssuLib = wallpaper.getFilesDir().getParent() + "/lib/libssu.so";
			String ssuLink = saoriPath.getAbsolutePath() + "/ssu.dll";
			if (!new File(ssuLink).exists()) {
				try {
					Runtime.getRuntime().exec("ln -s " + ssuLib + " " + ssuLink).waitFor();
				} catch (IOException e) {
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Loads the ghost the app ran last, or the default ghost, and hands it to the player.
	 */
	final void loadGhost() {
		String name = narStore.getLastRunGhost();
		ShellGhost loaded = null;
		if (name != null) {
			try {
				loaded = narStore.getShellGhost(name);
			} catch (Exception e) {
			}
		}
		if (loaded == null) {
			loaded = narStore.getShellGhost("andosan");
		}
		engine.setGhost(loaded);
		ghost = loaded;
	}

	/**
	 * Collects the collision areas of every surface of the ghost's shell, so taps can be matched
	 * without building them while drawing.
	 */
	final void extractShortcutMap(Ghost g) {
		shortcutMap.clear();
		Set ids = g.surfaceSet.getSurfaceIds();
		if (ids == null) {
			return;
		}
		for (Iterator it = ids.iterator(); it.hasNext();) {
			String id = (String) it.next();
			Surface shell = g.surfaceSet.getSurface(id);
			if (shell != null) {
				shortcutMap.put(shell, collectHitAreas(shell, id));
			}
		}
	}

	/**
	 * One frame: resumes the player when due, draws on the wallpaper's surface and schedules the
	 * next frame while visible.
	 */
	final void drawFrame() {
		handler.removeCallbacks(drawRunner);
		if (reloadPending && engine != null && ghost != null) {
			if (wakeDelay > 0) {
				wakeDelay -= FRAME_INTERVAL;
			} else {
				reloadPending = false;
				engine.stopTimeout();
				engine.onResume();
				// LoadGhostTask resets the player without running it, as InitGhostTask does.
				engine.run();
			}
		}
		SurfaceHolder surfaceHolder = holder;
		if (surfaceHolder != null) {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas();
				if (canvas != null) {
					drawFrame(canvas);
				}
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
		if (visible) {
			handler.postDelayed(drawRunner, FRAME_INTERVAL);
		}
	}

	/**
	 * Background image (or black), then the shells from the ghost's corner leftwards with their
	 * bottoms aligned (slot 0 rightmost), then each slot's balloon above its shell. The
	 * screen-size layout uses the whole canvas; the custom layout an area of the set size at the
	 * set right and bottom margins, with the ghost at its own margins inside it.
	 */
	final void drawFrame(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		canvas.drawColor(Color.BLACK);
		Bitmap image = loadBackground();
		if (image != null) {
			canvas.drawBitmap(image, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		Rect area = new Rect(0, 0, width, height);
		int ghostRight = width;
		int ghostBottom = height;
		if (!AppPreferences.getWallpaperLayout().equals("1")) {
			int areaWidth = AppPreferences.getWallpaperWidth() > 0 ? AppPreferences.getWallpaperWidth() : width;
			int areaHeight = AppPreferences.getWallpaperHeight() > 0 ? AppPreferences.getWallpaperHeight() : height;
			area.right = width - AppPreferences.getWallpaperMarginRight();
			area.bottom = height - AppPreferences.getWallpaperMarginBottom();
			area.left = area.right - areaWidth;
			area.top = area.bottom - areaHeight;
			ghostRight = area.right - AppPreferences.getWallpaperMarginGhostRight();
			ghostBottom = area.bottom - AppPreferences.getWallpaperMarginGhostBottom();
		}

		int right = ghostRight;
		for (int i = 0; i < 3; i++) {
			shellRects[i] = null;
			if (surfaces == null || !surfaces[i].hasSurface()) {
				continue;
			}
			ShellView view = surfaces[i];
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			view.layout(0, 0, w, h);
			shellRects[i] = new Rect(right - w, ghostBottom - h, right, ghostBottom);
			canvas.save();
			canvas.translate(right - w, ghostBottom - h);
			view.draw(canvas);
			canvas.restore();
			right -= w;
		}

		for (int i = 0; balloons != null && i < 3; i++) {
			drawBalloon(canvas, i, area, ghostRight, ghostBottom);
		}
	}

	/**
	 * The balloon is half the area wide, its right edge on the right edge of the slot's shell
	 * (or the ghost's corner) and its bottom on the shell's top, kept inside the area.
	 */
	private void drawBalloon(Canvas canvas, int slot, Rect area, int ghostRight, int ghostBottom) {
		BalloonView balloon = balloons[slot];
		String text = balloon.getText();
		if (balloon.getVisibility() != View.VISIBLE || text.length() == 0) {
			return;
		}
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(AppPreferences.getWallpaperTextsize() * 4 * wallpaper.getResources().getDisplayMetrics().density);
		int balloonWidth = Math.max(area.width() / 2, 4 * BALLOON_PADDING);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, balloonWidth - 2 * BALLOON_PADDING)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		int balloonHeight = layout.getHeight() + 2 * BALLOON_PADDING;

		Rect shell = shellRects[slot];
		int right = Math.max(shell != null ? shell.right : ghostRight, area.left + balloonWidth);
		int bottom = shell != null ? shell.top : ghostBottom;
		int top = Math.max(bottom - balloonHeight, area.top);
		RectF box = new RectF(right - balloonWidth, top, right, top + balloonHeight);

		Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		boxPaint.setColor(Color.WHITE);
		canvas.drawRoundRect(box, BALLOON_PADDING, BALLOON_PADDING, boxPaint);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setColor(Color.GRAY);
		canvas.drawRoundRect(box, BALLOON_PADDING, BALLOON_PADDING, boxPaint);
		canvas.save();
		canvas.translate(box.left + BALLOON_PADDING, box.top + BALLOON_PADDING);
		layout.draw(canvas);
		canvas.restore();
	}

	/**
	 * The image chosen in the settings, decoded again when another one is chosen; null when
	 * none is set or the file is gone.
	 */
	private Bitmap loadBackground() {
		String path = PrefUtil.getString2(wallpaper.getApplicationContext(), "pref_wallpaper_background");
		if (path == null || !new File(path).exists()) {
			backgroundPath = null;
			background = null;
		} else if (!path.equals(backgroundPath)) {
			backgroundPath = path;
			background = BitmapFactory.decodeFile(path);
		}
		return background;
	}

	/** 電池状態をSHIORIに通知（ACTION_BATTERY_CHANGEDに反応） */
	final void runBatteryEvents(Intent battery) {
		if (battery == null) {
			return;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		String[] arg = new String[4];
		StringBuffer detail = new StringBuffer();
		arg[0] = String.valueOf(level);
		arg[1] = String.valueOf(-1);
		if (level <= 100 && level >= 70) {
			detail.append("high");
		} else if (level < 70 && level > 30) {
			detail.append("mid");
		} else if (level <= 30 && level > 5) {
			detail.append("low");
		} else if (level <= 5) {
			detail.append("critical");
		} else {
			detail.append("unknown");
		}
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		arg[2] = charging ? "online" : "offline";
		if (charging) {
			detail.append(",charging");
		}
		arg[3] = detail.toString();

		if (engine != null) {
			engine.sendEvent("OnBatteryNotify", arg);
			boolean wasCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
			boolean wasDischarging = batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING;
			if (wasCharging && (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
				engine.sendEvent("OnBatteryChargingStop", arg);
			} else if (wasDischarging && charging) {
				engine.sendEvent("OnBatteryChargingStart", arg);
			}
			if (batteryLevel > 30 && level <= 30) {
				engine.sendEvent("OnBatteryLow", arg);
			} else if (batteryLevel > 5 && level <= 5) {
				engine.sendEvent("OnBatteryCritical", arg);
			}
		}
		batteryStatus = status;
		batteryLevel = level;
	}
}
