package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Asks whether the ghost moves over other apps (overlay mode); yes checks the overlay permission.
 */
public class OptionDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_forwarding_title);
		builder.setMessage(R.string.dialog_forwarding_message);
		builder.setNegativeButton(android.R.string.no, new OptionNoListener(this));
		builder.setPositiveButton(android.R.string.yes, new OptionYesListener(this));
		return builder.create();
	}
}
