/*
 * OK button handler that sends the field's current text to the host activity, then closes the
 * dialog.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class UserInputOkListener implements View.OnClickListener{

	final UserInputDialog dialog;

	UserInputOkListener(UserInputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		UserInputCallback activity = (UserInputCallback)dialog.getActivity();
		activity.onSubmit( dialog.userInput.getText().toString() );
		dialog.dismiss();
	}
}
