/*
 * Closes the general menu dialog when its negative button is pressed, by dismissing the dialog
 * handed to the click callback.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class GeneralCloseListener implements DialogInterface.OnClickListener {

    final GeneralDialogFragment fragment;

    GeneralCloseListener(GeneralDialogFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
