/*
 * Handles the yes button of the archive update dialog by starting the install in the host
 * activity.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.DialogInterface;

class ArchiveUpdateYesListener implements DialogInterface.OnClickListener {

	final ArchiveUpdateDialog dialog;

	ArchiveUpdateYesListener(ArchiveUpdateDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void onClick(DialogInterface drawin, int draw) {
		drawin.dismiss();
		// getActivity returns null once the fragment is detached, and then nothing is installed.
		// The host must be UkagakaForAndroid for the cast to hold.
		Activity callparent = dialog.getActivity();
		if(callparent != null) {
			((UkagakaForAndroid) callparent).installArchiveUpdate(dialog.archiveUrl, dialog.archiveName);
		}
	}
}
