/*
 * Cancel-button handler for the input dialog: tells the hosting activity, which must implement
 * UserInputListener, that input was cancelled, then closes the dialog.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final UserInputDialog2 dialog;

	CancelClickListener(UserInputDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		UserInputListener activity = (UserInputListener)dialog.getActivity();
		activity.onUserCancel();
		dialog.dismiss();
	}
}
