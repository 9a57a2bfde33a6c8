package com.welrora.ukagakaforandroid;

import static com.welrora.ukagakaforandroid.UkagakaForAndroidTest.balloonTexts;
import static com.welrora.ukagakaforandroid.UkagakaForAndroidTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The main activity's jobs as a user runs them, on the default ghost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UkagakaForAndroidTest.NoWallpaper.class)
public class ActivityJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<UkagakaForAndroid> start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		battery(80);
		ActivityController<UkagakaForAndroid> c = Robolectric.buildActivity(UkagakaForAndroid.class).setup();
		idle(15);
		return c;
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	private static String said(UkagakaForAndroid a) {
		return (String) balloonTexts(a).get(0);
	}

	private static TextView balloon0(UkagakaForAndroid a) {
		return (TextView) ((BalloonView) ((ViewGroup) a.findViewById(R.id.fl)).getChildAt(1)).getChildAt(0);
	}

	/** The dialog of the fragment shown under tag (fails if none). */
	private static Dialog shown(Activity a, String tag) {
		idle(1);
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Clicks a view (or an AlertDialog button, id < 0) of the dialog under tag. */
	private static void click(Activity a, String tag, int id) {
		Dialog d = shown(a, tag);
		(id < 0 ? ((AlertDialog) d).getButton(id) : d.findViewById(id)).performClick();
		idle(5);
	}

	/** A touch on the sakura's head (surfaces.txt: Head 20,10-80,60); held, it is a long press. */
	private static void touchHead(UkagakaForAndroid a, boolean hold) {
		ShellView v = a.surfaces[0];
		float x = 50 * v.regionScale, y = 35 * v.regionScale;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold) {
			idle(1);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), hold ? MotionEvent.ACTION_CANCEL
				: MotionEvent.ACTION_UP, x, y, 0));
		idle(5);
	}

	@Test
	public void talkTouchChoicesInputBoxesSelectionDialogAndMacros() {
		UkagakaForAndroid a = start().get();
		// an empty send from the text box still sends OnCommunicate, with no text
		a.onButtonClick_communicatebox(null);
		idle(5);
		assertEquals("You said:", said(a));

		touchHead(a, false);
		assertEquals("You touched me.", said(a));
		// the long-press dialog's buttons send emulated mouse events
		touchHead(a, true);
		click(a, "onlongpressdialog", R.id.button_wheelup1);
		assertEquals("Round and round.", said(a));
		touchHead(a, true);
		click(a, "onlongpressdialog", R.id.button_doubleclick);
		assertTrue(said(a), said(a).startsWith("What is it?"));

		// a choice in the balloon; the ghost opens its input box, whose text comes back as OnUserInput
		Spanned s = (Spanned) balloon0(a).getText();
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals("My name")) {
				span.onClick(balloon0(a));
			}
		}
		idle(5);
		assertEquals("What is your name?", said(a));
		((EditText) shown(a, "dlguserinput").findViewById(R.id.user_in)).setText("Kim");
		click(a, "dlguserinput", R.id.ok_btn);
		assertEquals("Nice to meet you, Kim.", said(a));

		// with the setting on, the choices come in the selection dialog
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_selection_dialog", true).commit();
		touchHead(a, true);
		click(a, "onlongpressdialog", R.id.button_doubleclick);
		shadowOf((AlertDialog) shown(a, "dlguserselection")).clickOnItem(0);
		idle(5);
		assertEquals("I am only a placeholder, but I listen.", said(a));
		// then the ghost opens the communicate box: what is typed there is talk (OnCommunicate)
		((EditText) shown(a, "dlgcommunicate").findViewById(R.id.user_in)).setText("hi");
		click(a, "dlgcommunicate", R.id.ok_btn);
		assertEquals("You said: hi", said(a));

		// with the setting on, a single tap opens the touch menu
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("singletap_touchmenu", true).commit();
		touchHead(a, false);
		click(a, "onlongpressdialog", R.id.close_button);

		// key macros: register in the setmacro dialog, press the button; each key goes as OnKeyPress
		a.onButtonClick_RegisterMacro(null);
		((EditText) shown(a, "setmacrodialog").findViewById(R.id.editText_Macro02)).setText("x y");
		click(a, "setmacrodialog", AlertDialog.BUTTON_POSITIVE);
		TextView button = (TextView) a.findViewById(R.id.button_Macro02);
		assertTrue(button.getText().toString().endsWith("x y"));
		button.performClick();
		idle(5);
		assertEquals("Key y.", said(a));
		// two spaces in a row separate keys as one does
		a.onButtonClick_RegisterMacro(null);
		((EditText) shown(a, "setmacrodialog").findViewById(R.id.editText_Macro03)).setText("x  z");
		click(a, "setmacrodialog", AlertDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.button_Macro03).performClick();
		idle(5);
		assertEquals("Key z.", said(a));
	}

	@Test
	public void menusOpenWhatTheyNameAndExitAsksFirst() throws Exception {
		UkagakaForAndroid a = start().get();
		int[] items = { R.id.action_forward, R.id.action_ghostlist, R.id.action_shelllist, R.id.action_dress,
				R.id.action_add_supplements, R.id.action_about };
		String[] tags = { "confirmforwarding", "ghostlistdialog", "shelllistdialog", "dressdialog", "moresupplementdlg",
				"aboutdialog" };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			shown(a, tags[i]).dismiss();
		}
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the menu button's dialog lists the same items
		a.findViewById(R.id.btn2).performClick();
		shadowOf((AlertDialog) shown(a, "menudialog")).clickOnItem(6);
		shown(a, "aboutdialog").dismiss();

		// the drawer holds the text box and the macro buttons
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(a.findViewById(R.id.navigation_drawer), false);
		((EditText) a.findViewById(R.id.text_communicatebox)).setText("yo");
		a.onButtonClick_communicatebox(null);
		idle(5);
		assertEquals("You said: yo", said(a));

		// back asks first; no keeps the app, yes lets the ghost say goodbye and closes
		a.onBackPressed();
		click(a, "confirmexitdialog", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(!a.isFinishing());
		a.onBackPressed();
		click(a, "confirmexitdialog", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Bye for now.", said(a));
		idle(10);
		assertTrue(a.isFinishing());

		// started again in the same process, the closed ghost boots anew rather than changing to itself
		File dic = new File(AppPreferences.getDataFolderPath(), "ghost/andosan/ghost/master/andosan.dic");
		Files.writeString(dic.toPath(), Files.readString(dic.toPath()).replace("\\0\\s[0]Hello, I am Ando.", "\\0\\s[0]\" + _id + \""));
		assertEquals("OnBoot", said(start().get()));
	}

	@Test
	public void settingsDataFolderAndSpeechAreUsedOnTheNextStart() {
		ActivityController<UkagakaForAndroid> c = start();
		UkagakaForAndroid a = c.get();
		String oldFolder = AppPreferences.getDataFolderPath();
		// the device has a speech recogniser
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "speech";
		recognizer.serviceInfo.name = "speech.Service";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

		shadowOf(a).clickMenuItem(R.id.action_settings);
		ActivityController<Preferences> pc = Robolectric.buildActivity(Preferences.class, shadowOf(a).getNextStartedActivity()).setup();
		Preferences p = pc.get();
		PreferenceScreen screen = p.settingsFragment.getPreferenceScreen();
		((EditTextPreference) screen.findPreference("balloon_textsize")).setText("21");
		// speech: the tick asks first, then for the microphone; refused, the tick goes
		CheckBoxPreference speech = (CheckBoxPreference) screen.findPreference("speech_recognizing");
		for (boolean grant : new boolean[] { false, true }) {
			speech.setChecked(true);
			speech.getOnPreferenceClickListener().onPreferenceClick(speech);
			click(p, "confirmspeechrecognizing", AlertDialog.BUTTON_POSITIVE);
			assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
			if (grant) {
				shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
			}
			p.onRequestPermissionsResult(200, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { grant ? 0 : -1 });
			assertEquals(grant, speech.isChecked());
		}
		// the data folder: confirm, go up one folder in the picker, take it
		Preference folder = screen.findPreference("datafolder_path");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		click(p, "changedatapath", AlertDialog.BUTTON_POSITIVE);
		shadowOf((AlertDialog) shown(p, "selectdatapath")).clickOnItem(0);
		click(p, "selectdatapath", AlertDialog.BUTTON_POSITIVE);
		pc.pause().stop().destroy();
		c.pause().stop().destroy();

		a = start().get();
		String newFolder = new File(oldFolder).getParent();
		assertEquals(newFolder, AppPreferences.getDataFolderPath());
		assertTrue(new File(newFolder, "ghost/andosan/ghost/master/andosan.dic").isFile());
		assertEquals("Hello, I am Ando.", said(a));
		assertEquals(21f, balloon0(a).getTextSize(), 0.01);
		// what the recogniser hears reaches the ghost
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello there")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		idle(5);
		assertEquals("You said: hello there", said(a));
	}

	@Test
	public void speechConfirmationStillWorksAfterARotation() {
		start();
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "speech";
		recognizer.serviceInfo.name = "speech.Service";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
		ActivityController<Preferences> pc = Robolectric.buildActivity(Preferences.class).setup();
		CheckBoxPreference speech = (CheckBoxPreference) pc.get().settingsFragment.getPreferenceScreen()
				.findPreference("speech_recognizing");
		speech.setChecked(true);
		speech.getOnPreferenceClickListener().onPreferenceClick(speech);
		// a rotation recreates the settings screen with its open dialog
		pc.recreate();
		click(pc.get(), "confirmspeechrecognizing", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(pc.get()).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void dataFolderChangeStillWorksAfterRotations() {
		start();
		String oldFolder = AppPreferences.getDataFolderPath();
		ActivityController<Preferences> pc = Robolectric.buildActivity(Preferences.class).setup();
		Preference folder = pc.get().settingsFragment.getPreferenceScreen().findPreference("datafolder_path");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		// a rotation recreates the settings screen with its open dialog, each time
		pc.recreate();
		click(pc.get(), "changedatapath", AlertDialog.BUTTON_POSITIVE);
		pc.recreate();
		shadowOf((AlertDialog) shown(pc.get(), "selectdatapath")).clickOnItem(0);
		click(pc.get(), "selectdatapath", AlertDialog.BUTTON_POSITIVE);
		assertEquals(new File(oldFolder).getParent(),
				PreferenceManager.getDefaultSharedPreferences(app).getString("datafolder_path", null));
	}

	@Test
	public void longPressAndMacroDialogsStillWorkAfterTheActivityIsRecreated() {
		ActivityController<UkagakaForAndroid> c = start();
		touchHead(c.get(), true);
		c.get().onButtonClick_RegisterMacro(null);
		((EditText) shown(c.get(), "setmacrodialog").findViewById(R.id.editText_Macro02)).setText("x y");
		// as the system recreates the activity with its open dialogs (e.g. on a change of language)
		c.recreate();
		idle(15);
		click(c.get(), "setmacrodialog", AlertDialog.BUTTON_POSITIVE);
		assertTrue(((TextView) c.get().findViewById(R.id.button_Macro02)).getText().toString().endsWith("x y"));
		click(c.get(), "onlongpressdialog", R.id.button_wheelup1);
		assertEquals("Round and round.", said(c.get()));
	}

	@Test
	public void batteryEventsAndBottleLogWhilePaused() throws Exception {
		ActivityController<UkagakaForAndroid> c = start();
		battery(20);
		idle(5);
		assertEquals("My battery is low.", said(c.get()));

		// paused, the service plays the bundled bottle log after a while
		c.pause();
		Intent timer;
		while (!"timer_start".equals((timer = shadowOf(app).getNextStartedService()).getAction())) {
		}
		Robolectric.buildService(UkagakaForAndroidService.class, timer).create().startCommand(0, 1);
		// the bottle server's stand-in, as the proxy, serves the recent log; then the bundled one plays
		File log = new File(app.getCacheDir(), "recent.log");
		Files.write(log.toPath(), "log\n\nt\t1\tmain\tAndosan\tAndo\tSuke\t0\t\\0\\s[0]Fresh from the bottle.\\e\n".getBytes());
		HttpServer server = BottleServer.start(0, log);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UkagakaForAndroidService.BOTTLE_DELAY));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
		idle(2);
		assertEquals("Fresh from the bottle.", said(c.get()));
		idle(15);
		assertEquals("Good night.", said(c.get()));
	}
}
