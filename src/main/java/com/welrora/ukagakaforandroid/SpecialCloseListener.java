/*
 * Closes the special menu dialog when its close button is pressed.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class SpecialCloseListener implements DialogInterface.OnClickListener {

    final SpecialDialogFragment fragment;

    SpecialCloseListener(SpecialDialogFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
