/*
 * Shows a fixed message with one close button. The null listener lets the dialog simply dismiss,
 * and there is no state to save.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells that the chosen item has no function yet.
 */
public class NotImplementedDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.not_implemented_message)
			.setPositiveButton(R.string.close_btn_text, null)
			.create();
	}
}
