package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Built-ins of BuiltinFunctions2 (the regular expression ones, ASORT), run from a dictionary.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltinRegexTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// RE_MATCH needs the whole text; RE_SEARCH logs the match and its groups (RE_GETSTR/RE_GETPOS);
	// RE_GREP counts matches; RE_REPLACE with a count; RE_ASEARCHEX lists the matching positions;
	// a pattern that does not compile gives 0 and error 16.
	private static final String DIC = "request\n{\n"
			+ "\t_crlf = CHR(13) + CHR(10)\n"
			+ "\t_v = \"m\" + RE_MATCH(\"abc\", \"a.c\") + RE_MATCH(\"abc\", \"b\")\n"
			+ "\t_v = _v + \",s\" + RE_SEARCH(\"x key=val\", \"([a-z]+)=([a-z]+)\")\n"
			+ "\t_g = RE_GETSTR\n\t_p = RE_GETPOS\n"
			+ "\t_v = _v + \":\" + ARRAYSIZE(_g) + _g[1] + _g[2] + _p[2]\n"
			+ "\t_v = _v + \",g\" + RE_GREP(\"a1b22c333\", \"[0-9]+\") + RE_GETSTR[2]\n"
			+ "\t_v = _v + \",r\" + RE_REPLACE(\"a1b2c3\", \"[0-9]\", \"-\", 2)\n"
			+ "\t_x = RE_ASEARCHEX(\"^b\", \"abc\", \"bcd\", \"bb\")\n"
			+ "\t_v = _v + \",x\" + ARRAYSIZE(_x) + _x[0] + _x[1]\n"
			+ "\t_v = _v + \",e\" + RE_SEARCH(\"abc\", \"(\") + GETLASTERROR\n"
			+ "\t\"SHIORI/3.0 200 OK\" + _crlf + \"Value: \" + _v + _crlf + _crlf\n"
			+ "}\n";

	// ASORT: strings ascending by default, "des" descending, "index" the sorted positions.
	private static final String ASORT_DIC = "request\n{\n"
			+ "\t_a = ASORT(\"\", \"b\", \"c\", \"a\")\n\t_d = ASORT(\"des\", \"b\", \"c\", \"a\")\n"
			+ "\t_i = ASORT(\"index\", \"b\", \"c\", \"a\")\n"
			+ "\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: \" + _a[0] + _a[1] + _a[2] + _d[0] + _d[1] + _d[2]"
			+ " + _i[0] + _i[1] + _i[2] + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n"
			+ "}\n";

	private String value(String dic) throws Exception {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "aya.txt").toPath(), "charset,UTF-8\r\ndic,re.dic\r\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "re.dic").toPath(), dic.getBytes(StandardCharsets.UTF_8));
		Shiori aya = new AyaEngine(dir.getPath() + "/", RuntimeEnvironment.getApplication());
		String res = aya.request("GET SHIORI/3.0\r\nCharset: UTF-8\r\nID: OnBoot\r\n\r\n");
		int p = res.indexOf("Value: ");
		return p < 0 ? res : res.substring(p + 7, res.indexOf("\r\n", p));
	}

	@Test
	public void regexBuiltinsFromDictionary() throws Exception {
		assertEquals("m10,s1:3keyval6,g3333,ra-b-c3,x212,e016", value(DIC));
	}

	// STRFORM copies the text after a field's conversion letter: "$d apples" with 5 gives "5 apples".
	@Test
	public void strformKeepsTextAfterTheField() throws Exception {
		assertEquals("5 apples", value("request\n{\n\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: \""
				+ " + STRFORM(\"$d apples\", 5) + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n}\n"));
	}

	@Test
	public void asortOrders() throws Exception {
		assertEquals("abccba201", value(ASORT_DIC));
	}

	// ERASE that removes nothing (a count of 0, a start past the end) returns the text unchanged.
	@Test
	public void eraseOfNothingKeepsTheText() throws Exception {
		assertEquals("abc,abc,ac", value("request\n{\n\t\"SHIORI/3.0 200 OK\" + CHR(13) + CHR(10) + \"Value: \""
				+ " + ERASE(\"abc\", 1, 0) + \",\" + ERASE(\"abc\", 5, 1) + \",\" + ERASE(\"abc\", 1, 1)"
				+ " + CHR(13) + CHR(10) + CHR(13) + CHR(10)\n}\n"));
	}
}
