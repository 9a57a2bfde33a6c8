/*
 * Closes the main menu dialog when its close button is pressed.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class MenuCloseListener implements DialogInterface.OnClickListener {

    final MenuDialogFragment fragment;

    MenuCloseListener(MenuDialogFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
