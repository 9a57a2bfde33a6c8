package com.welrora.ukagakaforandroid;

import java.util.regex.Pattern;

public final class RegexPatterns {

	/**
	 * A SHIORI/HTTP status line such as "SHIORI/3.0 204 No Content": group 1 is the protocol
	 * name, 2 and 3 the major and minor version, 4 the status code; the reason phrase may be
	 * absent.
	 */
	public static final Pattern STATUS_LINE = Pattern.compile("([^/\\s]+)/(\\d+)\\.(\\d+)\\s+(\\d+)(?:\\s.*)?");

	private RegexPatterns() {
	}
}
