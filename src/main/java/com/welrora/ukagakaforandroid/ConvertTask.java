/*
 * Gathers recent-log and bottle-log results in the background, queues them on the service's
 * conversionRunner and runs that runner afterwards on the UI thread. onPreExecute must set the
 * runner first, since convert enqueues into it.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedList;

class ConvertTask extends AsyncTask {
	final UkagakaForAndroidService service;

	ConvertTask(UkagakaForAndroidService service) {
		super();
		this.service = service;
	}

	protected String convert(Context... ctxArr) {
		long t1 = System.currentTimeMillis();
		String msg = "End of conversions";

		// An exception here stops both fetches, yet the same message is still returned.
		try {
			// 変換処理
			LinkedList results = RecentLogFetcher.fetchRecentLog(ctxArr[0]);
			service.conversionRunner.enqueue(results);

			results = BottleLogReader.readLog(ctxArr[0]);
			service.conversionRunner.enqueue(results);

		} catch (final Exception e) {
			// 変換エラー。運を天に任せてスルー。
		}

		return msg;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return convert((Context[])params);
	}

	@Override
	public void onPostExecute(Object result) {
		runCallback((String)result);
	}

	@Override
	protected void onPreExecute() {
		service.conversionRunner = ScriptPlayer.getInstance(service);
	}

	public void runCallback(String result) {
		// The result string is ignored; nothing runs if no runner was set.
		if (service.conversionRunner != null) {
			service.conversionRunner.run();
		}
	}
}
