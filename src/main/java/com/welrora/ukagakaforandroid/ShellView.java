package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One character (scope) of the ghost: shows the current surface of the shell, plays its
 * animations and reports touches with the name of the collision under the finger.
 */
public class ShellView extends View {
	/** サーフェス（未表示ならnull） */
	Surface surface = null;
	/** 表示中のサーフェスID。"-1"は非表示 */
	String surfaceId = null;
	SurfaceSet surfaceSet = null;
	int scope;

	private Drawable still = null;
	private CallbackAnimationDrawable animation = null;
	private float scale = 1.0f;
	float regionScale = 1.0f;
	float balloonScale = 1.0f;
	private boolean showHitAreas = false;
	private EventFilter uiCallback = null;
	private EventListener longPressCallback = null;
	private final GestureDetector gestureDetector;

	/** bind group id -> Boolean, read from the shell's descript.txt and changed by setOptionByName */
	private Map options = null;
	/** "category,part" -> bind group id */
	private Map optionNames = null;
	private String optionsPath = null;
	private boolean optionsChanged = false;
	private static final Pattern BIND_GROUP = Pattern.compile("^(\\w+)\\.bindgroup(\\d+)\\.(name|default),([^,]*)(?:,([^,]*))?");

	public ShellView(Context context, int scope) {
		super(context);
		this.scope = scope;
		gestureDetector = new GestureDetector(context, new TouchListener());
	}

	/**
	 * A new shell: the surface shown and the bind options read for the old one are dropped.
	 */
	public void setSurfaceSet(SurfaceSet surfaceSet) {
		this.surfaceSet = surfaceSet;
		clear();
		options = null;
		optionNames = null;
		optionsPath = null;
	}

	public void clear() {
		stopAnimation();
		surface = null;
		surfaceId = null;
		still = null;
		invalidate();
	}

	/**
	 * "-1" hides the character. The same id again keeps what is shown and playing, unless a bind
	 * option changed since it was set.
	 */
	public void setSurface(String id) {
		if (id != null && id.equals(surfaceId) && !optionsChanged) return;
		optionsChanged = false;
		stopAnimation();
		surfaceId = id;
		surface = null;
		still = null;
		if (id != null && !id.equals("-1") && surfaceSet != null) {
			surface = surfaceSet.getSurface(id);
			if (surface != null) {
				applyOptions(surface);
				scaleRegions();
				still = surface.buildDrawable(getResources());
			}
		}
		requestLayout();
		invalidate();
	}

	public boolean hasSurface() {
		return surface != null;
	}

	/** Switches the outlines of the collision areas on or off. */
	public void drawHitAreas() {
		showHitAreas = !showHitAreas;
		invalidate();
	}

	/** The unconstrained size of the view is the surface's size times this. */
	public void setScale(float scale) {
		this.scale = scale;
		setRegionScale(scale);
		requestLayout();
	}

	public void setRegionScale(float scale) {
		regionScale = scale;
		scaleRegions();
	}

	public void setBalloonScale(float scale) {
		balloonScale = scale;
	}

	public void setUiEventCallback(EventFilter callback) {
		uiCallback = callback;
	}

	public void setOnLongPressCallback(EventListener callback) {
		longPressCallback = callback;
	}

	/**
	 * Prepares animation id of the current surface, showing its first frame; restartAnimation
	 * plays it. Unknown ids and animations without frames leave the surface as it is.
	 */
	public void playAnimationByName(String id) {
		if (surface == null || id == null || AppPreferences.isDisableAnimation()) return;
		AnimationDrawable frames = surface.getAnimationDrawable(id, getResources());
		if (frames == null || frames.getNumberOfFrames() == 0) return;
		stopAnimation();
		animation = new CallbackAnimationDrawable(frames);
		animation.setCallback(this);
		animation.setListener(new AnimationEnd(animation));
		animation.selectDrawable(0);
		invalidate();
	}

	/** Plays the prepared animation from its first frame; at its end the still image returns. */
	public void restartAnimation() {
		if (animation == null) return;
		animation.stop();
		animation.start();
		invalidate();
	}

	/** A "sometimes" animation, unless one is playing. */
	public void playSpeakMotion() {
		playMotion(0);
	}

	/** A "rarely" animation, unless one is playing. */
	public void playIdleMotion() {
		playMotion(1);
	}

	/** A "talk" animation, unless one is playing. */
	public void playCallMotion() {
		playMotion(2);
	}

	private void playMotion(int interval) {
		if (surface == null || animation != null) return;
		String id = surface.pickAnimationId(interval);
		if (id == null) return;
		playAnimationByName(id);
		restartAnimation();
	}

	/**
	 * Turns the bind group named category,part in the shell's descript.txt on or off; the change
	 * shows when the surface is set again.
	 */
	public void setOptionByName(String category, String part, boolean enabled) {
		loadOptions();
		if (optionNames == null) return;
		Integer group = (Integer) optionNames.get(category + "," + part);
		if (group != null) {
			options.put(group, Boolean.valueOf(enabled));
			optionsChanged = true;
		}
	}

	private void stopAnimation() {
		if (animation != null) {
			animation.stop();
			animation = null;
		}
	}

	private void scaleRegions() {
		if (surface == null) return;
		if (surface.compositePatches != null) {
			for (Iterator it = surface.compositePatches.values().iterator(); it.hasNext();) {
				((Region) it.next()).scale(regionScale);
			}
		}
		if (surface.bindPatches != null) {
			for (Iterator it = surface.bindPatches.values().iterator(); it.hasNext();) {
				((Hitbox) it.next()).scale(regionScale);
			}
		}
	}

	/**
	 * Name of the collision at view position x,y, "" when there is none. Where areas overlap the
	 * lowest id wins; areas of a bind group count only while the group is on.
	 */
	String collisionAt(float x, float y) {
		String found = "";
		int foundId = Integer.MAX_VALUE;
		if (surface == null) return found;
		if (surface.compositePatches != null) {
			for (Iterator it = surface.compositePatches.values().iterator(); it.hasNext();) {
				Region r = (Region) it.next();
				if (r.disabled || (r.surfaceId != -1 && !r.visible)) continue;
				if (r.id < foundId && r.bounds.contains((int) x, (int) y)) {
					found = r.name;
					foundId = r.id;
				}
			}
		}
		if (surface.bindPatches != null) {
			for (Iterator it = surface.bindPatches.values().iterator(); it.hasNext();) {
				Hitbox h = (Hitbox) it.next();
				if (h.disabled || (h.surfaceId != -1 && !h.enabled)) continue;
				if (h.index < foundId && h.points.contains(x, y)) {
					found = h.name;
					foundId = h.index;
				}
			}
		}
		return found;
	}

	/** kind 0 button, 1 double click, 2 wheel, 3 move; x and y in surface pixels. */
	private boolean notifyUi(int kind, MotionEvent e, int delta) {
		if (uiCallback == null) return false;
		return uiCallback.onFilter(scope, kind, (int) (e.getX() / regionScale), (int) (e.getY() / regionScale), delta,
				collisionAt(e.getX(), e.getY()), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (surface == null) return false;
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (surface != null) {
			width = (int) (surface.canvasWidth * scale);
			height = (int) (surface.canvasHeight * scale);
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable shown = (animation != null) ? animation : still;
		if (shown != null) {
			shown.setBounds(0, 0, getWidth(), getHeight());
			shown.draw(canvas);
		}
		if (showHitAreas && surface != null) {
			paintHitAreas(canvas);
		}
	}

	private void paintHitAreas(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		if (surface.compositePatches != null) {
			for (Iterator it = surface.compositePatches.values().iterator(); it.hasNext();) {
				canvas.drawRect(((Region) it.next()).bounds, paint);
			}
		}
		if (surface.bindPatches != null) {
			for (Iterator it = surface.bindPatches.values().iterator(); it.hasNext();) {
				Polygon p = ((Hitbox) it.next()).points;
				Path path = new Path();
				for (int i = 0; i < p.npoints; i++) {
					if (i == 0) path.moveTo(p.xpoints[i] * p.scale, p.ypoints[i] * p.scale);
					else path.lineTo(p.xpoints[i] * p.scale, p.ypoints[i] * p.scale);
				}
				path.close();
				canvas.drawPath(path, paint);
			}
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == animation || super.verifyDrawable(who);
	}

	/**
	 * Sets the options on a surface from the cache; a changed group drops its composed image so
	 * that buildDrawable composes it again.
	 */
	private void applyOptions(Surface surface) {
		loadOptions();
		if (options == null || options.isEmpty()) return;
		boolean changed = false;
		for (Iterator it = options.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int group = ((Integer) entry.getKey()).intValue();
			boolean on = ((Boolean) entry.getValue()).booleanValue();
			ElementGroup current = surface.bindings == null ? null : (ElementGroup) surface.bindings.get(group);
			if ((current != null && current.enabled) != on) {
				surface.setPatchEnabled(group, on);
				changed = true;
			}
		}
		if (changed) {
			surface.pixels = null;
			if (surface.animations != null) {
				for (Iterator it = surface.animations.values().iterator(); it.hasNext();) {
					((Animation2) it.next()).drawable = null;
				}
			}
		}
	}

	/**
	 * Reads this scope's bind groups (sakura., kero., charN.) from the shell's descript.txt once
	 * per shell: .name,category,part and .default,1.
	 */
	private void loadOptions() {
		if (surfaceSet == null || surfaceSet.basePath == null || surfaceSet.basePath.equals(optionsPath)) return;
		optionsPath = surfaceSet.basePath;
		options = new HashMap();
		optionNames = new HashMap();
		String prefix = scope == 0 ? "sakura" : (scope == 1 ? "kero" : "char" + scope);
		File descript = new File(optionsPath, "descript.txt");
		List lines = readLines(descript, "Shift_JIS");
		for (int i = 0; i < lines.size(); i++) {
			if (((String) lines.get(i)).toLowerCase().startsWith("charset,utf-8")) {
				lines = readLines(descript, "UTF-8");
				break;
			}
		}
		for (int i = 0; i < lines.size(); i++) {
			Matcher m = BIND_GROUP.matcher(((String) lines.get(i)).trim());
			if (!m.find() || !m.group(1).equals(prefix)) continue;
			Integer group = Integer.valueOf(m.group(2));
			if (m.group(3).equals("name")) {
				optionNames.put(m.group(4) + "," + m.group(5), group);
			} else {
				options.put(group, Boolean.valueOf(m.group(4).trim().equals("1")));
			}
		}
	}

	private static List readLines(File file, String charset) {
		List lines = new ArrayList();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName(charset)));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				lines.add(line);
			}
		} catch (Exception e) {
			// no descript.txt: no options
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
		return lines;
	}

	/** Shows the still image again when the animation it was set on ends. */
	private class AnimationEnd implements AnimationEndListener {
		private final CallbackAnimationDrawable drawable;

		AnimationEnd(CallbackAnimationDrawable drawable) {
			this.drawable = drawable;
		}

		@Override
		public void onAnimationEnd() {
			if (animation == drawable) {
				stopAnimation();
				invalidate();
			}
		}
	}

	private class TouchListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 設定によりシングルタップでタッチメニューを表示.
			if (AppPreferences.isSingleTapTouchMenu() && longPressCallback != null) {
				onLongPress(e);
				return true;
			}
			return notifyUi(0, e, 0);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return notifyUi(1, e, 0);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return notifyUi(3, e2, 0);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityY) <= Math.abs(velocityX)) return false;
			return notifyUi(2, e2, velocityY < 0 ? 120 : -120);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (longPressCallback != null) {
				longPressCallback.onEvent(scope, collisionAt(e.getX(), e.getY()), (int) (e.getX() / regionScale),
						(int) (e.getY() / regionScale));
			}
		}
	}
}
