/*
 * Confirmation dialog asking whether to install an archive update; it carries the archive name,
 * version and URL. onCreateDialog reloads these values from the fragment arguments, so a fragment
 * recreated by the system still has them. Choosing yes hands the name and URL to the host activity
 * through ArchiveUpdateYesListener.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ArchiveUpdateDialog extends DialogFragment {

	String archiveName = "";
	String archiveVersion = "";
	String archiveUrl = "";

	/**
	 * インスタンス初期化を行う。
	 */
	public static ArchiveUpdateDialog newInstance(String archiveName, String archiveVersion, String archiveUrl) {
		// The values are kept in fields of this instance and in the arguments bundle.
		ArchiveUpdateDialog dialog = new ArchiveUpdateDialog();
		Bundle args = new Bundle();
		args.putString("archiveName", archiveName);
		args.putString("archiveVersion", archiveVersion);
		args.putString("archiveUrl", archiveUrl);
		dialog.setArguments(args);
		dialog.archiveName = archiveName;
		dialog.archiveVersion = archiveVersion;
		dialog.archiveUrl = archiveUrl;
		return dialog;
	}

	/**
	 * ダイアログ生成を行う。
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// After recreation the fields are back to empty strings, so the arguments are the source.
		// The archiveUrl key marks a bundle written by newInstance.
		if (args != null && args.containsKey("archiveUrl")) {
			this.archiveName = args.getString("archiveName");
			this.archiveVersion = args.getString("archiveVersion");
			this.archiveUrl = args.getString("archiveUrl");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_archiveupdate_title);
		// Only the version is formatted into the message resource.
		builder.setMessage(String.format(getString(R.string.dialog_archiveupdate_message), new Object[] { this.archiveVersion }));
		builder.setNegativeButton(android.R.string.no, new ArchiveUpdateNoListener(this));
		builder.setPositiveButton(android.R.string.yes, new ArchiveUpdateYesListener(this));
		return builder.create();
	}

}
