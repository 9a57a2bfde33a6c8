/*
 * Same flow as the archive download but for shells: the file goes into nar_shell under the data
 * folder, the opening intent carries DL_SHELL_PKG, and the notification is built with a plain
 * Notification.Builder under id 43. A null path from download, whether from a refused URL, a name
 * outside the folder or a caught exception, skips both the notification and stopSelf.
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

class DownloadShellTask extends AsyncTask {
	final UkagakaForAndroidService service;
	String url = null;
	Uri uri = null;
	/**
	 * -1 means the service is not stopped after the download.
	 */
	int startId = -1;

	DownloadShellTask(UkagakaForAndroidService service, Uri uri, int startId) {
		super();
		this.service = service;
		this.uri = uri;
		url = Uri.decode(this.uri.toString());
		this.startId = startId;
	}

	public String download(Context... ctxArr) {
		String localPath = null;

		try {
			String dataDirPath = AppPreferences.getDataFolderPath();
			File outDir = new File(dataDirPath + File.separator + "nar_shell");
			File narFile = new File(outDir, uri.getLastPathSegment());

			// The target must canonically stay inside outDir and canFetch must accept the URL
			// before anything is written.
			if (isInside(outDir, narFile) && ArchiveStore.canFetch(ctxArr[0], url)) {
				ArchiveStore.fetch(ctxArr[0], url, narFile.getAbsolutePath());
				localPath = narFile.toString();
			}

		} catch (final Exception e) {


		}

		return localPath;
	}

	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// Without the trailing separator, /data/nar_shell2/x would pass for base /data/nar_shell
		// since it shares the prefix.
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
			intent.putExtra("DL_SHELL_PKG", 0);
			PendingIntent pi = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			String text = String.format(service.getString(R.string.dl_shell_note), uri.getLastPathSegment());
			Notification ntf = new Notification.Builder(service)
					.setSmallIcon(R.drawable.notification)
					.setTicker(service.getString(R.string.dl_complete))
					.setWhen(System.currentTimeMillis())
					.setContentTitle(service.getString(R.string.dl_complete))
					.setContentText(text)
					.setContentIntent(pi)
					.setAutoCancel(true)
					.getNotification();
			ntfmgr.notify(43, ntf);
			// stopSelf(startId) stops the service only if no later start has arrived since.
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
