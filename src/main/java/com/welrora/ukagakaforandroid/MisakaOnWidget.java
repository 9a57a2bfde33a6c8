/*
 * Drives the misaka_widget library through JNI. The constructor passes the dictionary path, a
 * SAORI fallback setting and the location of libmisaka.so. request sends Shift_JIS bytes that
 * declare that charset, and parseResponse decodes the reply. The class also declares numeric
 * codes, a table of "$" variable names, and maps and strings that no shown method of this class
 * reads.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MisakaOnWidget extends JNIShiori {

	static {
		System.loadLibrary("misaka_widget");
	}

	
	
	private String dllPath = null;
	
	public MisakaOnWidget(String dllPath, Context context) {
		super();
		this.dllPath = dllPath;
		load(this.dllPath, "SAORI_FALLBACK_PATH=" + context.getFilesDir() + "/saori", context.getFilesDir() + "/../lib/libmisaka.so");
	}

	public native void load(String dllPath, String env, String libmisaka);

	public native void unload();

	public native byte[] requestFromJNI2(byte[] request);

	@Override
	public String request(String s) {
		// Unlike the aya5 wrappers, the header names Shift_JIS and the text is encoded to those
		// bytes before the call. For example, "...\r\n\r\n" becomes "...\r\nCharset:
		// Shift_JIS\r\n\r\n".
		String requestString = s.substring(0, s.length() - 2) + "Charset: Shift_JIS\r\n\r\n";
		String response = "SHIORI/3.0 204 NO CONTENT";

		byte[] result = null;
		try {
			result = requestFromJNI2(requestString.getBytes(Charset.forName("Shift_JIS")));
		} catch (Exception e) {
			// Any exception, including one from encoding, gives the fixed 204 line.
			return response;
		}
		response = parseResponse(result);
		return response;
	}

	@Override
	public void unload2() {
		unload();
	}
	
	private final boolean isLoaded = true;
	
	private final int yearCode = 1;
	private final int monthCode = 2;
	private final int dayCode = 3;
	private final int hourCode = 4;
	private final int minuteCode = 5;
	private final int secondCode = 6;
	private final int dayOfWeekCode = 7;
	
	private final int elapsedHourCode = 8;
	private final int elapsedMinuteCode = 9;
	private final int elapsedSecondCode = 11;
	private final int elapsedHourOsCode = 12;
	private final int elapsedMinuteOsCode = 13;
	private final int elapsedSecondOsCode = 14;
	private final int elapsedHourTotalCode = 15;
	private final int elapsedMinuteTotalCode = 1;
	private final int elapsedSecondTotalCode = 2;
	private final int osVersionCode = 3;
	private final int osNameCode = 4;
	private final int physicalMemoryCode = 5;
	private final int freeMemoryCode = 6;
	private final int totalMemoryCode = 7;
	private final int cpuVendorCode = 8;
	private final int cpuNameCode = 9;
	private final int cpuClockCode = 10;
	private final int daysFromUpdateCode = 11;
	private final int daysFromFirstBootCode = 12;
	private final int senderCode = 13;
	private final int lastSentenceCode = 14;
	private final int modeFirst = 1;
	private final int modeSecond = 2;
	
	/**
	 * Holds 29 names that all begin with "$", starting with date and time fields and ending with
	 * "$otherghostlist".
	 */
	private final String[] variableNames = new String[] {
		"$year",
		"$month",
		"$day",
		"$hour",
		"$minute",
		"$second",
		"$dayofweek",
		"$elapsedhour",
		"$elapsedminute",
		"$elapsedsecond",
		"$elapsedhouros",
		"$elapsedminuteos",
		"$elapsedsecondos",
		"$elapsedhourtotal",
		"$elapsedminutetotal",
		"$elapsedsecondtotal",
		"$os.version",
		"$os.name",
		"$os.phisicalmemorysize",
		"$os.freememorysize",
		"$os.totalmemorysize",
		"$cpu.vendorname",
		"$cpu.name",
		"$cpu.clockcycle",
		"$daysfromlastupdate",
		"$daysfromfirstboot",
		"$sender",
		"$lastsentence",
		"$otherghostlist" 
	};
	
	LinkedHashMap variables = null;
	LinkedHashMap ghostVariables = null;
	LinkedHashMap settings = null;
	
	Object lock = null; 
	
	HashMap cookies = null;
	
	int currentIndex = -1;
	
	/**
	 * Starts with two empty slots.
	 */
	String[] lastValues = new String[] {"", ""};
	
	String lastSentence = "";
	
	String lastEvent = "";
	
	LinkedHashMap history = null;
	
	HashMap extras = null;
}
