// Stands in for the SSTP Bottle server (bottle.mikage.to), which can't be had here. It answers
// fetchlog.cgi?recent=N&encoding=utf8 with the last N entries of the log file it is given, in
// UTF-8 and in the server's format: the file's header lines, an empty line, then the entries'
// tab-separated lines. The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), so the app's URL stays as it is.
// Run: java stubs/BottleServer.java PORT LOGFILE
package com.welrora.ukagakaforandroid;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BottleServer {
	public static HttpServer start(int port, File log) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fetchlog.cgi", ex -> {
			Matcher m = Pattern.compile("(^|&)recent=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
			int n = m.find() ? Integer.parseInt(m.group(2)) : 0;
			List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
			int first = lines.indexOf("") + 1;
			List<String> entries = new ArrayList<>();
			for (String line : lines.subList(first, lines.size())) {
				if (!line.isEmpty()) {
					entries.add(line);
				}
			}
			List<String> out = new ArrayList<>(lines.subList(0, first));
			out.addAll(entries.subList(Math.max(0, entries.size() - n), entries.size()));
			byte[] body = (String.join("\n", out) + "\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
