/*
 * Builds a dialog from the shell id and name set by newInstance, saving both under "shellid" and
 * "shellname" so it survives recreation. The positive button asks the host UkagakaForAndroid
 * activity to switch to shellId, while the negative one only closes.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shell list entry without a readme: offers to switch to the shell. shellId is the shell folder,
 * shellName its display name.
 */
public class NoReadmeDialog extends DialogFragment implements DialogInterface.OnClickListener {

	String shellId = null;
	String shellName = null;

	public static NoReadmeDialog newInstance(String shellId, String shellName) {
		NoReadmeDialog dialog = new NoReadmeDialog();
		dialog.shellId = shellId;
		dialog.shellName = shellName;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null shellId means the system recreated the fragment without newInstance, so both
		// fields are restored from the state written in onSaveInstanceState.
		if (shellId == null) {
			shellId = savedInstanceState.getString("shellid");
			shellName = savedInstanceState.getString("shellname");
		}
		return new AlertDialog.Builder(getActivity())
			.setTitle(shellName)
			.setMessage(R.string.no_readme_message)
			.setPositiveButton(R.string.switch_to_ghost_btn_text, this)
			.setNegativeButton(R.string.close_btn_text, null)
			.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("shellid", shellId);
		outState.putString("shellname", shellName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// getActivity returns null once the fragment is detached, so the switch is skipped instead
		// of throwing. The cast requires a UkagakaForAndroid host.
		if (getActivity() != null) {
			((UkagakaForAndroid) getActivity()).switchGhostTo(shellId);
		}
	}
}
