/*
 * Closes the data folder confirmation without opening the folder picker or changing any setting.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class ChangeDataFolderNoListener implements DialogInterface.OnClickListener {

	final ChangeDataFolderDialog dialog;

	ChangeDataFolderNoListener(ChangeDataFolderDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
