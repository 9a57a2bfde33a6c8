/*
 * Confirms deleting a ghost and reports the answer to the UkagakaForAndroid host. Yes calls
 * onGhostDeleted, and no calls onVanishCancelled with the ghost ID. The ID and name are saved to
 * the instance state and restored from it, so the dialog survives being recreated.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before a ghost is deleted. Yes deletes it (or, for the running ghost, switches away first);
 * no tells the running ghost that the vanish was cancelled.
 */
public class DeleteGhostDialog extends DialogFragment implements DialogInterface.OnClickListener {

	String ghostId = null;
	String ghostName = null;

	public static DeleteGhostDialog newInstance(String ghostId, String ghostName) {
		DeleteGhostDialog dialog = new DeleteGhostDialog();
		dialog.ghostId = ghostId;
		// With no name given, the message shows the ID instead.
		dialog.ghostName = ghostName != null ? ghostName : ghostId;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (ghostId == null) {
			// These keys are written by onSaveInstanceState, and they are only read when the
			// fields are empty because of recreation.
			ghostId = savedInstanceState.getString("ghostid");
			ghostName = savedInstanceState.getString("ghostname");
		}
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_delete_ghost_title)
			.setMessage(String.format(getString(R.string.dialog_delete_ghost_message), ghostName))
			.setPositiveButton(android.R.string.yes, this)
			.setNegativeButton(android.R.string.no, this)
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
		// Once the fragment is detached there is no host, so the choice is dropped.
		if (activity == null) {
			return;
		}
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.onGhostDeleted(ghostId, ghostName);
		} else {
			activity.onVanishCancelled(ghostId);
		}
	}
}
