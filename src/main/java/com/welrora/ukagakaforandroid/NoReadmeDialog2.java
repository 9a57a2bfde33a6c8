/*
 * Shows a dialog for a ghost that has no readme. The positive button selects the ghost and the
 * neutral one asks the host UkagakaForAndroid activity to confirm deletion, both through one
 * onClick, while the negative one just closes. The id and name are set by create and kept in saved
 * state under "ghostid" and "ghostname".
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Ghost without a readme: offers to switch to the ghost or to delete it. ghostId is the ghost
 * folder, ghostName its display name (may be null).
 */
public class NoReadmeDialog2 extends DialogFragment implements DialogInterface.OnClickListener {

	String ghostId = null;
	String ghostName = null;

	public static NoReadmeDialog2 create(String ghostId, String ghostName) {
		NoReadmeDialog2 dialog = new NoReadmeDialog2();
		dialog.ghostId = ghostId;
		dialog.ghostName = ghostName;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment was recreated without create, so both fields are restored; ghostName may
		// come back null.
		if (ghostId == null) {
			ghostId = savedInstanceState.getString("ghostid");
			ghostName = savedInstanceState.getString("ghostname");
		}
		// Without a name, the folder id serves as the title.
		return new AlertDialog.Builder(getActivity())
			.setTitle(ghostName != null ? ghostName : ghostId)
			.setMessage(R.string.no_readme_message)
			.setPositiveButton(R.string.switch_to_ghost_btn_text, this)
			.setNeutralButton(R.string.delete_btn_text, this)
			.setNegativeButton(R.string.close_btn_text, null)
			.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("ghostid", ghostId);
		outState.putString("ghostname", ghostName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		UkagakaForAndroid activity = (UkagakaForAndroid) getActivity();
		if (activity == null) {
			return;
		}
		// Only the positive and neutral buttons use this listener, so every other value here is
		// the neutral (delete) button.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.selectGhost(ghostId);
		} else {
			activity.confirmDeleteGhost(ghostId);
		}
	}
}
