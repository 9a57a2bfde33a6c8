/*
 * Closes the option dialog without asking for any permission.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class OptionNoListener implements DialogInterface.OnClickListener {

	final OptionDialog dialog;

	OptionNoListener( OptionDialog odst ) {
		dialog = odst;
	}

	public void onClick(DialogInterface dinf, int idu) {
		dinf.dismiss();
	}
}
