/*
 * Non-cancellable list dialog that shows labels and reports the matching id through
 * SelectionClickListener. The two arrays are set by newInstance and saved to instance state, so a
 * dialog recreated through the empty constructor, which starts with both null, reads them back in
 * onCreateDialog.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class SelectionDialog extends DialogFragment {
	String[] labels;
	String[] ids;

	public static SelectionDialog newInstance(String[] labels, String[] ids) {
		SelectionDialog d = new SelectionDialog();
		d.labels = labels;
		d.ids = ids;
		return d;
	}

	public SelectionDialog() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (labels == null) {
			labels = savedInstanceState.getStringArray("labels");
		}
		if (ids == null) {
			// This key must match the one written in onSaveInstanceState.
			ids = savedInstanceState.getStringArray("idz");
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setCancelable(false)
			.setTitle(R.string.user_sel_dlg_title)
			.setItems(labels, new SelectionClickListener(this))
			.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray("labels", labels);
		outState.putStringArray("idz", ids);
		super.onSaveInstanceState(outState);
	}
}
