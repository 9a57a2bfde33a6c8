/*
 * Sends each SHIORI adapter one request built by ghostRequest and parses its raw reply through
 * HttpResponse, checking the status code, the protocol version and the Charset the adapter is
 * expected to report before unload2. The other two tests feed text straight into HttpResponse: one
 * through its String constructor for status-line parsing, and one through a BufferedReader for
 * header parsing. Together they fix how sparse or malformed replies are read.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every native adapter loads its library (the stubs/shiori_stub.c stand-in on java.library.path),
 * answers a request in Ghost.sendRequest's format with a reply HttpResponse parses, and unloads.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeShioriTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The request exactly as Ghost.sendRequest builds it. */
	static String ghostRequest(String event, String... refs) {
		StringBuilder sb = new StringBuilder("GET SHIORI/3.0\r\nSender: SSP\r\nID: " + event + "\r\nSecurityLevel: local\r\n");
		for (int i = 0; i < refs.length; ++i) sb.append("Reference" + i + ": " + refs[i] + "\r\n");
		return sb.append("\r\n").toString();
	}

	@Test
	public void nativeAdaptersLoadAnswerAndUnload() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String dir = tmp.newFolder("ghost", "master").getAbsolutePath() + "/";
		// Each row pairs an adapter with the Charset its reply must carry: UTF-8 for the two Aya5
		// variants and Shift_JIS for the other eight.
		Object[][] cases = {
				{ new Kawari(dir), "Shift_JIS" }, { new KawariOnWidget(dir), "Shift_JIS" },
				{ new Kawari7(dir), "Shift_JIS" }, { new Kawari7OnWidget(dir), "Shift_JIS" },
				{ new Aya5(dir, ctx), "UTF-8" }, { new Aya5OnWidget(dir, ctx), "UTF-8" },
				{ new Misaka(dir, ctx), "Shift_JIS" }, { new MisakaOnWidget(dir, ctx), "Shift_JIS" },
				{ new SatoriPosixShiori(dir, ctx), "Shift_JIS" }, { new SatoriPosixShioriOnWidget(dir, ctx), "Shift_JIS" } };
		// All ten adapters are built before the loop starts, and each one is unloaded only after
		// its own checks.
		for (Object[] c : cases) {
			Shiori shiori = (Shiori) c[0];
			String name = shiori.getClass().getSimpleName();
			HttpResponse resp = new HttpResponse(new BufferedReader(new StringReader(
					shiori.request(ghostRequest("OnSecondChange", "5", "0", "0", "1")))));
			// The adapter's class name is the assertion message, so a failure shows which adapter
			// replied wrongly.
			assertEquals(name, 204, resp.getStatusCode());
			assertEquals(name, "SHIORI/3.0", resp.protocolVersion);
			assertEquals(name, c[1], resp.getHeader("Charset"));
			shiori.unload2();
		}
	}

	@Test
	public void statusLineRules() {
		// A bare status line without reason phrase or headers still parses; anything that is not
		// "NAME/major.minor code ..." keeps 500 and leaves the version unset.
		HttpResponse ok = new HttpResponse("SHIORI/3.0 200");
		assertEquals(200, ok.getStatusCode());
		assertEquals("SHIORI/3.0", ok.protocolVersion);
		// A space instead of a slash between name and version breaks the NAME/major.minor form.
		HttpResponse bad = new HttpResponse("SHIORI 3.0 204 No Content");
		assertEquals(500, bad.getStatusCode());
		assertEquals(null, bad.protocolVersion);
		// Empty input also leaves the status at 500.
		assertEquals(500, new HttpResponse(new BufferedReader(new StringReader(""))).getStatusCode());
	}

	@Test
	public void headerWithoutSpaceOrValueKeepsItAndTheHeadersAfterIt() {
		HttpResponse resp = new HttpResponse(new BufferedReader(new StringReader(
				"SHIORI/3.0 200 OK\r\nSender:AYA\r\nReference0:\r\nValue: \\0Hi\\e\r\nCharset: UTF-8\r\n\r\n")));
		assertEquals("AYA", resp.getHeader("Sender"));
		assertEquals("", resp.getHeader("Reference0"));
		assertEquals("\\0Hi\\e", resp.getHeader("Value"));
		assertEquals("UTF-8", resp.getHeader("Charset"));
	}
}
