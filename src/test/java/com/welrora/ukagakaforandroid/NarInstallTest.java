/*
 * Checks NAR archive installation against a data folder under a temporary directory. setUp stores
 * that folder in the "datafolder_path" preference and then calls AppPreferences.init, so every
 * NarUtil and GhostListLoader call in the tests resolves its paths beneath it. The nar helper
 * builds zip archives from name/content pairs, and read returns a file's text so installed
 * contents can be compared. The tests cover reading install.txt fields, installing and listing a
 * ghost, updating an existing ghost, refusing entries that climb out of the target, refusing an
 * empty archive, and listing the nar folder.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NarInstallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	private File data;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		data = tmp.newFolder("data");
		// commit writes synchronously, so the path is already stored when AppPreferences.init runs
		// on the next line.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("datafolder_path", data.getPath()).commit();
		AppPreferences.init(ctx);
	}

	/** name/content pairs */
	private File nar(String name, String... entries) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// Entries come in pairs: index i is the entry name and i + 1 its UTF-8 content, so an odd
		// count would read past the end at i + 1.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// Closing the stream writes the zip's central directory; without it the file could not be
		// read back as an archive.
		zip.close();
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The "directory" value is what readDirectory returns and the folder name the tests install
	 * into; "type" is read back by readInstallField.
	 */
	private static final String INSTALL = "charset,UTF-8\r\ntype,ghost\r\ndirectory,testghost\r\n";
	/**
	 * "name" becomes the ghost's display name and "sakura.name" its descript, as the assertions in
	 * installsGhostArchiveAndListsIt expect.
	 */
	private static final String DESCRIPT = "charset,UTF-8\r\nname,Test Ghost\r\nsakura.name,Tess\r\nshiori,aya.dll\r\n";

	@Test
	public void installsGhostArchiveAndListsIt() throws Exception {
		File nar = nar("t.nar", "install.txt", INSTALL, "ghost/master/descript.txt", DESCRIPT,
				"ghost/master/test.dic", "v1", "shell/master/descript.txt", "name,master\r\n");
		assertEquals("testghost", NarUtil.readDirectory(ctx, nar.getPath()));
		assertEquals("ghost", NarUtil.readInstallField(ctx, nar.getPath(), "type"));
		File ghosts = new File(data, "ghost");
		// installNar takes the archive, the parent folder and the folder name, so the ghost ends
		// up in data/ghost/testghost.
		assertTrue(NarUtil.installNar(ctx, nar.getPath(), ghosts.getPath(), "testghost"));
		// a folder without ghost/master/descript.txt is no ghost
		new File(ghosts, "empty").mkdirs();

		// Only testghost is counted, because the "empty" folder has no ghost/master/descript.txt.
		List list = GhostListLoader.loadGhosts(ctx);
		assertEquals(1, list.size());
		GhostEntry g = (GhostEntry) list.get(0);
		assertEquals("testghost", g.getGhostId());
		assertEquals("Test Ghost", g.getDisplayName());
		assertEquals("Tess", g.getDescript());
		// The dictionary content shows that entries were extracted with their paths under the
		// folder that getPath returns.
		assertEquals("v1", read(new File(g.getPath(), "ghost/master/test.dic")));
	}

	@Test
	public void updateKeepsSavedDataAndEntriesCannotLeaveTheFolder() throws Exception {
		File dir = new File(data, "ghost/testghost");
		assertTrue(NarUtil.installNar(ctx, nar("v1.nar", "install.txt", INSTALL, "ghost/master/descript.txt", DESCRIPT,
				"ghost/master/test.dic", "v1").getPath(), new File(data, "ghost").getPath(), "testghost"));
		// Writes a file that the update archive also carries, to check that the update leaves the
		// existing copy alone.
		Files.write(new File(dir, "ghost/master/aya_variable.cfg").toPath(), "saved".getBytes(StandardCharsets.UTF_8));

		// An update packed in a root folder: the folder is stripped, saved data stays.
		File v2 = nar("v2.nar", "pkg/install.txt", INSTALL, "pkg/ghost/master/test.dic", "v2",
				"pkg/ghost/master/aya_variable.cfg", "fresh");
		// Unlike installNar, installNarPackage takes the ghost id and the target folder before the
		// archive path.
		assertTrue(NarUtil.installNarPackage(ctx, "testghost", dir.getPath(), v2.getPath()));
		assertEquals("v2", read(new File(dir, "ghost/master/test.dic")));
		// test.dic now holds the new "v2", but aya_variable.cfg keeps "saved" even though v2.nar
		// carries "fresh" for it.
		assertEquals("saved", read(new File(dir, "ghost/master/aya_variable.cfg")));

		// Relative to data/ghost/testghost, "../../outside.txt" resolves to data/outside.txt,
		// which is the file checked below.
		File evil = nar("evil.nar", "install.txt", INSTALL, "../../outside.txt", "x");
		assertFalse(NarUtil.installNar(ctx, evil.getPath(), new File(data, "ghost").getPath(), "testghost"));
		assertFalse(new File(data, "outside.txt").exists());
	}

	@Test
	public void emptyArchiveIsRefusedNotACrash() throws Exception {
		// a zip without entries (its end record only), e.g. an archive packed from an empty folder
		File empty = new File(tmp.getRoot(), "empty.nar");
		Files.write(empty.toPath(), Arrays.copyOf(new byte[] { 'P', 'K', 5, 6 }, 22));
		assertEquals(null, NarUtil.readDirectory(ctx, empty.getPath()));
		assertEquals(null, NarUtil.readInstallField(ctx, empty.getPath(), "type"));
		// installNarPlain takes only the archive and a destination folder, with no ghost id.
		assertFalse(NarUtil.installNarPlain(ctx, empty.getPath(), new File(data, "ghost/testghost/shell/s").getPath()));
	}

	@Test
	public void narFolderListsArchivesOnly() throws Exception {
		// Before ensureNarDir creates the nar folder, listNarDirs returns null rather than an
		// empty array.
		assertEquals(null, NarUtil.listNarDirs(ctx));
		NarUtil.ensureNarDir(ctx);
		File dir = new File(data, "nar");
		for (String n : new String[] { "a.nar", "b.ZIP", "readme.txt" }) {
			new File(dir, n).createNewFile();
		}
		// A directory whose name ends in .nar is excluded, so only regular files are listed; the
		// extension match ignores case (b.ZIP is kept) and readme.txt is left out.
		new File(dir, "folder.nar").mkdir();
		String[] list = NarUtil.listNarDirs(ctx);
		// Sorted before comparing, because the order of a directory listing is not fixed.
		Arrays.sort(list);
		assertArrayEquals(new String[] { "a.nar", "b.ZIP" }, list);
	}
}
