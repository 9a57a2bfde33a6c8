/*
 * On yes, closes the option dialog. If the fragment is still attached, it has the host
 * UkagakaForAndroid activity check the overlay permission.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.DialogInterface;

class OptionYesListener implements DialogInterface.OnClickListener {

	final OptionDialog dialog;

	OptionYesListener( OptionDialog odst ) {
		super();
		dialog = odst;
	}

	public void onClick(DialogInterface drawin, int draw) {

		drawin.dismiss();
		Activity callparent = dialog.getActivity();
		if( callparent != null) {
			((UkagakaForAndroid)callparent).checkOverlayPermission();
		}
	}
}
