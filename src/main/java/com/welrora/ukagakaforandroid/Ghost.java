/*
 * Represents one installed ghost folder: its ghost descript, its shells, the current shell's
 * surfaces and the SHIORI module that answers its events. The constructor reads the shell names,
 * then loadConfig deletes files named in delete.txt, picks the current shell from preferences,
 * parses both descript files, loads surfaces and selects a SHIORI, and finally the creation is
 * counted in preferences. Events are sent as SHIORI/3.0 GET requests built by sendRequest and
 * parsed into HttpResponse. The current shell id and the create count are stored under preference
 * keys built from the folder name.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Ghost {
	protected String ghostDir = null;
	protected String ghostName = null;
	protected String currentShellId = null;
	protected Map descript = null;
	protected Map shellDescript = null;
	protected Map shellNames = null;
	protected boolean loadError = false;
	protected Context context;
	private static final Charset SHIFT_JIS_CHARSET = Charset.forName("Shift_JIS");
	SurfaceSet surfaceSet = null;
	Shiori shioriLoader = null;
	String lastSender = null;

	public Ghost() {
		super();
	}

	public Ghost(final String dir) {
		this(dir, null);
	}

	public Ghost(final String dir, final Context context) {
		super();
		ghostDir = dir;
		// The ghost name is the last path element of dir, e.g. ".../ghost/foo" gives "foo", and it
		// keys every preference this class stores.
		ghostName = new File(dir).getName();
		surfaceSet = new SurfaceSet();
		this.context = context;
		loadShellNames();
		// loadConfig sets descript, surfaces and shioriLoader; until it has selected a SHIORI,
		// sendRequest answers with a 500 status.
		loadConfig();
		recordCreateCount();
	}

	private FileFilter createDirectoryFilter() {
		return new DirectoryFilter(this);
	}

	public HttpResponse sendSecondChange(int ticks) {
		// References for OnSecondChange are the tick count and three flags, the last being 1 here
		// and 0 in the quiet variant.
		return sendRequest("OnSecondChange", new String[] { "" + ticks, "0", "0", "1" });
	}

	public HttpResponse sendRequest(final String event, final String[] refs) {
		// Without a SHIORI a 500 response is built locally, so callers check the status code
		// rather than null.
		if(shioriLoader == null) return new HttpResponse("SHIORI/2.0 500 Internal Server Error");
		final StringBuffer sb = new StringBuffer();

		// Each header line ends in CRLF, e.g. event "OnBoot" with refs {"x"} yields GET
		// SHIORI/3.0, Sender: SSP, ID: OnBoot, SecurityLevel: local, Reference0: x, and then an
		// empty line that ends the request.
		sb.append("GET SHIORI/3.0\r\nSender: SSP\r\n");
		sb.append("ID: " + event + "\r\n");
		sb.append("SecurityLevel: local\r\n");
		if(refs != null) {
			for(int i = 0; i < refs.length; ++i) {
				sb.append("Reference" + i + ": " + refs[i] + "\r\n");
			}
		}
		sb.append("\r\n"); // \r\n

		final String rc = shioriLoader.request(sb.toString());
		// HttpResponse reads the whole reply from this reader in its constructor; the reader is
		// closed only afterwards, and errors on close are ignored.
		final BufferedReader reader = new BufferedReader(new StringReader(rc));

		final HttpResponse resp = new HttpResponse(reader);
		try {
			reader.close();
		} catch(final Exception ex) {
			// ignored
		}
		return resp;
	}

	public String getShellName(final String shellId) {
		return (String) shellNames.get(shellId);
	}

	public String installShell(final String shellId, final String fromFile) {
		final File f = new File(ghostDir + "/shell/" + shellId);
		// shellId is the archive's install.txt directory; a folder outside the ghost's shell folder is refused.
		try {
			NarUtil.checkInsideFolder(ghostDir + "/shell", f);
		} catch(final IOException ex) {
			return null;
		}
		// A failed install returns null just like a refused path; on success the names are reread
		// so the new shell's descript name can be returned.
		if(!NarUtil.installNarPlain(context, fromFile, f.getAbsolutePath())) {
			return null;
		}

		loadShellNames();
		return (String) shellNames.get(shellId);
	}

	public boolean hasLoadError() {
		return this.loadError;
	}

	public HttpResponse sendSecondChangeQuiet(int ticks) {
		return sendRequest("OnSecondChange", new String[] { "" + ticks, "0", "0", "0" });
	}

	/**
	 * Sends the id as an event with no references and returns the Value header only on status 200;
	 * otherwise, or without a SHIORI, the result is null.
	 */
	public String queryValue(final String id) {
		String rc = null;
		if(shioriLoader != null) {
			final HttpResponse resp = sendRequest(id, null);
			if(resp.getStatusCode() == 200) {
				rc = resp.getHeader("Value");
			}
		}
		return rc;
	}

	protected void recordCreateCount() {
		final long l = getCreateCount();
		// The counter is read and written back plus one under a key made from the ghost name.
		PrefUtil.putLong2(context, "createcount_ghost" + ghostName, l + 1);
	}

	public long getCreateCount() {
		return PrefUtil.getLong2(context, "createcount_ghost" + ghostName);
	}

	public HttpResponse sendMinuteChange(int ticks) {
		return sendRequest("OnMinuteChange", new String[] { "" + ticks, "0", "0", "1" });
	}

	public void setLastSender(String lastSender) {
		this.lastSender = lastSender;
	}

	public HttpResponse sendMinuteChangeQuiet(int ticks) {
		return sendRequest("OnMinuteChange", new String[] { "" + ticks, "0", "0", "0" });
	}

	/**
	 * Linear search of the id-to-name map comparing names without case; the first match in the
	 * map's iteration order wins, so two shells with the same name may give either id.
	 */
	public String findShellIdByName(final String shellName) {
		if(shellNames != null) {
			final Iterator i = shellNames.keySet().iterator();
			while(i.hasNext()) {
				final String shellId = (String) i.next();
				if(((String) shellNames.get(shellId)).equalsIgnoreCase(shellName)) {
					return shellId;
				}
			}
		}
		return null;
	}

	public boolean hasGhostProfile() {
		final File f = new File(ghostDir + File.separator + "ghost" + File.separator + "master"
				+ File.separator + "profile");
		return f.exists();
	}

	public File getReadmeFile(final String shellId) {
		final String shellDir = ghostDir + "/shell/" + shellId + "/";
		return new File(shellDir, "readme.txt");
	}

	protected void loadConfig() {
		// Deletion runs first so files listed in delete.txt are gone before any descript or
		// surface file is read.
		deleteListedFiles();
		final String ghostDescriptDir = ghostDir + "/ghost/master/";
		final String ghostDescriptPath = ghostDescriptDir + "descript.txt";
		final DescriptParser ghostParser = new DescriptParser(ghostDescriptPath);
		currentShellId = PrefUtil.getString2(context, "currentshellid" + ghostName);
		// A ghost with no stored shell id starts on "master", and that choice is saved.
		if(currentShellId == null) {
			currentShellId = "master";
			PrefUtil.putString2(context, "currentshellid" + ghostName, currentShellId);
		}
		String currentShellDir = ghostDir + "/shell/" + currentShellId + "/";
		File f = new File(currentShellDir);
		// If the stored shell's folder is missing, the first subfolder of shell/ in listing order
		// becomes current and is saved; listing order is not sorted, so the choice depends on the
		// file system, and with no subfolder the missing path is kept.
		if(!f.exists()) {
			final File shellFolder = new File(ghostDir + "/shell");
			if(shellFolder.exists()) {
				final File[] dirs = shellFolder.listFiles(createDirectoryFilter());
				if(dirs.length >= 1) {
					currentShellDir = dirs[0].getAbsolutePath() + File.separator;
					currentShellId = dirs[0].getName();
					PrefUtil.putString2(context, "currentshellid" + ghostName, currentShellId);
				}
			}
		}
		final String shellDescriptPath = currentShellDir + "descript.txt";
		final DescriptParser shellParser = new DescriptParser(shellDescriptPath);

		// A ghost descript that fails to parse sets the load error and returns before surfaces and
		// SHIORI are set, leaving shioriLoader null; a broken shell descript is tolerated and
		// leaves shellDescript null, which getCurrentShellName reports as "master".
		try {
			descript = ghostParser.parse();
		} catch(final Exception ex) {
			loadError = true;
			return;
		}
		try {
			shellDescript = shellParser.parse();
		} catch(final Exception ex) {
			// ignored
		}
		final ArrayList<String> ids = new ArrayList<String>();
		final File shellFolder = new File(currentShellDir);
		if(shellFolder.exists()) {
			// Surface definition files are chosen by SurfaceFileFilter and passed by absolute
			// path; if none are found, SurfaceLoader gets only the shell folder.
			final File[] files2 = shellFolder.listFiles(createSurfaceFilter());
			for(final File f3 : files2) {
				if(f3.exists()) {
					final String path = f3.getAbsolutePath();
					ids.add(path);
				}
			}
		}
		if(ids.size() >= 1) {
			final SurfaceLoader loader = new SurfaceLoader(surfaceSet, currentShellDir, ids
					.toArray(new String[0]));
			// An earlier load error is kept; only when none was set does the loader's result
			// decide.
			if(!loadError) {
				loadError = loader.loadFailed;
			}
		} else {
			final SurfaceLoader loader = new SurfaceLoader(surfaceSet, currentShellDir);
			if(!loadError) {
				loadError = loader.loadFailed;
			}
		}
		shioriLoader = ShioriFactory.getInstance().selectShiori(ghostDescriptDir, descript, context);
	}

	public File getDescriptFile(final String shellId) {
		final String shellDir = ghostDir + "/shell/" + shellId + "/";
		return new File(shellDir, "descript.txt");
	}

	protected FileFilter createSurfaceFilter() {
		return new SurfaceFileFilter(this);
	}

	public void unload() {
		shioriLoader.unload2();
	}

	public void setCurrentShellId(String shellId) {
		// Only the stored preference changes; currentShellId and the loaded surfaces stay as they
		// are until loadConfig runs again.
		PrefUtil.putString2(context, "currentshellid" + ghostName, shellId);
	}

	public String getGhostName() {
		return this.ghostName;
	}

	public String getGhostId() {
		return ghostName;
	}

	public String getGhostDir() {
		return ghostDir;
	}

	public String getDescriptName() {
		return (String) this.descript.get("name");
	}

	public String getCurrentShellName() {
		if(this.shellDescript == null) return "master";
		else
			return (String) this.shellDescript.get("name");
	}

	public String getCurrentShellDir() {
		return ghostDir + "/shell/" + currentShellId + "/";
	}

	public String getSakuraName() {
		return (String) descript.get("sakura.name");
	}

	public String getKeroName() {
		return (String) descript.get("kero.name");
	}

	public String getHomeUrl() {
		// Falls back to updateurl when homeurl is absent, and gives null if neither is present.
		String url = (String) descript.get("homeurl");
		if(url == null) url = (String) descript.get("updateurl");
		return url;
	}

	public String getUserName() {
		String userName = AppPreferences.getUserName();
		// An empty stored user name is replaced by the app's default string resource.
		if(userName.length() <= 0) {
			userName = context.getString(R.string.pref_userinfo_username_default);
		}
		return userName;
	}

	public String getLastSender() {
		return lastSender;
	}

	protected void loadShellNames() {
		// The map is rebuilt from scratch; if shell/master/descript.txt can't be parsed the method
		// returns with the map empty. Other folders map to their descript name, or to the folder
		// name itself when they have no descript.txt, e.g. a folder "alt" without one maps "alt"
		// to "alt".
		shellNames = new Hashtable();
		{
			final String masterDescriptPath = ghostDir + "/shell/master/descript.txt";
			final DescriptParser masterParser = new DescriptParser(masterDescriptPath);
			try {
				final Map masterDescript = masterParser.parse();
				shellNames.put("master", (String) masterDescript.get("name"));
			} catch(final Exception ex) {
				return;
			}
		}

		final String shellDir = ghostDir + "/shell/";

		final File shellFolder = new File(shellDir);
		final String[] list = shellFolder.list();
		for(String s : list) {
			if(s.equalsIgnoreCase("master")) {
				// ignore
			} else {
				final String dp = ghostDir + "/shell/" + s + "/descript.txt";
				final File f = new File(dp);
				if(f.exists()) {
					final DescriptParser parser = new DescriptParser(dp);
					try {
						final Map shellDescriptMap = parser.parse();
						// A descript without a name gives null, which Hashtable.put rejects with
						// an exception caught below, so that shell is left out of the map; the
						// same holds for master above.
						final String shellName = (String) shellDescriptMap.get("name");
						shellNames.put(s, shellName);
					} catch(final Exception ex) {
						// ignored
					}
				} else {
					shellNames.put(s, s);
				}
			}
		}
	}

	public Map getShellNames() {
		return shellNames;
	}

	public String getCurrentShellId() {
		return this.currentShellId;
	}

	protected void deleteListedFiles() {
		// Each non-empty line of delete.txt names a path relative to the ghost folder, with
		// backslashes turned into the platform separator, e.g. "shell\old\a.png" becomes
		// shell/old/a.png under ghostDir. Lines containing ".." anywhere are skipped.
		String deleteListPath = ghostDir + "/delete.txt";
		File deleteList = new File(deleteListPath);
		if(!deleteList.exists()) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(deleteList), SHIFT_JIS_CHARSET));
			String line = reader.readLine();
			while(line != null) {
				if(line.length() <= 0) {
					line = reader.readLine();
					continue;
				}
				if(line.indexOf("..") != -1) {
					// parent
					line = reader.readLine();
					continue;
				}
				line = line.replaceAll("\\\\", File.separator);
				String targetLoc = ghostDir + File.separator + line;
				File targetFile = new File(targetLoc);
				if(targetFile.exists()) {
					// The result of delete is not checked, so a file that can't be removed stays
					// without notice.
					targetFile.delete();
				}
				line = reader.readLine();
			}
			if(reader != null) {
				reader.close();
			}
		} catch(FileNotFoundException ex) {
			// ignored
		} catch(IOException ex) {
			// ignored
		}
	}
}
