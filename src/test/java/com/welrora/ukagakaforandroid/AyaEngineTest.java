package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AyaEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String REQUEST = "GET SHIORI/3.0\r\nCharset: UTF-8\r\nSender: SSP\r\nID: OnBoot\r\n\r\n";

	// Builds the reply from the request's ID, a string + number % number expression, an if/else, a
	// RE_SEARCH, a local variable erased, the last builtin error (CHR of an integer must not set one) and the variable
	// boots, which unload saves and the next load restores.
	private static final String DIC = "request\n{\n"
			+ "\t_crlf = CHR(13) + CHR(10)\n"
			+ "\t_s = STRSTR(_argv[0], \"ID: \", 0) + 4\n"
			+ "\t_id = SUBSTR(_argv[0], _s, STRSTR(_argv[0], _crlf, _s) - _s)\n"
			+ "\tboots = boots + 1\n"
			+ "\t_v = \"n=\" + boots % 100\n"
			+ "\tif _id == \"OnBoot\" {\n\t\t_v = _v + \",boot\"\n\t}\n\telse {\n\t\t_v = _v + \",other\"\n\t}\n"
			+ "\tif RE_SEARCH(_argv[0], \"Sender: S+P\") {\n\t\t_v = _v + \",re\"\n\t}\n"
			+ "\t_x = 1\n\tERASEVAR(\"_x\")\n\t_v = _v + \",x\" + ISVAR(\"_x\")\n"
			+ "\t_v = _v + \",e\" + GETLASTERROR\n"
			+ "\t\"SHIORI/3.0 200 OK\" + _crlf + \"Charset: UTF-8\" + _crlf + \"Value: \" + _id + \":\" + _v + _crlf + _crlf\n"
			+ "}\n"
			+ "unload\n{\n\tbye = \"saved\"\n}\n";

	private File ghost(String dicName, byte[] dic, boolean ayaTxt) throws Exception {
		File dir = tmp.newFolder();
		if (ayaTxt) {
			Files.write(new File(dir, "aya.txt").toPath(), ("charset,UTF-8\r\ndic," + dicName + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		Files.write(new File(dir, dicName).toPath(), dic);
		return dir;
	}

	// As Ghost does: the engine named by descript.txt's shiori entry, on ghost/master/.
	private static Shiori select(File dir, String shiori) {
		java.util.Map descript = new java.util.HashMap();
		descript.put("shiori", shiori);
		return ShioriFactory.getInstance().selectShiori(dir.getPath() + "/", descript, RuntimeEnvironment.getApplication());
	}

	private static String value(String response) {
		int p = response.indexOf("Value: ");
		return p < 0 ? response : response.substring(p + 7, response.indexOf("\r\n", p));
	}

	@Test
	public void requestRunsDictionaryAndUnloadSavesVariables() throws Exception {
		File dir = ghost("test.dic", DIC.getBytes(StandardCharsets.UTF_8), true);
		Shiori aya = select(dir, "aya.dll");
		assertTrue(aya instanceof AyaEngine);
		String res = aya.request(REQUEST);
		assertTrue(res, res.startsWith("SHIORI/3.0 200 OK"));
		assertEquals("OnBoot:n=1,boot,re,x0,e0", value(res));
		assertEquals("OnClose:n=2,other,re,x0,e0", value(aya.request(REQUEST.replace("OnBoot", "OnClose"))));
		aya.unload2();
		String saved = new String(Files.readAllBytes(new File(dir, "aya_variable.cfg").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("boots,2,") && saved.contains("bye,\"saved\","));

		// yaya.dll: same folder, restored variables
		Shiori yaya = select(dir, "yaya.dll");
		assertTrue(yaya instanceof Yaya);
		assertEquals("OnBoot:n=3,boot,re,x0,e0", value(yaya.request(REQUEST)));
	}

	// Strings order by their characters, not by their length.
	@Test
	public void stringComparisonOrdersByContent() throws Exception {
		String dic = "request\n{\n\t_crlf = CHR(13) + CHR(10)\n"
				+ "\t\"SHIORI/3.0 200 OK\" + _crlf + \"Value: \" + (\"b\" > \"a\") + (\"b\" < \"a\") + (\"b\" >= \"aa\") + (\"ab\" <= \"z\") + _crlf + _crlf\n}\n";
		Shiori aya = select(ghost("test.dic", dic.getBytes(StandardCharsets.UTF_8), true), "aya.dll");
		assertEquals("1011", value(aya.request(REQUEST)));
	}

	// A sequential function whose middle section yields nothing still answers from the other sections.
	@Test
	public void sequentialFunctionWithEmptySection() throws Exception {
		String dic = "request\n{\n\t_crlf = CHR(13) + CHR(10)\n"
				+ "\t\"SHIORI/3.0 200 OK\" + _crlf + \"Value: \" + g + _crlf + _crlf\n}\n"
				+ "g : sequential\n{\n\t'a'\n\t--\n\tif 0 {\n\t\t'q'\n\t}\n\t--\n\t'b'\n}\n";
		Shiori aya = select(ghost("test.dic", dic.getBytes(StandardCharsets.UTF_8), true), "aya.dll");
		assertEquals("ab", value(aya.request(REQUEST)));
	}

	@Test
	public void folderWithoutAyaTxtAnswers204() throws Exception {
		File dir = ghost("test.dic", DIC.getBytes(StandardCharsets.UTF_8), false);
		Shiori aya = select(dir, "aya.dll");
		assertEquals("SHIORI/3.0 204 NO CONTENT", aya.request(REQUEST));
	}

	// A mistake disables the engine; the log named in aya.txt tells the author which and where.
	@Test
	public void dictionaryErrorGoesToTheLog() throws Exception {
		File dir = ghost("bad.dic", "request\n{\n\t_x = (1 +\n}\n".getBytes(StandardCharsets.UTF_8), false);
		Files.write(new File(dir, "aya.txt").toPath(), "msglang,english\r\nlog,cracked.log\r\ndic,bad.dic\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("SHIORI/3.0 204 NO CONTENT", select(dir, "aya.dll").request(REQUEST));
		String log = new String(Files.readAllBytes(new File(dir, "cracked.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("bad.dic(3) : error E0019 : The parenthesis () has not been closed."));
	}

	@Test
	public void aycDictionaryAnswersLikePlainOne() throws Exception {
		byte[] plain = DIC.getBytes(StandardCharsets.UTF_8);
		byte[] ayc = new byte[plain.length];
		for (int i = 0; i < plain.length; i++) {
			int b = plain[i] & 0xff;
			ayc[i] = (byte) (((b ^ 0x5a) << 3 & 0xf8) | ((b ^ 0x5a) >> 5 & 7));
		}
		File dir = ghost("test.ayc", ayc, true);
		Shiori aya = select(dir, "aya.dll");
		assertEquals("OnBoot:n=1,boot,re,x0,e0", value(aya.request(REQUEST)));
	}

	// A variable's delimiter is saved as the last field of its line; a space delimiter set by
	// SETDELIM must come back on the next load.
	@Test
	public void spaceDelimiterIsRestored() throws Exception {
		String dic = "request\n{\n\t_r = words[1]\n\twords = \"a b c\"\n\tSETDELIM(words, \" \")\n"
				+ "\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: \" + _r + \",\" + words[2] + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n"
				+ "}\n";
		File dir = ghost("delim.dic", dic.getBytes(StandardCharsets.UTF_8), true);
		Shiori aya = select(dir, "aya.dll");
		assertEquals(",c", value(aya.request(REQUEST)));
		aya.unload2();
		assertEquals("b,c", value(select(dir, "aya.dll").request(REQUEST)));
	}

	// With save.encode on, variables go to an encoded .ays file, multi-byte text included, and come
	// back on the next load.
	@Test
	public void encodedSaveFileIsRestored() throws Exception {
		String dic = "request\n{\n\t_r = word\n\tword = \"\u65e5\u672c\"\n"
				+ "\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: \" + _r + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n}\n";
		File dir = ghost("enc.dic", dic.getBytes(StandardCharsets.UTF_8), false);
		Files.write(new File(dir, "aya.txt").toPath(), "charset,UTF-8\r\nsave.encode,on\r\ndic,enc.dic\r\n".getBytes(StandardCharsets.UTF_8));
		Shiori aya = select(dir, "aya.dll");
		assertEquals("", value(aya.request(REQUEST)));
		aya.unload2();
		assertTrue(new File(dir, "aya_variable.cfg.ays").isFile());
		assertEquals("\u65e5\u672c", value(select(dir, "aya.dll").request(REQUEST)));
	}

	// A %name embed ends at the name (plus its [index] or (arguments)); a later ']' or ')' in the
	// text is just text.
	@Test
	public void embedFollowedByClosingBracketInText() throws Exception {
		String dic = "f\n{\n\t\"x\"\n}\n"
				+ "request\n{\n\tv = \"Emily\"\n\t_w = (\"a\", \"b\")\n"
				+ "\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: [%v san]<%v[0]>(%f is here)%_w[1])\" + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n"
				+ "}\n";
		File dir = ghost("embed.dic", dic.getBytes(StandardCharsets.UTF_8), true);
		assertEquals("[Emily san]<Emily>(x is here)b)", value(select(dir, "aya.dll").request(REQUEST)));
	}

	// Lists combine item by item: (1,2,3) + (10,20,30) gives (11,22,33).
	@Test
	public void listsAddItemByItem() throws Exception {
		String dic = "request\n{\n\t_c = (1, 2, 3) + (10, 20, 30)\n"
				+ "\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: \" + ARRAYSIZE(_c) + \",\" + _c[0] + \",\" + _c[1] + \",\" + _c[2] + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n"
				+ "}\n";
		File dir = ghost("list.dic", dic.getBytes(StandardCharsets.UTF_8), true);
		assertEquals("3,11,22,33", value(select(dir, "aya.dll").request(REQUEST)));
	}

	// An embed that does not parse is a mistake like any other: logged, and the engine is disabled.
	@Test
	public void malformedEmbedIsADictionaryError() throws Exception {
		String dic = "g\n{\n\t\"a%(1 +b\"\n}\n"
				+ "request\n{\n\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: ok\" + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n}\n";
		File dir = ghost("embed.dic", dic.getBytes(StandardCharsets.UTF_8), false);
		Files.write(new File(dir, "aya.txt").toPath(), "msglang,english\r\nlog,cracked.log\r\ndic,embed.dic\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("SHIORI/3.0 204 NO CONTENT", select(dir, "aya.dll").request(REQUEST));
		String log = new String(Files.readAllBytes(new File(dir, "cracked.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("embed.dic(3) : error E0060 : The parenthesis '%()' has not been closed in embedded string."));
	}
}
