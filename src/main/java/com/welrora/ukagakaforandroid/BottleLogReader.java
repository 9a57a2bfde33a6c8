/*
 * Reads the sstpbottlelog.log asset and hands it to readLogEntries from RecentLogFetcher.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class BottleLogReader extends RecentLogFetcher {

	public static LinkedList readLog(Context context) throws ShellLoadException {
		// The path is null because openLogReader reads only the asset and ignores its path
		// argument.
		return openLogReader(null, context);
	}

	/**
	 * アプリ内の「sstpbottlelog.log」ファイルを読み取ります。
	 */
	protected synchronized static LinkedList openLogReader(String filepath, Context context) throws ShellLoadException {

		InputStream inapp;
		BufferedReader reader;

		try {
			inapp = context.getAssets().open("sstpbottlelog.log");
			reader = new BufferedReader(new InputStreamReader(inapp));
			return readLogEntries(reader);
		} catch (Exception ex) {
			throw new ShellLoadException( "Problem communicating with API", ex );
		}
	}
}
