/*
 * Drives the overlay service UkagakaForAndroidForward under Robolectric with two generated ghosts
 * whose AYA dictionaries put the event ID into the sakura balloon. Setup writes both ghosts to a
 * temporary data folder, points the preferences at it and resets the ScriptPlayer singleton. It
 * then posts a sticky battery broadcast and starts the service. AsyncTask work is collected in
 * tasks, and idle runs it on one background thread while advancing the main looper 100 ms at a
 * time. Tests act on the window's views or the notification, feed the resulting start commands
 * back with deliverNext, and check layout params, visibility, balloon text and saved preferences.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

/**
 * The overlay service as the activity hands the ghost to it ("start"): notification, overlay window
 * with the ghost, and the window's and the notification's buttons, which come back as start
 * commands. Each test starts with the service running the last-run ghost "first".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UkagakaForAndroidTest.NoWallpaper.class)
public class ForwardServiceTest {

	/**
	 * A fresh folder for each test, so ghosts and data paths never carry over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	ServiceController<UkagakaForAndroidForward> controller;
	UkagakaForAndroidForward service;
	/**
	 * A single thread, so queued load tasks run one at a time in the order they were queued.
	 */
	ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Filled by the overridden AsyncTask executor and drained by idle; synchronized so whichever
	 * thread starts an AsyncTask can add to it.
	 */
	final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<>());

	// Every event the dictionary answers (OnBoot, OnGhostChanged and the given ones) shows its ID
	// in the sakura balloon; other events get no reply.
	static String dic(String... answered) {
		// Each extra ID adds one more alternative; for example, dic("OnClose") yields the
		// condition _id == "OnBoot" || _id == "OnGhostChanged" || _id == "OnClose".
		String also = "";
		for (String id : answered) {
			also += " || _id == \"" + id + "\"";
		}
		// _s points just past "ID: ", and _id runs to the next CRLF, so "ID: OnBoot\r\n" gives
		// OnBoot. The balloon text is then that ID alone, because \0, \s[0] and \e are tags.
		return "request\n{\n"
			+ "\t_crlf = CHR(13) + CHR(10)\n"
			+ "\t_s = STRSTR(_argv[0], \"ID: \", 0) + 4\n"
			+ "\t_id = SUBSTR(_argv[0], _s, STRSTR(_argv[0], _crlf, _s) - _s)\n"
			+ "\tif _id == \"OnBoot\" || _id == \"OnGhostChanged\"" + also + " {\n"
			+ "\t\t\"SHIORI/3.0 200 OK\" + _crlf + \"Charset: UTF-8\" + _crlf + \"Value: \\0\\s[0]\" + _id + \"\\e\" + _crlf + _crlf\n"
			+ "\t}\n\telse {\n\t\t\"SHIORI/3.0 204 No Content\" + _crlf + _crlf\n\t}\n}\n";
	}

	static void text(File f, String s) throws Exception {
		// Creates missing parent folders first, so one call can write anywhere in a ghost tree.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static void ghost(File data, String id, String name, String... answered) throws Exception {
		// Writes the minimal layout the service loads: a ghost descript naming aya.dll, aya.txt,
		// the dictionary, an empty profile, a shell descript and surface 0.
		File dir = new File(data, "ghost/" + id);
		text(new File(dir, "ghost/master/descript.txt"), "charset,UTF-8\r\nname," + name + "\r\nsakura.name," + name
				+ "\r\nkero.name,Kero\r\nshiori,aya.dll\r\n");
		text(new File(dir, "ghost/master/aya.txt"), "charset,UTF-8\r\ndic,test.dic\r\n");
		text(new File(dir, "ghost/master/test.dic"), dic(answered));
		text(new File(dir, "ghost/master/profile"), ""); // booted before: OnBoot, not OnFirstBoot
		text(new File(dir, "shell/master/descript.txt"), "charset,UTF-8\r\nname,master\r\n");
		// A solid 40x60 PNG as surface0, so the shell view has a real image for surface "0".
		Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "shell/master/surface0.png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks are only collected here; nothing loads until idle hands them to the
		// background thread.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Field instance = ScriptPlayer.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Without this reset, a player left over from an earlier test would drive this test's
		// service.
		instance.set(null, null); // the player is a process-wide singleton
		File data = tmp.newFolder("data");
		ghost(data, "first", "First", "OnClose", "OnWindowStateRestore");
		ghost(data, "second", "Second"); // no OnClose talk
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("datafolder_path", data.getPath()).commit();
		// The service opens the last-run ghost, so each test begins with "first".
		PrefUtil.putString2(app, "lastrunghost", "first");
		// the system keeps the battery state as a sticky broadcast
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// The "start" command is the one the activity sends when handing the ghost over.
		startService(new Intent(app, UkagakaForAndroidForward.class).putExtra("forwardIntent", "start"));
	}

	/** Starts the service as the activity's ShellLoadListener does once the permission is granted. */
	void startService(Intent start) {
		controller = Robolectric.buildService(UkagakaForAndroidForward.class, start);
		// Flags 0 and start id 1; idling 4000 ms then lets the ghost load and its OnBoot talk
		// reach the balloon.
		service = controller.create().startCommand(0, 1).get();
		idle(4000);
	}

	/** Lets the clock run on; at each step the load tasks started so far run on a background thread. */
	void idle(long ms) {
		// With ms = 4000 the loop takes 41 steps (t = 0 to 4000 in 100 ms). Each task is waited on
		// with get, and a task's exception becomes an AssertionError that fails the test.
		for (long t = 0; t <= ms; t += 100) {
			try {
				while (!tasks.isEmpty()) {
					background.submit(tasks.remove(0)).get();
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Runs the start command the service sent itself (or a notification button sent). */
	void deliverNext() {
		// The oldest start-service intent not yet taken; a missing one fails the test.
		Intent next = shadowOf(app).getNextStartedService();
		assertNotNull(next);
		// Start id 2 keeps it apart from the first start command.
		controller.withIntent(next).startCommand(0, 2);
		idle(4000);
	}

	WindowManager.LayoutParams window() {
		// Valid while the root view is attached to the window manager with
		// WindowManager.LayoutParams, which the tests read for position and size.
		return (WindowManager.LayoutParams) service.rootView.getLayoutParams();
	}

	/** A drag that starts on v (left of the title's buttons), delivered through the window's root view as Android delivers it. */
	void drag(View v, float dx, float dy) {
		int[] at = new int[2], root = new int[2];
		v.getLocationInWindow(at);
		service.rootView.getLocationInWindow(root);
		// Converts the touch point into root-view coordinates, a quarter of v's width in and half
		// its height down. For v at (100, 20) in a root at (0, 0), 200 wide and 40 high, this
		// gives x = 150 and y = 40.
		float x = at[0] - root[0] + v.getWidth() / 4, y = at[1] - root[1] + v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		service.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// MOVE and UP both land at the offset point, 50 ms apart, so the whole dx and dy is
		// applied in one move.
		service.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		service.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** The next start command some component sent to the overlay service. */
	Intent nextForwardIntent() {
		Intent next;
		do {
			// Skips intents started for other services; the result is null once none are left.
			next = shadowOf(app).getNextStartedService();
		} while (next != null && !UkagakaForAndroidForward.class.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	@Test
	public void appStartStopsOverlayThenForwardItemWithPermissionHandsGhostBackToIt() {
		// the app starts while the overlay runs: it stops the service first, at once
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, UkagakaForAndroidForward.class);
		// Makes the activity see the overlay service as running when it starts.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UkagakaForAndroid activity = Robolectric.buildActivity(UkagakaForAndroid.class).setup().get();
		Intent stopFast = nextForwardIntent();
		assertEquals("stopFast", stopFast.getStringExtra("forwardIntent"));
		// The stop command is delivered by hand to the existing controller; the service must then
		// stop itself.
		controller.withIntent(stopFast).startCommand(0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// Emptied so the activity no longer sees a running overlay and goes on to load the ghost
		// itself.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
		// 15 s so the activity's own ghost load and its queued tasks can finish.
		idle(15000);
		assertEquals("first", activity.currentGhost.getGhostName());

		// forward item: without the permission the overlay-permission screen is asked for
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward));
		idle(500);
		// Tapping the forward item first shows this confirmation, tagged "confirmforwarding".
		OptionDialog dialog = (OptionDialog) activity.getFragmentManager().findFragmentByTag("confirmforwarding");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
		// Until the permission is granted, no start command reaches the overlay service.
		assertNull(nextForwardIntent());
		// the user allows it; the settings screen gives no result, as on a device
		ShadowSettings.setCanDrawOverlays(true);
		// The result is RESULT_CANCELED with no data, yet the test expects the hand-over to
		// happen. So the activity's decision has to rest on the permission state and not on the
		// result code.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		idle(4000);
		assertTrue(activity.isFinishing());

		Intent start = nextForwardIntent();
		assertEquals("start", start.getStringExtra("forwardIntent"));
		// Builds a new controller and service from the intent the activity sent, as the system
		// would.
		startService(start);
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(50, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("forward", n.getChannelId());
		assertNotNull(service.rootView.getParent()); // added to the window manager
		// Shell and balloon views sit in the same frame inside the overlay window.
		assertSame(service.forwardFrame, service.shellViews[0].getParent());
		assertSame(service.forwardFrame, service.balloonViews[0].getParent());
		assertEquals("0", service.shellViews[0].surfaceId);
		assertTrue(service.shellViews[0].hasSurface());
		assertEquals(View.VISIBLE, service.balloonViews[0].getVisibility());
		assertTrue(service.balloonViews[0].getText(), service.balloonViews[0].getText().contains("OnBoot"));
		// The title shows the ghost's name with one leading space.
		assertEquals(" First", service.titleText.getText().toString());
	}

	@Test
	public void titleDragMovesWindowAndScalingButtonResizesAndSavesIt() {
		WindowManager.LayoutParams p = window();
		// Saved before any drag, so each assertion below compares against the starting layout.
		int x = p.x, y = p.y, w = p.width, h = p.height;
		drag(service.titleFrame, 30, 40);
		assertEquals(x + 30, window().x);
		assertEquals(y + 40, window().y);
		assertEquals(w, window().width);
		// Dragging the scale button changes width and height by the drag offsets and stores the
		// new size in the preferences.
		drag(service.scaleButton, -20, 50);
		assertEquals(w - 20, window().width);
		assertEquals(h + 50, window().height);
		assertEquals(w - 20, PrefUtil.getLong2(app, "forward_display_width"));
		assertEquals(h + 50, PrefUtil.getLong2(app, "forward_display_height"));
	}

	@Test
	public void ghostListButtonShowsListAndChoosingSwitchesGhost() {
		service.ghostListButton.performClick();
		// Child 1 of the flipper is the ghost list, and child 0 is the ghost view that returns
		// after a choice.
		assertEquals(1, service.flipper.getDisplayedChild());
		ListView list = service.rootView.findViewById(R.id.listview_ghost_list);
		assertEquals("Second", list.getAdapter().getItem(1));
		// Position 1 is "Second"; the view is null because nothing reads it in this test.
		list.performItemClick(null, 1, 1);
		idle(4000);
		assertEquals(0, service.flipper.getDisplayedChild());
		assertEquals("second", service.currentShell.getGhostName());
		assertEquals(" Second", service.titleText.getText().toString());
		// Switching ghosts sends OnGhostChanged, which the generated dictionary answers with its
		// ID.
		assertTrue(service.balloonViews[0].getText(), service.balloonViews[0].getText().contains("OnGhostChanged"));
		assertEquals("second", PrefUtil.getString2(app, "lastrunghost"));
	}

	@Test
	public void minimiseButtonHidesAndRestoresTheWindow() {
		int h = window().height;
		// The minimise button acts through a start command the service sends to itself, so
		// deliverNext is needed to see its effect.
		service.minimizeButton.performClick();
		deliverNext();
		assertEquals(View.GONE, service.flipper.getVisibility());
		// Minimised, the window shrinks to just its top bar, topOffset high.
		assertEquals(service.topOffset, window().height);
		assertTrue(service.topOffset > 0);
		service.minimizeButton.performClick();
		deliverNext();
		assertEquals(View.VISIBLE, service.flipper.getVisibility());
		assertEquals(h, window().height);
		// On restore the first ghost answers OnWindowStateRestore, and only the ID text remains
		// after the tags.
		assertEquals("OnWindowStateRestore", service.balloonViews[0].getText());
	}

	/** Clicks the notification's button; its PendingIntent comes back as a start command. */
	void clickNotificationButton(int id) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The notification's RemoteViews are inflated into a throwaway parent, so their buttons
		// can be clicked like normal views.
		View v = n.contentView.apply(app, new FrameLayout(app));
		v.findViewById(id).performClick();
		deliverNext();
	}

	@Test
	public void notificationButtonsMinimiseShowFrameInitialiseAndClose() {
		drag(service.titleFrame, 30, 40);
		drag(service.scaleButton, -20, 50);
		WindowManager.LayoutParams moved = window();
		// These buttons are checked in order, so each step starts from the state the previous one
		// left.
		clickNotificationButton(R.id.button_ntf_minimization);
		assertEquals(View.GONE, service.flipper.getVisibility());
		assertEquals(service.topOffset, window().height);
		clickNotificationButton(R.id.button_ntf_disp_frame);
		assertEquals(View.VISIBLE, service.flipper.getVisibility());
		// Showing the frame again brings back the dragged size and position, not the defaults.
		assertEquals(moved.height, window().height);
		assertEquals(moved.x, window().x);
		clickNotificationButton(R.id.button_ntf_initialization);
		assertEquals(0, window().x);
		assertEquals(0, window().y);
		// Initialising puts the window at 0,0 with a width other than the dragged one.
		assertNotEquals(moved.width, window().width);
		clickNotificationButton(R.id.button_ntf_close);
		// "first" answers OnClose, so its close talk is shown before the service stops itself.
		assertTrue(service.balloonViews[0].getText().contains("OnClose"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void closeButtonStopsServiceAlsoForGhostWithoutCloseTalkAndRemovesWindow() {
		// "second" answers only OnBoot and OnGhostChanged, so closing gets 204 No Content and no
		// talk.
		service.changeGhost("second");
		idle(4000);
		service.closeButton.performClick();
		deliverNext();
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// After destroy the root view has no parent, so it has been removed from the window
		// manager.
		assertNull(service.rootView.getParent());
	}

	@Test
	public void quitTagInGhostsScriptStopsService() {
		service.player.enqueueAll(new String[] { "\\0bye\\-" });
		// The script is played right away on the test thread; \- ends it, and after idling the
		// service must have stopped itself.
		service.player.run();
		idle(1000);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void longPressOnGhostHidesFrameAndFrameButtonShowsIt() {
		View shell = service.shellViews[0];
		long t = SystemClock.uptimeMillis();
		shell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Holding for 1000 ms exceeds the platform's long-press timeout, so the UP counts as the
		// end of a long press.
		idle(1000);
		shell.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, service.titleFrame.getVisibility());
		assertEquals(View.GONE, service.scaleButton.getVisibility());
		// A long press hides only the title bar and scale button; the ghost area stays visible.
		assertEquals(View.VISIBLE, service.flipper.getVisibility());
		clickNotificationButton(R.id.button_ntf_disp_frame);
		assertEquals(View.VISIBLE, service.titleFrame.getVisibility());
		assertEquals(View.VISIBLE, service.scaleButton.getVisibility());
	}
}
