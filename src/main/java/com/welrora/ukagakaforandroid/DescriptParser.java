package com.welrora.ukagakaforandroid;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

/**
 * Reads a descript.txt / install.txt: one "key,value" entry per line, "//" starts a comment
 * line. The file is Shift_JIS unless a "charset,..." entry names another charset.
 */
public class DescriptParser {
	private static final String DEFAULT_CHARSET = "Shift_JIS";
	private final String path;
	private final Map values = new Hashtable();

	public DescriptParser(final String path) {
		super();
		this.path = path;
	}

	/**
	 * Returns the whole file as text. A missing file throws.
	 */
	public String read() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InputStream in = new FileInputStream(path);
		try {
			final byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		final byte[] data = out.toByteArray();
		Charset charset = Charset.forName(DEFAULT_CHARSET);
		// The charset entry is ASCII, so it can be found before the real charset is known (past a
		// UTF-8 byte order mark).
		String ascii = new String(data, "ISO-8859-1");
		if(ascii.startsWith("\u00EF\u00BB\u00BF")) {
			ascii = ascii.substring(3);
		}
		final String named = (String) parseEntries(ascii, new Hashtable()).get("charset");
		if(named != null) {
			try {
				charset = Charset.forName(named);
			} catch(final Exception ex) {
				// unknown names keep Shift_JIS
			}
		}
		String text = new String(data, charset);
		if(text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		return text;
	}

	/**
	 * Reads and parses the file; returns the entries.
	 */
	public Map parse() throws IOException {
		return parse(read());
	}

	/**
	 * Adds the entries of the given text to the values and returns them.
	 */
	public Map parse(final String content) {
		return parseEntries(content, values);
	}

	public Map getValues() {
		return values;
	}

	private static Map parseEntries(final String content, final Map map) {
		final String[] lines = content.split("\r\n|\r|\n");
		for(String line : lines) {
			line = line.trim();
			if(line.length() == 0 || line.startsWith("//")) {
				continue;
			}
			final int comma = line.indexOf(',');
			if(comma <= 0) {
				continue;
			}
			map.put(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
		}
		return map;
	}
}
