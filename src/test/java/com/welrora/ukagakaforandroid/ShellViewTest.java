/*
 * Places a ShellView loaded with ShellLoadTest's makeShell surfaces in an activity and checks what
 * it draws and what it reports. setUp logs each UI event as "scope,kind,x,y,collision" and each
 * long press as "long " plus the collision name into events, then shows surface 0 and runs the
 * looper so the view is laid out. screenshot draws the view into a bitmap of the view's size, and
 * tap sends a down/up pair separated by a hold time. The tests compare pixels with the colours
 * defined in ShellLoadTest.
 */
package com.welrora.ukagakaforandroid;

import static com.welrora.ukagakaforandroid.ShellLoadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ShellView view;
	List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		view = new ShellView(activity, 0);
		view.setSurfaceSet(load(makeShell(tmp.newFolder("master"))));
		view.setUiEventCallback((scope, kind, x, y, delta, collision, button) ->
				events.add(scope + "," + kind + "," + x + "," + y + "," + collision));
		view.setOnLongPressCallback((scope, collision, x, y) -> events.add("long " + collision));
		// WRAP_CONTENT lets the view take its surface's size, which showsAndSwitchesSurfaces
		// checks as 40x60.
		root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		view.setSurface("0");
		// idle(0) runs pending messages without moving the clock, so the view is laid out before
		// any test.
		idle(0);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Bitmap screenshot() {
		// The bitmap needs the nonzero size from setUp's layout.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	void tap(float x, float y, long holdMs) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t; the up event's time falls holdMs later.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(holdMs);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(400); // past the double-tap timeout
	}

	@Test
	public void showsAndSwitchesSurfaces() {
		assertTrue(view.hasSurface());
		Bitmap shot = screenshot();
		assertEquals(40, shot.getWidth());
		assertEquals(60, shot.getHeight());
		// (20,50) is body colour outside the eye overlay, which covers 10..15.
		assertEquals(BODY, shot.getPixel(20, 50));
		// (12,12) falls inside the 6x6 eye placed at 10,10.
		assertEquals(EYE, shot.getPixel(12, 12)); // element overlay
		assertEquals(Color.TRANSPARENT, shot.getPixel(0, 0)); // key colour of the top-left pixel

		view.setSurface("10");
		idle(0);
		assertEquals(FACE, screenshot().getPixel(20, 50));

		// "-1" clears the surface.
		view.setSurface("-1");
		assertFalse(view.hasSurface());
	}

	@Test
	public void playsAnimationFramesThenTheStillImage() {
		view.playAnimationByName("0");
		view.restartAnimation();
		// Frame 0 draws the 10x10 red surface100 at 0,0, which covers (5,5).
		assertEquals(PATCH, screenshot().getPixel(5, 5)); // frame 0: red patch at 0,0
		// 120 ms is past frame 0's 100 ms.
		idle(120);
		assertEquals(BODY, screenshot().getPixel(5, 5)); // frame 1: the surface itself
		// Another 150 ms brings the total to 270 ms, past both 100 ms frames, so the animation has
		// ended.
		idle(150);
		view.restartAnimation(); // ended: nothing left to restart, the still image stays
		assertEquals(BODY, screenshot().getPixel(5, 5));
		view.playAnimationByName("0");
		view.restartAnimation();
		assertEquals(PATCH, screenshot().getPixel(5, 5));
		view.playAnimationByName("7"); // unknown id leaves the animation as it is
		assertEquals(PATCH, screenshot().getPixel(5, 5));
	}

	@Test
	public void bindOptionShowsItsPartOnceTheSurfaceIsSetAgain() {
		assertEquals(BODY, screenshot().getPixel(5, 5));
		// Hat/Cap is bind group 20, off by default; the change shows only after the surface is
		// cleared and set again.
		view.setOptionByName("Hat", "Cap", true);
		view.setSurface("-1");
		view.setSurface("0");
		idle(0);
		assertEquals(PATCH, screenshot().getPixel(5, 5));
	}

	@Test
	public void tapsReportTheCollisionName() {
		// (15,25) lies inside Head's 10,20-30,40 box and (35,5) lies outside it, so its collision
		// is empty; the 700 ms hold logs only the long press.
		tap(15, 25, 0);
		tap(35, 5, 0);
		tap(20, 30, 700);
		assertEquals(List.of("0,0,15,25,Head", "0,0,35,5,", "long Head"), events);
	}
}
