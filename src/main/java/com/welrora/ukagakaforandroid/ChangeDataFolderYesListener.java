/*
 * On confirmation, closes this dialog and shows DataPathDialog for the same folder.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class ChangeDataFolderYesListener implements DialogInterface.OnClickListener {

	final ChangeDataFolderDialog dialog;

	ChangeDataFolderYesListener(ChangeDataFolderDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();

		// Uses the confirmation fragment's manager and context; onCreateDialog set that context to
		// its activity. The tag is selectdatapath.
		DataPathDialog.newInstance(this.dialog.context, this.dialog.dataFolder).show(this.dialog.getFragmentManager(), "selectdatapath");

	}
}
