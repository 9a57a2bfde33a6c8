/*
 * Reports the id at the tapped position to the hosting SelectionListener activity.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class SelectionClickListener implements DialogInterface.OnClickListener {
	final SelectionDialog dialog;

	SelectionClickListener(SelectionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		// Positions at or past the label count are ignored; ids must be at least as long as
		// labels.
		if (which < dialog.labels.length) {
			SelectionListener activity = (SelectionListener)dialog.getActivity();
			activity.onSelected(dialog.ids[which]);
		}
	}

}
