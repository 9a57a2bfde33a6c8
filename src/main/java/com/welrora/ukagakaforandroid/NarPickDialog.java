/*
 * The names are given through the constructor and saved under "narnames". A dialog recreated
 * through the empty constructor therefore rebuilds the same list.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the archives of the nar folder; tapping one installs it. The host activity must implement
 * NavigationListener.
 */
public class NarPickDialog extends DialogFragment implements DialogInterface.OnClickListener {

	String[] narNames = null;

	public NarPickDialog() {
	}

	public NarPickDialog(String[] names) {
		narNames = names;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null list means the fragment was recreated through the empty constructor. The names
		// then come from the saved state, which must be non-null here.
		if (narNames == null) {
			narNames = savedInstanceState.getStringArray("narnames");
		}
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dlg_sel_nar_title)
			.setItems(narNames, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray("narnames", narNames);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's index into narNames, the same array passed to setItems.
		dialog.dismiss();
		((NavigationListener) getActivity()).installNarByName(narNames[which]);
	}
}
