/*
 * Confirms by closing the dialog and asking the host UkagakaForAndroid activity to shut down the
 * session.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.DialogInterface;

class ConfirmYesListener implements DialogInterface.OnClickListener {

	final ConfirmDialog dialog;

	ConfirmYesListener(ConfirmDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void onClick(DialogInterface drawin, int draw) {
		drawin.dismiss();
		// Skipped when the fragment no longer has an activity.
		Activity callparent = dialog.getActivity();
		if(callparent != null) {
			((UkagakaForAndroid) callparent).shutdownSession();
		}
	}
}
