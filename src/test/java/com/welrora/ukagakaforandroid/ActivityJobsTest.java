package com.welrora.ukagakaforandroid;

import static com.welrora.ukagakaforandroid.UkagakaForAndroidTest.balloonTexts;
import static com.welrora.ukagakaforandroid.UkagakaForAndroidTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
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

	private static DialogFragment shown(UkagakaForAndroid a, String tag) {
		idle(1);
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f;
	}

	/** A touch on the sakura's head (surfaces.txt: Head 20,10-80,60); held, it is a long press. */
	private static void touchHead(UkagakaForAndroid a, int holdMs) {
		ShellView v = a.surfaces[0];
		float x = 50 * v.regionScale, y = 35 * v.regionScale;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (holdMs == 0) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else {
			idle(holdMs / 1000 + 1);
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
		}
		idle(5);
	}

	private static void clickChoice(UkagakaForAndroid a, String label) {
		TextView text = (TextView) ((BalloonView) ((ViewGroup) a.findViewById(R.id.fl)).getChildAt(1)).getChildAt(0);
		Spanned s = (Spanned) text.getText();
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(label)) {
				span.onClick(text);
			}
		}
		idle(5);
	}

	@Test
	public void talkTouchChoicesInputBoxSelectionDialogAndMacros() {
		UkagakaForAndroid a = start().get();
		// an empty send from the text box still sends OnCommunicate, with no text
		a.onButtonClick_communicatebox(null);
		idle(5);
		assertEquals("You said:", said(a));

		touchHead(a, 0);
		assertEquals("You touched me.", said(a));

		// the long-press dialog's buttons send emulated mouse events
		touchHead(a, 1000);
		shown(a, "onlongpressdialog").getDialog().findViewById(R.id.button_wheelup1).performClick();
		idle(5);
		assertEquals("Round and round.", said(a));
		touchHead(a, 1000);
		shown(a, "onlongpressdialog").getDialog().findViewById(R.id.button_doubleclick).performClick();
		idle(5);
		assertTrue(said(a), said(a).startsWith("What is it?"));

		// a choice in the balloon; the ghost opens its input box, whose text comes back as OnUserInput
		clickChoice(a, "My name");
		assertEquals("What is your name?", said(a));
		UserInputDialog2 input = (UserInputDialog2) shown(a, "dlguserinput");
		input.input.setText("Kim");
		input.getDialog().findViewById(R.id.ok_btn).performClick();
		idle(5);
		assertEquals("Nice to meet you, Kim.", said(a));

		// with the setting on, the choices come in the selection dialog
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_selection_dialog", true).commit();
		touchHead(a, 1000);
		shown(a, "onlongpressdialog").getDialog().findViewById(R.id.button_doubleclick).performClick();
		idle(5);
		shadowOf((AlertDialog) shown(a, "dlguserselection").getDialog()).clickOnItem(0);
		idle(5);
		assertEquals("I am only a placeholder, but I listen.", said(a));
		// the ghost opens the communicate box; what is typed there is talk (OnCommunicate)
		UserInputDialog talk = (UserInputDialog) shown(a, "dlgcommunicate");
		talk.userInput.setText("hi");
		talk.getDialog().findViewById(R.id.ok_btn).performClick();
		idle(5);
		assertEquals("You said: hi", said(a));

		// with the setting on, a single tap opens the touch menu
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("singletap_touchmenu", true).commit();
		touchHead(a, 0);
		shown(a, "onlongpressdialog").getDialog().findViewById(R.id.close_button).performClick();

		// key macros: register in the setmacro dialog, press the button
		a.onButtonClick_RegisterMacro(null);
		MacroEditDialog macros = (MacroEditDialog) shown(a, "setmacrodialog");
		macros.macroField2.setText("x y");
		macros.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		TextView button = (TextView) a.findViewById(R.id.button_Macro02);
		assertTrue(button.getText().toString().endsWith("x y"));
		button.performClick();
		idle(5);
		assertEquals("Key y.", said(a));
	}

	@Test
	public void menusOpenWhatTheyNameAndExitAsksFirst() {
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
		shadowOf((AlertDialog) shown(a, "menudialog").getDialog()).clickOnItem(6);
		shown(a, "aboutdialog").dismiss();

		// the drawer holds the text box and the macro buttons
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		drawer.openDrawer(a.findViewById(R.id.navigation_drawer), false);
		((EditText) a.findViewById(R.id.text_communicatebox)).setText("yo");
		a.onButtonClick_communicatebox(null);
		idle(5);
		assertEquals("You said: yo", said(a));

		// back asks first; no keeps the app, yes lets the ghost say goodbye and closes
		a.onBackPressed();
		((AlertDialog) shown(a, "confirmexitdialog").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(5);
		assertTrue(!a.isFinishing());
		a.onBackPressed();
		((AlertDialog) shown(a, "confirmexitdialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2);
		assertEquals("Bye for now.", said(a));
		idle(10);
		assertTrue(a.isFinishing());
	}

	private static void answer(UkagakaForAndroid a, android.app.FragmentManager fm, String tag, int button) {
		idle(1);
		((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getButton(button).performClick();
		idle(1);
	}

	@Test
	public void settingsDataFolderAndSpeechAreUsedOnTheNextStart() {
		ActivityController<UkagakaForAndroid> c = start();
		UkagakaForAndroid a = c.get();
		String oldFolder = AppPreferences.getDataFolderPath();
		// the device has a speech recogniser and the user allows the microphone
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "speech";
		recognizer.serviceInfo.name = "speech.Service";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

		shadowOf(a).clickMenuItem(R.id.action_settings);
		ActivityController<Preferences> pc = Robolectric.buildActivity(Preferences.class, shadowOf(a).getNextStartedActivity()).setup();
		Preferences p = pc.get();
		idle(1);
		PreferenceScreen screen = p.settingsFragment.getPreferenceScreen();
		((EditTextPreference) screen.findPreference("balloon_textsize")).setText("21");
		// speech: the tick asks first, then the microphone permission; refused, the tick goes
		CheckBoxPreference speech = (CheckBoxPreference) screen.findPreference("speech_recognizing");
		for (int grant : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
			speech.setChecked(true);
			speech.getOnPreferenceClickListener().onPreferenceClick(speech);
			answer(a, p.getFragmentManager(), "confirmspeechrecognizing", DialogInterface.BUTTON_POSITIVE);
			assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
			if (grant == PackageManager.PERMISSION_GRANTED) {
				shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
			}
			p.onRequestPermissionsResult(200, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { grant });
			assertEquals(grant == PackageManager.PERMISSION_GRANTED, speech.isChecked());
		}
		// the data folder: confirm, go up one folder in the picker, take it
		Preference folder = screen.findPreference("datafolder_path");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		answer(a, p.getFragmentManager(), "changedatapath", DialogInterface.BUTTON_POSITIVE);
		shadowOf((AlertDialog) ((DialogFragment) p.getFragmentManager().findFragmentByTag("selectdatapath")).getDialog()).clickOnItem(0);
		answer(a, p.getFragmentManager(), "selectdatapath", DialogInterface.BUTTON_POSITIVE);
		pc.pause().stop().destroy();
		c.pause().stop().destroy();

		a = start().get();
		String newFolder = new File(oldFolder).getParent();
		assertEquals(newFolder, AppPreferences.getDataFolderPath());
		assertTrue(new File(newFolder, "ghost/andosan/ghost/master/andosan.dic").isFile());
		assertEquals("Hello, I am Ando.", said(a));
		assertEquals(21f, ((TextView) ((BalloonView) ((ViewGroup) a.findViewById(R.id.fl)).getChildAt(1)).getChildAt(0)).getTextSize(), 0.01);
		// what the recogniser hears reaches the ghost
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello there")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		idle(5);
		assertEquals("You said: hello there", said(a));
	}

	@Test
	public void batteryEventsAndBottleLogWhilePaused() {
		ActivityController<UkagakaForAndroid> c = start();
		UkagakaForAndroid a = c.get();
		battery(20);
		idle(5);
		assertEquals("My battery is low.", said(a));

		// paused, the service plays the bundled bottle log after a while
		c.pause();
		Intent timer = shadowOf(app).getNextStartedService();
		while (!"timer_start".equals(timer.getAction())) {
			timer = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(UkagakaForAndroidService.class, timer).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UkagakaForAndroidService.BOTTLE_DELAY));
		idle(10);
		assertEquals("Good night.", said(a));
	}
}
