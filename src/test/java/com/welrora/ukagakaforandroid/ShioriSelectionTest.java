/*
 * Builds throwaway ghost folders in a temporary directory and checks which engine each factory
 * picks for them. ghost() writes descript.txt and empty marker files, select() parses descript.txt
 * once and hands the same map to the app factory and then the widget factory, and check() compares
 * both class simple names. The last test sends an OnBoot request to the engine chosen for a ghost
 * with no engine and expects 204 from each factory's pick.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Engine selection as Ghost.loadConfig (app) and ShellGhost.loadConfig (widget, wallpaper) do
 * it: the ghost's descript.txt read by DescriptParser, then selectShiori on ghost/master/.
 * Classes are compared by simple name, so the Java-engine branches (Yaya, YayaOnWidget,
 * AyaEngine) need no compile-time reference here.
 */
@RunWith(RobolectricTestRunner.class)
public class ShioriSelectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx = RuntimeEnvironment.getApplication();

	/** A ghost folder whose descript.txt has the given shiori entry (null: none) and markers. */
	private String ghost(String shiori, String... markers) throws Exception {
		// The root's current entry count makes the folder name, so calls within one test get
		// ghost0, ghost1 and so on instead of reusing a folder.
		File master = tmp.newFolder("ghost" + tmp.getRoot().list().length, "ghost", "master");
		Files.write(new File(master, "descript.txt").toPath(),
				("charset,Shift_JIS\r\nname,test\r\n" + (shiori == null ? "" : "shiori," + shiori + "\r\n")).getBytes("Shift_JIS"));
		// Markers are empty files, so only their names in ghost/master count.
		for (String m : markers) new File(master, m).createNewFile();
		// Ends in a slash because callers append file names directly, as in dir + "descript.txt".
		return master.getAbsolutePath() + "/";
	}

	private String[] select(String shiori, String... markers) throws Exception {
		String dir = ghost(shiori, markers);
		Map descript = new DescriptParser(dir + "descript.txt").parse();
		// Index 0 is the app factory's pick and index 1 the widget factory's, which is the order
		// check() reads them in.
		return new String[] {
				ShioriFactory.getInstance().selectShiori(dir, descript, ctx).getClass().getSimpleName(),
				WidgetShioriFactory.getInstance().selectShiori(dir, descript, ctx).getClass().getSimpleName() };
	}

	private void check(String app, String widget, String shiori, String... markers) throws Exception {
		String[] got = select(shiori, markers);
		// Names the inputs in a failure, e.g. "shiori=null markers=kawarirc.kis".
		String what = "shiori=" + shiori + " markers=" + String.join(",", markers);
		assertEquals(what, app, got[0]);
		assertEquals(what, widget, got[1]);
	}

	@Test
	public void shioriValueNamesTheEngine() throws Exception {
		check("SatoriPosixShiori", "SatoriPosixShioriOnWidget", "satori.dll");
		check("SatoriPosixShiori", "SatoriPosixShioriOnWidget", "ssu.dll");
		check("Yaya", "YayaOnWidget", "yaya.dll");
		check("Aya5", "Aya5OnWidget", "aya5.dll");
		check("Misaka", "MisakaOnWidget", "misaka.dll");
		check("AyaEngine", "AyaEngine", "aya.dll");
		// The value wins over marker files; unknown names and other cases get FallbackShiori.
		check("Misaka", "MisakaOnWidget", "misaka.dll", "kawarirc.kis");
		check("FallbackShiori", "FallbackShiori", "kawari.dll", "kawarirc.kis");
		check("FallbackShiori", "FallbackShiori", "SATORI.DLL");
	}

	@Test
	public void markerFilesNameTheEngineWhenShioriIsMissingOrGeneric() throws Exception {
		check("Kawari", "KawariOnWidget", null, "kawarirc.kis");
		check("SatoriPosixShiori", "SatoriPosixShioriOnWidget", null, "satori.dll");
		check("Kawari7", "Kawari7OnWidget", "shiori.dll", "kawari.ini");
		check("Yaya", "YayaOnWidget", null, "yaya.dll");
		check("Aya5", "Aya5OnWidget", "shiori.dll", "aya5.txt");
		check("Misaka", "MisakaOnWidget", null, "misaka.dll");
		check("AyaEngine", "AyaEngine", null, "aya.dll");
		// First marker in the factory's order wins.
		check("Kawari", "KawariOnWidget", null, "aya.dll", "kawarirc.kis");
		check("Kawari7", "Kawari7OnWidget", "shiori.dll", "yaya.dll", "kawari.ini");
	}

	@Test
	public void ghostWithoutEngineAnswersThroughFallbackShiori() throws Exception {
		// A generic shiori value with no marker files leaves neither factory anything to match.
		String dir = ghost("shiori.dll");
		Map descript = new DescriptParser(dir + "descript.txt").parse();
		for (Shiori shiori : new Shiori[] { ShioriFactory.getInstance().selectShiori(dir, descript, ctx),
				WidgetShioriFactory.getInstance().selectShiori(dir, descript, ctx) }) {
			assertEquals("FallbackShiori", shiori.getClass().getSimpleName());
			HttpResponse resp = new HttpResponse(new BufferedReader(new StringReader(
					shiori.request(NativeShioriTest.ghostRequest("OnBoot", "master")))));
			assertEquals(204, resp.getStatusCode());
			// Each engine is unloaded after its check before the next one is tried.
			shiori.unload2();
		}
	}
}
