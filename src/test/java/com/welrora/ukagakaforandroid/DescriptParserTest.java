package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * descript.txt read the way Ghost.loadConfig reads it: names and engine of a ghost folder.
 */
public class DescriptParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String dir, String text, String charset) throws Exception {
		File master = tmp.newFolder(dir, "ghost", "master");
		Files.write(new File(master, "descript.txt").toPath(), text.getBytes(charset));
		return master.getAbsolutePath() + "/descript.txt";
	}

	@Test
	public void readsNamesAndEngineInTheNamedCharset() throws Exception {
		// Shift_JIS by default; "//" lines are comments; only the first comma splits.
		Map sjis = new DescriptParser(write("a", "// comment,x\r\ncharset,Shift_JIS\r\nname,さくら\r\n"
				+ "sakura.name,さくら\r\nkero.name,うにゅう\r\nshiori , kawari.dll \r\nhomeurl,http://x/a,b\r\n", "Shift_JIS")).parse();
		assertEquals("さくら", sjis.get("name"));
		assertEquals("うにゅう", sjis.get("kero.name"));
		assertEquals("kawari.dll", sjis.get("shiori"));
		assertEquals("http://x/a,b", sjis.get("homeurl"));
		assertFalse(sjis.containsKey("// comment"));
		// A charset entry switches the decoding (here UTF-8 with a BOM and LF line ends).
		Map utf8 = new DescriptParser(write("b", "\uFEFFcharset,UTF-8\nname,ゴースト\nshiori,yaya.dll\n", "UTF-8")).parse();
		assertEquals("ゴースト", utf8.get("name"));
		assertEquals("yaya.dll", utf8.get("shiori"));
		assertEquals("UTF-8", utf8.get("charset"));
		// A missing descript throws, which Ghost.loadConfig turns into loadError.
		try {
			new DescriptParser(tmp.getRoot() + "/none/descript.txt").parse();
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
