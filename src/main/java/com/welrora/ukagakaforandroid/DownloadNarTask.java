/*
 * Fetches an archive URI into the nar folder under the data folder on a background thread, then on
 * the UI thread posts a notification whose tap opens UkagakaForAndroid on the saved file. download
 * yields the local path or null, and notifyDone does nothing for null, so a refused or failed
 * fetch neither notifies nor stops the service.
 */
package com.welrora.ukagakaforandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

class DownloadNarTask extends AsyncTask {
	final UkagakaForAndroidService service;
	String url = null;
	Uri uri = null;
	int startId = -1; // startIdが-1の場合はstopSelf()しない

	DownloadNarTask(UkagakaForAndroidService service, Uri uri, int startId) {
		super();
		this.service = service;
		this.uri = uri;
		// The decoded form goes to canFetch and fetch, so %20 in the URI reaches them as a space.
		url = Uri.decode(this.uri.toString());
		this.startId = startId;
	}

	public String download(Context... ctxArr) {
		String localPath = null;

		try {
			String dataDirPath = AppPreferences.getDataFolderPath();
			File outDir = new File(dataDirPath + File.separator + "nar");
			// The last path segment names the file; with no segment the File constructor throws
			// and the catch leaves localPath null.
			File narFile = new File(outDir, uri.getLastPathSegment());

			if (isInside(outDir, narFile) && ArchiveStore.canFetch(ctxArr[0], url)) {
				ArchiveStore.fetch(ctxArr[0], url, narFile.getAbsolutePath());
				localPath = narFile.toString();
			}

		} catch (final Exception e) {

		}

		return localPath;
	}

	/**
	 * A separator is appended to the canonical base so a sibling prefix fails: base /data/nar/
	 * accepts /data/nar/a.nar but not /data/nar2/a.nar.
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void notifyDone(String localPath) {
		if (localPath != null) {
			NotificationManager ntfmgr = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(service, UkagakaForAndroid.class);
			intent.setData(Uri.fromFile(new File(localPath)));
			intent.putExtra("DL_PKG", 0);
			PendingIntent pi = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			String text = String.format(service.getString(R.string.dl_note), uri.getLastPathSegment());
			Notification ntf = UkagakaForAndroid$DownloadReceiver.noticeBuilder(service, ntfmgr)
					.setSmallIcon(R.drawable.notification)
					.setTicker(service.getString(R.string.dl_complete))
					.setWhen(System.currentTimeMillis())
					.setContentTitle(service.getString(R.string.dl_complete))
					.setContentText(text)
					.setContentIntent(pi)
					.setAutoCancel(true)
					.getNotification();
			// Id 42 differs from the shell download's 43, so the two notifications do not replace
			// each other.
			ntfmgr.notify(42, ntf);
			if (startId != -1) {
				service.stopSelf(startId);
			}
		}
	}

	@Override
	public Object doInBackground(Object... params) {
		return download((Context[])params);
	}

	@Override
	public void onPostExecute(Object result) {
		notifyDone((String)result);
	}

}
