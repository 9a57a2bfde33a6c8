/*
 * Shows a message dialog with a single OK button, with title and message given as string resource
 * ids, and can report a preset index through an IndexCallback when OK is pressed.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {
	public MessageDialogFragment() {
		super();
	}

	/**
	 * The callback and index live only in fields, not in the arguments, so a fragment recreated by
	 * the system comes back with no callback and with index 0.
	 */
	IndexCallback callback = null;
	int selectedIndex = 0;
	private int titleResId;
	private int messageResId;

	public static MessageDialogFragment create(int titleResId, int messageResId) {
		return MessageDialogFragment.createWithCallback(titleResId, messageResId, null, -1);
	}

	public static MessageDialogFragment createWithCallback(int titleResId, int messageResId,
			IndexCallback cb, int selectedIndex) {
		MessageDialogFragment frag;
		Bundle args = new Bundle();
		frag = new MessageDialogFragment();
		// The ids go into the arguments and into the fields. onCreateDialog reads them from the arguments.
		args.putInt("title", titleResId);
		args.putInt("msg", messageResId);
		frag.setArguments(args);
		frag.titleResId = titleResId;
		frag.messageResId = messageResId;
		frag.callback = cb;
		frag.selectedIndex = selectedIndex;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// The field values serve as defaults when a key is missing from the arguments.
			titleResId = args.getInt("title", titleResId);
			messageResId = args.getInt("msg", messageResId);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageResId).setTitle(titleResId)
				.setPositiveButton(android.R.string.ok, new MessageDialogClickListener(this));

		return builder.create();
	}

}
