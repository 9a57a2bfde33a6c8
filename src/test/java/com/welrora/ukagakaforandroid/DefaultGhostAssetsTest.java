/*
 * Runs the bundled ghost asset through the same steps the activity takes on first start. The
 * data-folder preference is pointed at a temporary folder, and the "andosan.zip" asset is copied
 * to a .nar file. The archive's folder name is read, and the archive is installed under
 * ghost/andosan. The ghost list must then report the ghost's id, name and description, and the
 * install must contain the listed dictionary, shell and readme files. The bottle log must hold
 * three entries, and the about.html asset must have a non-zero first byte.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultGhostAssetsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bundledGhostInstallsAndBottleLogReads() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Stored with commit before AppPreferences.init, so the data folder used below is the
		// temporary root.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("datafolder_path", tmp.getRoot().getPath()).commit();
		AppPreferences.init(ctx);

		// as the activity's extractDefaultGhost does
		File nar = new File(tmp.getRoot(), "andosan.nar");
		// Only the copied file is used; the digest copyAndMd5 produces is not checked here.
		NarUtil.copyAndMd5(ctx.getAssets().open("andosan.zip"), new FileOutputStream(nar));
		assertEquals("andosan", NarUtil.readDirectory(ctx, nar.getPath()));
		// The target name "andosan" matches what readDirectory returned, so the ghost ends up in
		// <root>/ghost/andosan.
		assertTrue(NarUtil.installNar(ctx, nar.getPath(), tmp.getRoot() + "/ghost", "andosan"));
		List ghosts = GhostListLoader.loadGhosts(ctx);
		// This is the only ghost in the data folder, so it is element 0.
		GhostEntry g = (GhostEntry) ghosts.get(0);
		assertEquals("andosan/Andosan/Ando", g.getGhostId() + "/" + g.getDisplayName() + "/" + g.getDescript());
		for (String f : new String[] { "ghost/master/aya.txt", "ghost/master/andosan.dic", "shell/master/surfaces.txt",
				"shell/master/surface0000.png", "shell/master/surface0010.png", "readme.txt" }) {
			assertTrue(f, new File(g.getPath(), f).isFile());
		}

		// The first entry must start with the raw Sakura Script tags, which shows the log is
		// returned unrendered.
		List log = BottleLogReader.readLog(ctx);
		assertEquals(3, log.size());
		assertTrue((String) log.get(0), ((String) log.get(0)).startsWith("\\0\\s[0]Good morning"));
		assertTrue(ctx.getAssets().open("about.html").read() > 0);
	}
}
