/*
 * Builds the exit confirmation dialog with a title, a message and no/yes buttons. Each button's
 * listener is given this fragment when it is created.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Asks before the app exits; yes ends the session.
 */
public class ConfirmDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_exit_title);
		builder.setMessage(R.string.dialog_exit_message);
		builder.setNegativeButton(android.R.string.no, new ConfirmNoListener(this));
		builder.setPositiveButton(android.R.string.yes, new ConfirmYesListener(this));
		return builder.create();
	}
}
