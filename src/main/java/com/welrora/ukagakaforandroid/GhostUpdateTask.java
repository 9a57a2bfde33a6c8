package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Network update of one ghost: reads updates2.dau at the ghost's home URL (one file a line:
 * path, MD5 and further fields separated by \u0001), downloads each file whose MD5 differs into
 * "path.tmp" in the ghost folder and hands the list to the script player, which renames them
 * and reports OnUpdateComplete/OnUpdateFailure on the reload. Nothing changed gives
 * OnUpdateComplete "none"; a failed download gives OnUpdateFailure with the HTTP status (e.g.
 * "404") or "timeout".
 */
class GhostUpdateTask extends AsyncTask {
	final UkagakaForAndroidService service;
	private final String url;
	private final String ghostName;
	private final String ghostDir;
	private String failure = "timeout";

	GhostUpdateTask(UkagakaForAndroidService service, String url, String ghostName, String ghostDir) {
		this.service = service;
		this.url = url.endsWith("/") ? url : url + "/";
		this.ghostName = ghostName;
		this.ghostDir = ghostDir;
	}

	@Override
	protected Object doInBackground(Object... params) {
		List files = new ArrayList();
		File list = null;
		BufferedReader br = null;
		try {
			list = File.createTempFile("updates2", "dau", service.getCacheDir());
			ArchiveStore.fetch(service, url + "updates2.dau", list.getAbsolutePath());
			br = new BufferedReader(new InputStreamReader(new FileInputStream(list), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] fields = line.split("\u0001");
				if (fields.length < 2 || fields[0].trim().length() == 0) {
					continue;
				}
				String name = fields[0].trim().replace('\\', '/');
				File local = new File(ghostDir, name);
				// ゴーストのフォルダの外は書かない.
				if (!local.getCanonicalPath().startsWith(new File(ghostDir).getCanonicalPath() + File.separator)) {
					continue;
				}
				if (local.isFile() && NarUtil.toHex(NarUtil.md5Of(new FileInputStream(local))).equalsIgnoreCase(fields[1].trim())) {
					continue;
				}
				ArchiveStore.fetch(service, url + name, local.getAbsolutePath() + ".tmp");
				files.add(new Pair(name, fields[1].trim()));
			}
			br.close();
			list.delete();
		} catch (Exception e) {
			// ArchiveStore reports a refused download as "HTTP <status>: <url>".
			if (e.getMessage() != null && e.getMessage().startsWith("HTTP ")) {
				failure = e.getMessage().substring(5, e.getMessage().indexOf(':'));
			}
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			if (list != null) {
				list.delete();
			}
		}
		return files;
	}

	@Override
	protected void onPostExecute(Object result) {
		ScriptPlayer player = ScriptPlayer.getInstance(service);
		List files = (List) result;
		if (files == null) {
			player.sendEvent("OnUpdateFailure", new String[] { failure, null, null, "ghost" });
		} else if (files.size() == 0) {
			player.sendEvent("OnUpdateComplete", new String[] { "none", null, null, "ghost" });
		} else {
			player.setInstallTask(files, ghostName, ghostDir);
		}
	}
}
