package com.welrora.ukagakaforandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.welrora.ukagakaforandroid.UkagakaForAndroidWidget.UkagakaForAndroidWidgetService;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widget driven as the launcher and the system drive it: the widget is added
 * (APPWIDGET_UPDATE), its buttons are clicked (their PendingIntents fire), the update alarm goes
 * off, the battery changes; the widget is read back from the host's view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.HostAppWidgetManager.class)
public class WidgetTest {

	/** The host shows what updateAppWidget(ComponentName, ...) sends to all of the provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/** As the system does, a partial update merges into its copy of each widget (the one a rebuilt widget comes from). */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			Map<Integer, ?> infos = ReflectionHelpers.getField(this, "widgetInfos");
			for (int id : ids) {
				RemoteViews cached = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
				cached.mergeRemoteViews(views);
				updateAppWidget(id, cached);
			}
		}
	}

	/** OnBoot talks in both scopes, OnBatteryLow answers; everything else has nothing to say. */
	private static final String DIC = "request\n{\n"
			+ "\t_crlf = CHR(13) + CHR(10)\n"
			+ "\t_v = \"\"\n"
			+ "\tif STRSTR(_argv[0], \"ID: OnBoot\" + _crlf, 0) >= 0 {\n\t\t_v = \"\\0\\s[0]Hello from the widget\\1\\s[10]Kero here\\e\"\n\t}\n"
			+ "\tif STRSTR(_argv[0], \"ID: OnBatteryLow\" + _crlf, 0) >= 0 {\n\t\t_v = \"\\0\\s[0]Battery low\\e\"\n\t}\n"
			+ "\tif _v == \"\" {\n\t\t\"SHIORI/3.0 204 No Content\" + _crlf + _crlf\n\t}\n"
			+ "\telse {\n\t\t\"SHIORI/3.0 200 OK\" + _crlf + \"Charset: UTF-8\" + _crlf + \"Value: \" + _v + _crlf + _crlf\n\t}\n"
			+ "}\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager host;
	private int widgetId;
	private int delivered;
	private ServiceController<UkagakaForAndroidWidgetService> running;

	@Before
	public void setUp() throws Exception {
		// Robolectric registers manifest receivers like runtime ones; on the target SDK a manifest
		// receiver gets only broadcasts aimed at it, which deliver() hands over.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof UkagakaForAndroidWidget) app.unregisterReceiver(w.broadcastReceiver);
		}
		// The system's sticky battery state, read by the service when it is created.
		app.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING));

		File ghost = new File(app.getExternalFilesDir(null), "ghost/widgetghost");
		File master = new File(ghost, "ghost/master");
		File shell = new File(ghost, "shell/master");
		new File(master, "profile").mkdirs(); // it has run before: OnBoot, not OnFirstBoot
		shell.mkdirs();
		new File(app.getExternalFilesDir(null), "ghost/andosan").mkdirs(); // no default ghost to unpack
		write(new File(master, "descript.txt"), "charset,UTF-8\r\nname,Widget ghost\r\nsakura.name,Sakura\r\nkero.name,Kero\r\nshiori,aya.dll\r\n");
		write(new File(master, "aya.txt"), "charset,UTF-8\r\ndic,widget.dic\r\n");
		write(new File(master, "widget.dic"), DIC);
		write(new File(shell, "descript.txt"), "charset,UTF-8\r\nname,Shell\r\n");
		png(new File(shell, "surface0.png"), 40, 60, Color.BLUE);
		png(new File(shell, "surface10.png"), 40, 60, Color.GREEN);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ghost_on_widget", "widgetghost").commit();

		host = shadowOf(AppWidgetManager.getInstance(app));
		widgetId = host.createWidget(UkagakaForAndroidWidget.class, R.layout.main_widget);
	}

	@After
	public void tearDown() {
		stopService();
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static void png(File f, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		b.setPixel(0, 0, Color.MAGENTA); // the top-left pixel's colour is the transparent key
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Intent battery(int level, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	private View widget(int id) {
		return host.getViewFor(widgetId).findViewById(id);
	}

	private String text(int id) {
		TextView v = (TextView) widget(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private Bitmap shellImage() {
		ImageView v = (ImageView) widget(R.id.widget_shell01);
		return v.getVisibility() == View.VISIBLE ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Broadcasts aimed at the provider reach a new provider instance, as the system delivers them. */
	private void deliver() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		while (delivered < sent.size()) {
			Intent i = sent.get(delivered++);
			if (i.getComponent() != null && i.getComponent().getClassName().equals(UkagakaForAndroidWidget.class.getName())) {
				new UkagakaForAndroidWidget().onReceive(app, i);
			}
		}
		idle(0);
	}

	private void click(int id) {
		widget(id).performClick();
		deliver();
	}

	/** The update alarm goes off. */
	private void alarm() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		deliver();
		// The provider forwards it to the service's receiver, which gets no broadcast aimed at a component.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent forwarded = sent.get(sent.size() - 1);
		assertEquals("com.welrora.ukagakaforandroid.UPDATE_WIDGET", forwarded.getAction());
		assertNull(forwarded.getComponent());
		idle(0);
	}

	/** The service the provider asked for, created and started; the system lists it as running. */
	private UkagakaForAndroidWidgetService startedService() throws Exception {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UkagakaForAndroidWidgetService.class.getName(), started.getComponent().getClassName());
		running = Robolectric.buildService(UkagakaForAndroidWidgetService.class, started).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, UkagakaForAndroidWidgetService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		return running.get();
	}

	/** Runs the background load and the player until the ghost's first balloon has text. */
	private void awaitTalk(UkagakaForAndroidWidgetService s, String expected) throws Exception {
		for (int i = 0; i < 500 && !s.balloons[0].getText().contains(expected); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertTrue(s.balloons[0].getText(), s.balloons[0].getText().contains(expected));
		idle(3000); // rest of the script
	}

	/** The system ends the service the provider asked to stop. */
	private void stopService() {
		if (running != null && !running.get().destroyed) running.destroy();
		running = null;
	}

	@Test
	public void startRunsTheWidgetGhostInTheWidgetAndStopEndsIt() throws Exception {
		assertEquals(app.getString(R.string.widget_servicestop), text(R.id.widget_text01));

		click(R.id.button_widget_reload); // START_WIDGET
		UkagakaForAndroidWidgetService service = startedService();
		assertEquals(app.getString(R.string.widget_loadghost), text(R.id.widget_text01));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // stops the service's own refresh timer
		awaitTalk(service, "Hello from the widget");
		assertEquals("widgetghost", service.currentGhost.getGhostId());
		assertEquals(app.getString(R.string.widget_loadghost), text(R.id.widget_text01));

		alarm(); // UPDATE_WIDGET: provider -> the service's receiver -> widget refresh
		assertEquals("Hello from the widget\n", text(R.id.widget_text03));
		assertEquals("Kero here\n", text(R.id.widget_text02));
		assertNull(text(R.id.widget_text01));
		// laid out at the provider's declared minimum size (250dp x 180dp): the talk, the ghost and one row of buttons fit
		View root = host.getViewFor(widgetId);
		float dp = app.getResources().getDisplayMetrics().density;
		root.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * dp), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (180 * dp), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		assertTrue(widget(R.id.widget_shell01).getHeight() > 40 * dp);
		assertTrue(widget(R.id.widget_text03).getBottom() <= widget(R.id.widget_shell01).getHeight());
		for (int id : new int[] { R.id.button_widget_startapp, R.id.button_widget_reload, R.id.button_widget_stop }) {
			assertEquals(1, ((TextView) widget(id)).getLineCount());
		}
		Bitmap shells = shellImage(); // two 40x60 shells side by side at 30%
		assertEquals(24, shells.getWidth());
		assertEquals(18, shells.getHeight());
		assertEquals(Color.GREEN, shells.getPixel(6, 9)); // slot 1 on the left
		assertEquals(Color.BLUE, shells.getPixel(18, 9));

		// A battery change reaches the ghost; with the screen back on, the service's own timer
		// (first tick after 3 s) shows the answer without an alarm.
		app.sendBroadcast(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING));
		awaitTalk(service, "Battery low");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		for (int i = 0; i < 200 && !"Battery low\n".equals(text(R.id.widget_text03)); i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertEquals("Battery low\n", text(R.id.widget_text03));

		// Reload: the running service is stopped and a new one loads the ghost again.
		click(R.id.button_widget_reload);
		assertNotNull(shadowOf(app).getNextStoppedService());
		stopService();
		service = startedService();
		awaitTalk(service, "Hello from the widget");
		alarm();
		assertEquals("Hello from the widget\n", text(R.id.widget_text03));

		click(R.id.button_widget_stop);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(UkagakaForAndroidWidgetService.class.getName(), stopped.getComponent().getClassName());
		stopService();
		assertEquals(app.getString(R.string.widget_servicestop), text(R.id.widget_text01));
		assertNull(text(R.id.widget_text03));
		assertNull(shellImage());
	}

	@Test
	public void scaleButtonsStayInBoundsPersistAndResizeTheShell() throws Exception {
		click(R.id.button_widget_reload);
		UkagakaForAndroidWidgetService service = startedService();
		awaitTalk(service, "Hello from the widget");
		alarm();
		assertEquals(24, shellImage().getWidth());

		click(R.id.button_widget_scaleplus);
		assertEquals(40, PrefUtil.getLong2(app, "widget_shellscale"));
		alarm();
		assertEquals(32, shellImage().getWidth());
		assertEquals(24, shellImage().getHeight());

		for (int i = 0; i < 5; i++) click(R.id.button_widget_scaleminus);
		assertEquals(10, PrefUtil.getLong2(app, "widget_shellscale")); // never below 10
		alarm();
		assertEquals(8, shellImage().getWidth());

		PrefUtil.putLong2(app, "widget_shellscale", 1000);
		click(R.id.button_widget_scaleplus);
		click(R.id.button_widget_scaleplus);
		assertEquals(1000, PrefUtil.getLong2(app, "widget_shellscale")); // 1010 is pulled back
	}

	@Test
	public void visibilityToggleAndStartApp() throws Exception {
		assertEquals(View.VISIBLE, widget(R.id.layout_buttons).getVisibility());
		click(R.id.widget_shell01); // tapping the ghost or its text toggles the buttons
		assertEquals(View.GONE, widget(R.id.layout_buttons).getVisibility());
		click(R.id.widget_text02);
		assertEquals(View.VISIBLE, widget(R.id.layout_buttons).getVisibility());
		click(R.id.widget_text01);
		// The choice persists: a new APPWIDGET_UPDATE (e.g. after a reboot) keeps the buttons hidden.
		int second = host.createWidget(UkagakaForAndroidWidget.class, R.layout.main_widget);
		assertEquals(View.GONE, host.getViewFor(second).findViewById(R.id.layout_buttons).getVisibility());

		click(R.id.button_widget_startapp);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UkagakaForAndroid.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void buttonsStillWorkWhenTheLauncherRebuildsTheWidget() throws Exception {
		click(R.id.widget_shell01); // hides the buttons
		host.reconstructWidgetViewAsIfPhoneWasRotated(widgetId); // e.g. the launcher restarts
		click(R.id.widget_text01);
		assertEquals(View.VISIBLE, widget(R.id.layout_buttons).getVisibility());

		click(R.id.button_widget_reload);
		UkagakaForAndroidWidgetService service = startedService();
		awaitTalk(service, "Hello from the widget");
		alarm();
		host.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		assertEquals("Hello from the widget\n", text(R.id.widget_text03));
		click(R.id.button_widget_stop);
		assertNotNull(shadowOf(app).getNextStoppedService());
		stopService();
		host.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		assertEquals(app.getString(R.string.widget_servicestop), text(R.id.widget_text01));
		click(R.id.button_widget_reload);
		startedService();
	}
}
