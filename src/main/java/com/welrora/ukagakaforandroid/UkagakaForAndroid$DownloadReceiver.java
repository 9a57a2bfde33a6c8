/*
 * Handles the system's download-complete broadcast for downloads the main activity queued. It
 * looks up the local path stored under the download id in the shared downloadPaths map and posts a
 * notification whose tap reopens the main activity with that file. It then removes the id from the
 * map. Any exception is swallowed, so the broadcast ends quietly.
 */
package com.welrora.ukagakaforandroid;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class UkagakaForAndroid$DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				// -1 is the default when the broadcast carries no id, and that case is treated as
				// nothing to do.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId != -1) {
					// 指定したDownloadIdのファイルを開く
					String targetPath = (String) UkagakaForAndroid.downloadPaths.get(downloadId);
					Uri path = Uri.fromFile(new File(targetPath));
					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent i = new Intent(context, UkagakaForAndroid.class);
					// A path under the nar_shell folder marks a shell archive; handleIntent in the
					// main activity checks which extra is present, so DL_SHELL_PKG leads to a
					// shell install and DL_PKG to a ghost install.
					if (targetPath.contains("nar_shell")) {
						i.setData(path).putExtra("DL_SHELL_PKG", 0);
					} else {
						i.setData(path).putExtra("DL_PKG", 0);
					}
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
					String contentMessage = String
							.format(context.getString(R.string.dl_note), path.getLastPathSegment());
					Notification notice_complete = noticeBuilder(context, manager).setSmallIcon(R.drawable.notification)
							.setTicker(context.getString(R.string.dl_complete)).setWhen(System.currentTimeMillis())
							.setContentTitle(context.getString(R.string.dl_complete)).setContentText(contentMessage)
							.setContentIntent(pendingIntent).setAutoCancel(true).getNotification();
					// The fixed id 42 means a newer completion notice replaces an earlier one
					// still on screen.
					manager.notify(42, notice_complete);
					// Removing the entry keeps the shared map limited to downloads not yet
					// announced.
					UkagakaForAndroid.downloadPaths.remove(downloadId);
				}
			}
		} catch (Exception e) {

		}
	}

	/** A builder for a download's completion notice, on the "download" channel that Android 8+ needs to post it. */
	static Notification.Builder noticeBuilder(Context context, NotificationManager manager) {
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("download",
					context.getString(R.string.dl_complete), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("download");
		}
		return builder;
	}
}
