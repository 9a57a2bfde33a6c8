/*
 * Closes the archive update dialog without installing anything; the stored dialog reference is not
 * consulted.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class ArchiveUpdateNoListener implements DialogInterface.OnClickListener {

	final ArchiveUpdateDialog dialog;

	ArchiveUpdateNoListener(ArchiveUpdateDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
