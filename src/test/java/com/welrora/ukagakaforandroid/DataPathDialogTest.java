/*
 * Checks under Robolectric that picking a subfolder in the data-folder picker, then confirming,
 * saves that subfolder's path under the "datafolder_path" preference. The test puts a ghost
 * descript under the current data folder and opens the Preferences activity. It then shows the
 * picker on a cache folder holding one subfolder, taps the second entry and presses the positive
 * button. Finally it reads the saved path back from the default shared preferences. The main
 * looper is idled after each step, so each dialog is on screen before the next step touches it.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataPathDialogTest {
	@Test
	public void pickedFolderBecomesTheDataFolder() throws Exception {
		// Runs before getDataFolderPath is asked, because the descript below is placed under the
		// folder it reports.
		AppPreferences.init(RuntimeEnvironment.getApplication());
		// the settings screen lists the installed ghosts
		File descript = new File(AppPreferences.getDataFolderPath(), "ghost/andosan/ghost/master/descript.txt");
		descript.getParentFile().mkdirs();
		Files.write(descript.toPath(), "name,Andosan\r\n".getBytes("UTF-8"));
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		// The picker starts on a folder inside the activity's cache dir that holds only "sub", so
		// its list has exactly two entries.
		File dir = new File(p.getCacheDir(), "data");
		new File(dir, "sub").mkdirs();
		DataPathDialog.newInstance(p, dir).show(p.getFragmentManager(), "selectdatapath");
		// Idling commits the fragment transaction, so getLatestDialog returns the picker rather
		// than nothing.
		shadowOf(Looper.getMainLooper()).idle();
		// ".." then "sub/": the picker opens on the folder tapped
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new File(dir, "sub").getPath(), PreferenceManager.getDefaultSharedPreferences(p).getString("datafolder_path", null));
	}
}
