/*
 * Shows the install sources and hands the chosen position to the host activity, which is cast to
 * GhostActionListener, then closes. Position 0 opens URL entry, 1 installs from the nar folder, 2
 * opens a file browser at the external storage root, and any other position only dismisses.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

/**
 * Where to install a supplement (or ghost) archive from; positions follow
 * R.array.add_supplement_items. The host activity must implement GhostActionListener.
 */
public class AddSupplementDialog extends DialogFragment implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.add_supplement_title)
			.setItems(R.array.add_supplement_items, this)
			.setNegativeButton(R.string.close_btn_text, null)
			.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A host activity that does not implement GhostActionListener makes this cast throw
		// ClassCastException.
		GhostActionListener listener = (GhostActionListener) getActivity();
		switch (which) {
		case 0: listener.enterUrl(); break;
		case 1: listener.addFromNarFolder(); break;
		case 2: listener.addFromNarFile(Environment.getExternalStorageDirectory().getAbsolutePath()); break;
		default: break;
		}
		dialog.dismiss();
	}
}
