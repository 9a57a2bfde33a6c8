/*
 * Button listener for AboutDialog that only closes the dialog it is attached to.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

	final AboutDialog dialog;

	DismissListener( AboutDialog adst ) {
		dialog = adst;
	}

	public void onClick(DialogInterface dinf, int idu) {
		dinf.dismiss();
	}
}
