/*
 * Cancel button handler: it tells the host activity before closing, so the activity must implement
 * UserInputCallback.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class UserInputCancelListener implements View.OnClickListener{

	final UserInputDialog dialog;

	UserInputCancelListener(UserInputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		UserInputCallback activity = (UserInputCallback)dialog.getActivity();
		activity.onCancel2();
		dialog.dismiss();
	}
}
