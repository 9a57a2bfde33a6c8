/*
 * OK-button handler for the input dialog: hands the dialog's id and the typed text to the hosting
 * UserInputListener activity, then dismisses the dialog.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class OkClickListener implements View.OnClickListener {
	final UserInputDialog2 dialog;

	OkClickListener(UserInputDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		UserInputListener activity = (UserInputListener)dialog.getActivity();
		activity.onUserInput(dialog.id, dialog.input.getText().toString());
		dialog.dismiss();
	}
}
