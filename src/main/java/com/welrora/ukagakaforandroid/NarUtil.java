/*
 * Installs and inspects zip archives in the app's data folder. The readers locate an install.txt
 * entry, copy it to a temporary file, parse it with DescriptParser and return fields from it. The
 * install methods choose a target folder, either given or read from install.txt, and pass entries
 * through extractEntries or extractFiltered to extractEntryTo. These run checkInsideFolder before
 * writing each file. Failures are swallowed, so the methods report them as null or false. Other
 * helpers hash, hex-encode and render files, and create or list the nar and nar_shell folders.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NarUtil {
	
	/**
	 * Passed to File.list when listing the nar and nar_shell folders.
	 */
	private static final FilenameFilter directoryFilter  = new NarFilenameFilter();
	
	/**
	 * Orders entries before extraction and decides which install.txt wins when several match.
	 */
	private static Comparator entryOrder = new NarEntryComparator();
	
	/**
	 * Returns the "directory" value of the archive's install.txt. It returns null for an archive
	 * with no such entry, an empty archive or any IOException.
	 */
	public static String readDirectory(Context context, String nar) {
		
		String dir = null;
		
		ZipFile zipFile = null;
		
		try {
			
			zipFile = new ZipFile(nar);
			
			Enumeration entries = zipFile.entries();
			
			ArrayList all = Collections.list(entries);
			
			if (all.isEmpty()) {
				throw new IOException("Empty archive");
			}
		
			ZipEntry entry = findInstallEntry(all);
			
			if (entry.getName().contains("install.txt")) {
				
				String prefix = AppPreferences.getDataFolderPath();
				
				File tempFile = File.createTempFile("ukagakaforandroid", "tmp", new File(prefix)); 
						
				// With trimFolder true, the bytes are written to the temporary file itself,
				// whatever the entry's path inside the archive.
				extractEntryTo(zipFile, tempFile.getAbsolutePath(), entry, true, false);
				
				DescriptParser dp = new DescriptParser(tempFile.getAbsolutePath());
				
				String content = dp.read();
				
				dp.parse(content);
				
				dir = (String) dp.getValues().get("directory"); 
				
				tempFile.delete();
				
			}
			
			zipFile.close();
			
		} catch (IOException e) {
		} finally {
			// Also closes the archive when an exception skipped the close above.
			closeQuietly(zipFile);
		}
		
		return dir;
	}

	/**
	 * Works like readDirectory but returns the install.txt field named by key, cast to String.
	 */
	public static String readInstallField(Context context, String nar, String key) {
		
		String value = null;
		
		ZipFile zipFile = null;
		
		try {
			
			zipFile = new ZipFile(nar);
			
			Enumeration entries = zipFile.entries();
			
			ArrayList all = Collections.list(entries);
			
			if (all.isEmpty()) {
				throw new IOException("Empty archive");
			}
		
			ZipEntry entry = findInstallEntry(all);
			
			if (entry.getName().contains("install.txt")) {
				
				String prefix = AppPreferences.getDataFolderPath();
				
				File tempFile = File.createTempFile("ukagakaforandroid", "tmp", new File(prefix)); 
						
				extractEntryTo(zipFile, tempFile.getAbsolutePath(), entry, true, false);
				
				DescriptParser dp = new DescriptParser(tempFile.getAbsolutePath());
				
				String content = dp.read();
				
				dp.parse(content);
				
				value = (String) dp.getValues().get(key);
				
				tempFile.delete();
				
			}
			
			zipFile.close();
			
		} catch (IOException e) {
		} finally {
			closeQuietly(zipFile);
		}
		
		return value;
	}
	
	/**
	 * Reads the file as UTF-8 when it starts with a byte order mark, otherwise as Shift_JIS, and
	 * wraps its lines in a pre block. On any exception, the lines read so far are kept and the
	 * closing tags are still added.
	 */
	public static String toHtml(File file) {
		StringBuilder html = new StringBuilder("<html><body><pre>");
		
		try {
			
			boolean isUtf8 = NarUtil.hasBom(file);
			
			FileInputStream fin = new FileInputStream(file);

			BufferedReader br = new BufferedReader(new InputStreamReader(fin, isUtf8 ? Charset.forName("UTF-8") : Charset.forName("Shift_JIS")));
			
			String line;
			
			while ((line = br.readLine()) != null) { 
			    html.append(line);
			    html.append('\n');
			}
			
			br.close();
			
		} catch (Exception e) {
		}
		
		html.append("</pre></body></html>");
		
		return html.toString();
	}

	/**
	 * Turns each byte into two lowercase hex digits, and null gives "". Adding 0x100 forces three
	 * digits and substring(1) drops the first. For example, 0x0a gives 266, "10a" and then "0a",
	 * while -1 gives 255, 511, "1ff" and then "ff".
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
		    return "";
		} else {
			String hexString = "";
		    for (int i = 0; i < bytes.length; i++) {
		        hexString += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		    }
		    return hexString;
		}
	}
	
	/**
	 * Matches on "install.txt" anywhere in the name, so "ghost/install.txt" qualifies. all must
	 * hold at least one entry, because the fallback reads index 0.
	 */
	private static ZipEntry findInstallEntry(List all) {
		
		ZipEntry entry = null;
		
		List entries = new ArrayList();
    	for (Object o : all) {
    		if (((ZipEntry) o).getName().contains("install.txt")) {
    			entries.add((ZipEntry) o);
    		}
    	}
    	// without install.txt the first entry stands in, and the callers refuse it by its name
    	if (entries.isEmpty()) {
    		entries.add(all.get(0));
    	}
    	
    	if (entries.size() == 1) {
    		entry = (ZipEntry) entries.get(0);
    	} else {
    		
    		// With several matches, the one that sorts first under entryOrder is chosen.
    		Collections.sort(entries, entryOrder);
    		entry = (ZipEntry) entries.get(0);
    	}
		return entry;
	}
	
	
    /**
     * Creates the data folder's "nar" subfolder, with parents, when it is not already a directory.
     */
    public static void ensureNarDir(Context context) {
		
		String folderName = AppPreferences.getDataFolderPath() + File.separator + "nar";
		
		File dir = new File(folderName);
		
		if (!(dir.exists() && dir.isDirectory())) {

			dir.mkdirs();
			
		}
    }

    /**
     * Keeps every entry's archive path unchanged below installFolder.
     */
    private static void extractAll(ArrayList all, ZipFile zipFile, String installFolder) throws IOException {		

		extractEntries(all, zipFile, installFolder, false);
	}
	
    private static void extractEntries(ArrayList all, ZipFile zipFile, String installFolder, boolean trimFolder) throws IOException {		

		ensureDir(installFolder);

		for (Object o : all) {
			
			ZipEntry ze = (ZipEntry) o;
			
			// Directory entries are skipped because each file's parent folders are created when it
			// is written.
			if (ze.isDirectory()) {
				
			} else {
				
				extractEntryTo(zipFile, installFolder, ze, false, trimFolder);
				
			}
			
		}
	}

	private static void extractEntry(ZipFile zipFile, String installFolder, ZipEntry ze, boolean trimFolder) throws IOException {
		
		// Names ending in a backslash are treated as folders and skipped. Other backslashes become
		// "/" so paths nest correctly on Android.
		if (!ze.getName().endsWith("\\")) {
		
			File file = new File(installFolder + "/" + (trimFolder ? stripRootFolder(ze.getName().replace('\\', '/')) /* 基底パスを削除する */ : ze.getName().replace('\\', '/')));
			
			// Runs before anything is deleted or written, so a name like "../x" aborts the whole
			// install with an IOException.
			checkInsideFolder(installFolder, file);
			
			if (file.exists()) {
				file.delete();
			}

			File parent = file.getParentFile();
			
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
				
			FileOutputStream fos = new FileOutputStream(file);
			
			copyAndMd5(zipFile.getInputStream(ze), fos);

		}

	}

	// trimFolder: installFolder is the target file itself; trimInstall: strip the root folder from the entry name
	private static void extractEntryTo(ZipFile zipFile, String installFolder, ZipEntry ze, boolean trimFolder, boolean trimInstall) throws IOException {
		
		File file;
		
		// The caller gives the exact target file here, so the name and folder checks below do not
		// apply.
		if (trimFolder) {
			
			file = new File(installFolder);
			
		} else {
		
			if (!ze.getName().endsWith("\\")) {
			
				// With trimInstall, "ghost/master/a.dic" is written as "master/a.dic" under
				// installFolder.
				file = new File(installFolder + "/" + (trimInstall ? stripRootFolder(ze.getName().replace('\\', '/')) /* 基底パスを削除する */ : ze.getName().replace('\\', '/')));
				
				checkInsideFolder(installFolder, file);
			} else {
				
				return;
			}
		}
			
			File parent = file.getParentFile();
			
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
				
			FileOutputStream fos = new FileOutputStream(file);
			
			copyAndMd5(zipFile.getInputStream(ze), fos);

	}

	/**
	 * With dirOfShell null, it reads "directory" from install.txt and extracts to
	 * currentNarPath/<directory>. Otherwise it extracts to currentNarPath/dirOfShell with paths
	 * unchanged. It returns true only when extraction finishes without an IOException. An empty
	 * archive fails only in the first mode.
	 */
	public static boolean installNar(Context context, String nar, String currentNarPath, String dirOfShell) {
		
		boolean success = false;
		
		ZipFile zipFile = null;
		
		try {
			
			zipFile = new ZipFile(nar);
			
			Enumeration entries = zipFile.entries();
			
			ArrayList all = Collections.list(entries);

		    String folderName;
		    
		    boolean trimFolder = false;
		    
		    // without a given folder, the target directory is read from install.txt via a temporary copy
		    if (dirOfShell == null) {
		    	
				Collections.sort(all, entryOrder);
		    	
		    	if (all.isEmpty()) {
		    		throw new IOException("Empty archive");
		    	}
		    	
		    	ZipEntry entry = findInstallEntry(all);
		    	
		    	// When install.txt sits inside a folder, trimFolder is true, so each entry loses
		    	// its first path segment. For example, "g/install.txt" gives true, and
		    	// "INSTALL.TXT" at the root gives false.
		    	trimFolder = isNotInstallTxt(entry.getName());
		    	
		    	String prefix = AppPreferences.getDataFolderPath();
		    	
		    	File tempFile = File.createTempFile("ukagakaforandroid", "tmp", new File(prefix)); 
		    	
				extractEntryTo(zipFile, tempFile.getAbsolutePath(), entry, true, false);
		    	
				DescriptParser dp = new DescriptParser(tempFile.getAbsolutePath());
				
				String content = dp.read();
				
				dp.parse(content);
				
				tempFile.delete();
				
				String type = (String) dp.getValues().get("type"); 
				
				"ghost".equalsIgnoreCase(type);
		    
				String directory = (String) dp.getValues().get("directory");
							
				folderName = directory;
				
				// Rejects a directory value that resolves outside currentNarPath, or to
				// currentNarPath itself, before any entry is written.
				checkInsideFolder(currentNarPath, new File(currentNarPath + "/" + folderName));
				
				extractEntries(all, zipFile, currentNarPath + "/" + folderName, trimFolder);
				
		    } else {
		
				folderName = dirOfShell;
		    	
				checkInsideFolder(currentNarPath, new File(currentNarPath + "/" + folderName));
				
		    	extractAll(all, zipFile, currentNarPath + "/" + folderName);
		    }
			
			zipFile.close();
		    
			success = true;
				
		} catch (IOException e) {
				
		} finally {
			closeQuietly(zipFile);
		}
				
						
		return success;

	}
	
	/**
	 * A null archive means the ZipFile constructor failed, so there is nothing to close.
	 */
	private static void closeQuietly(ZipFile zipFile) {
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Compares in lower case, so any capitalisation of a root-level install.txt counts as root.
	 */
	private static boolean isNotInstallTxt(String name) {
	
		return !name.toLowerCase().startsWith("install.txt");
	}
	
	/**
	 * Reads the stream to its end in 16 KiB chunks and closes it on every path. It returns null if
	 * MD5 is unavailable.
	 */
	public static byte[] md5Of(FileInputStream fis) throws IOException {
	byte[] digest = null;

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");

		    byte[] bytes = new byte[16 * 1024];
		    int count;
		    while ((count = fis.read(bytes)) > 0) {
		        md.update(bytes, 0, count);
		    }
		} catch (NoSuchAlgorithmException e) {
		} finally {
			fis.close();
		}

	return md != null ? md.digest() : digest;
	}

	/**
	 * Writes and hashes each chunk in the same pass. The nested finally closes the input even when
	 * closing the output throws. The output is closed twice on success. Callers in this class
	 * discard the digest.
	 */
	public static byte[] copyAndMd5(InputStream fis, FileOutputStream fos) throws IOException {
		
	byte[] digest = null;

	MessageDigest md = null;

	try {
		
		md = MessageDigest.getInstance("MD5");

	    byte[] bytes = new byte[16 * 1024];
	    int count;
	    while ((count = fis.read(bytes)) > 0) {
	    	
	    	fos.write(bytes, 0, count);

	        md.update(bytes, 0, count);
	    }
	    fos.flush();
    	fos.close();
	} catch (NoSuchAlgorithmException e) {
	} finally {
		try {
			fos.close();
		} finally {
			fis.close();
		}
	}

	return md != null ? md.digest() : digest;

	}
	
	/**
	 * Extracts the whole archive straight into currentNarPath without parsing install.txt. It
	 * strips the root folder only when install.txt is not at the archive root.
	 */
	public static boolean installNarPlain(Context context, String nar, String currentNarPath) {
		
		boolean success = false;
		
		ZipFile zipFile = null;
		
		try {
			
			zipFile = new ZipFile(nar);
			
			Enumeration entries = zipFile.entries();
			
			ArrayList all = Collections.list(entries);
			
			if (all.isEmpty()) {
				throw new IOException("Empty archive");
			}
	    	
			Collections.sort(all, entryOrder);
	    	
	    	ZipEntry entry = findInstallEntry(all);
	    	
	    	boolean trimFolder = isNotInstallTxt(entry.getName());
	    	
			extractEntries(all, zipFile, currentNarPath, trimFolder);
			
			zipFile.close();
			
			success = true;
			
		} catch (IOException e) {
			
		} finally {
			closeQuietly(zipFile);
		}
				
		return success;
				

	}

	/**
	 * Uses the install.txt "type" field, compared case-sensitively. A "ghost" goes to
	 * <data>/ghost/<directory>, and a "supplement" goes into currentNarPath through
	 * extractFiltered. Any other type returns false before extraction. Every exception, including
	 * one from an empty archive in findInstallEntry, also returns false.
	 */
	public static boolean installNarPackage(Context context, String dirOfShell, String currentNarPath, String nar) {
		
		boolean success = false;
		
	    String folderName;

		ZipFile zipFile = null;

		try {
			
			zipFile = new ZipFile(nar);
			
			Enumeration entries = zipFile.entries();
			
			ArrayList all = Collections.list(entries);
	    	
			Collections.sort(all, entryOrder);
	    	
	    	ZipEntry entry = findInstallEntry(all);
	    	
	    	boolean trimFolder = isNotInstallTxt(entry.getName());
	    	
	    	String prefix = AppPreferences.getDataFolderPath();
	    	
	    	File tempFile = File.createTempFile("ukagakaforandroid", "tmp", new File(prefix)); 
	    	
			extractEntryTo(zipFile, tempFile.getAbsolutePath(), entry, true, false);
	    	
			DescriptParser dp = new DescriptParser(tempFile.getAbsolutePath());
			
			String content = dp.read();
			
			dp.parse(content);
			
			tempFile.delete();
			
			String type = (String) dp.getValues().get("type"); 
						
			if ("ghost".equals(type)) {
	    
				String directory = (String) dp.getValues().get("directory");
							
				folderName = directory;
							    
				// For example, data folder "/d" and directory "x" give "/d/ghost/x".
				String directoryPath = prefix + File.separator + "ghost" + File.separator + folderName;
				
				checkInsideFolder(prefix + File.separator + "ghost", new File(directoryPath));
				
				// updating the current ghost keeps its saved data
				if (directoryPath.equalsIgnoreCase(currentNarPath)) {
					
					extractFiltered(all, zipFile, directoryPath, trimFolder);
					
				} else {
				                                                                                                           
					extractEntries(all, zipFile, directoryPath, trimFolder);           
				                                                                                                           
				}
						
			} else if ("supplement".equals(type)) {
				
				folderName = currentNarPath;
				
				extractFiltered(all, zipFile, folderName, trimFolder);
				
			} else {
				
				return success;
				
			}
			
			zipFile.close();
			
			success = true;
			
		} catch (Exception e) {
			
		} finally {
			closeQuietly(zipFile);
		}
		
		return success;
				

	}
	
    /**
     * Decodes the first line as UTF-8 and looks for U+FEFF at its start. An empty file gives
     * false.
     */
    private static boolean hasBom(File file) throws IOException {
		
    	boolean result = false;
    	
		FileInputStream fin = new FileInputStream(file);

		BufferedReader br = new BufferedReader(new InputStreamReader(fin, Charset.forName("UTF-8")));

		String line;
		
		line = br.readLine(); 
		
		if (line != null && line.startsWith("\uFEFF")) { // ユニコードのByteOrderMark
			
			result = true;
			
		}
		
		br.close();
		
    	return result;
    }

	/**
	 * Canonical paths resolve ".." and links before the comparison. The trailing separator stops
	 * "/d/ghost2/x" from passing as inside "/d/ghost". A target equal to the base also fails,
	 * because it lacks that separator.
	 */
	static void checkInsideFolder(String installFolder, File file) throws IOException {

		String base = new File(installFolder).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		if (!target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the install folder: " + file.getPath());
		}
	}

	/**
	 * Removes everything up to and including the first "/". For example, "a/b/c" becomes "b/c". A
	 * name with no slash, or with one only at index 0, is returned unchanged.
	 */
	private static String stripRootFolder(String path) {

		int n = path.indexOf('/');
		
		if (n > 0) {
			return path.substring(n + 1);
		}
		
		return path;
		
	}

    private static void ensureDir(String path) {
		
		File dir = new File(path);
		
		if (!dir.isDirectory()) {

			dir.mkdirs();
			
		}
    }

	/**
	 * Returns null when the nar folder is missing, not an empty array.
	 */
	public static String[] listNarDirs(Context context) {

		String[] files = null;
		
		String folderName = AppPreferences.getDataFolderPath() + File.separator + "nar";
		
		File dir = new File(folderName);
		
		if (dir.exists() && dir.isDirectory()) {

			files = dir.list(directoryFilter);
			
		}
		
		return files;
	}

	/**
	 * Returns null when the nar_shell folder does not exist.
	 */
	public static String[] listNarShellDirs(Context context) {
		
		String[] files = null;
		
		String folderName = AppPreferences.getDataFolderPath() + File.separator + "nar_shell";
		
		File dir = new File(folderName);
		
		if (dir.exists() && dir.isDirectory()) {

			files = dir.list(directoryFilter);
			
		}
		
		return files;
	}

	public static void ensureNarShellDir(Context context) {

		String nar_shell_folderName = AppPreferences.getDataFolderPath() + File.separator + "nar_shell";

		File dir = new File(nar_shell_folderName);

		if (!(dir.exists() && dir.isDirectory())) {

			dir.mkdirs();

		}
	}

	// extracts all entries except saved settings and variables
	private static void extractFiltered(ArrayList all, ZipFile zipFile, String installFolder, boolean trimFolder) throws IOException {		

		ensureDir(installFolder);

		for (Object o : all) {
			
			ZipEntry ze = (ZipEntry) o;
			
			if (ze.isDirectory()) {
				
			} else {
				
				String name = ze.getName();

				// These are substring tests on the whole entry path. For example, "x/savedata/y"
				// and "x/vars.txt" are skipped, as is any name ending in ".cfg" or ".sav".
				if (!(name.endsWith(".cfg") || name.endsWith(".sav") || name.contains("memories") || name.contains("save") || name.contains("vars") || name.contains("Dict-KEEPSs"))) {
					
					extractEntry(zipFile, installFolder, ze, trimFolder);
					
				}
				
			}
			
		}
	}

}
