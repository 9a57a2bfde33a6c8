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
		// The values are kept in fields of this instance, and the arguments bundle stays empty.
		ArchiveUpdateDialog dialog = new ArchiveUpdateDialog();
		Bundle args = new Bundle();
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_archiveupdate_title);
		// Only the version appears in the message. The name and URL are passed on to the install
		// when yes is chosen.
		builder.setMessage(String.format(getString(R.string.dialog_archiveupdate_message), new Object[] { this.archiveVersion }));
		builder.setNegativeButton(android.R.string.no, new ArchiveUpdateNoListener(this));
		builder.setPositiveButton(android.R.string.yes, new ArchiveUpdateYesListener(this));
		return builder.create();
	}

}
