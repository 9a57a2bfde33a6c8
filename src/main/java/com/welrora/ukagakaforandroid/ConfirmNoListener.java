/*
 * Cancels the confirmation by only closing the dialog; no shutdown is requested.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class ConfirmNoListener implements DialogInterface.OnClickListener {

	final ConfirmDialog dialog;

	ConfirmNoListener(ConfirmDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
