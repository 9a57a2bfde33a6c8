/*
 * Dialog with a text field and OK and Cancel buttons, built from the dlg_user_input layout. The
 * buttons' listeners report to the host activity through UserInputCallback, then dismiss the
 * dialog.
 */
package com.welrora.ukagakaforandroid;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class UserInputDialog extends DialogFragment {

	/**
	 * Package-visible so UserInputOkListener can read the typed text; null until onCreateView
	 * runs.
	 */
	EditText userInput = null;
	private Button okButton = null;
	private Button cancelButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dlg_user_input, container);
		userInput = (EditText) view.findViewById(R.id.user_in);

		okButton = (Button) view.findViewById(R.id.ok_btn);
		okButton.setOnClickListener( new UserInputOkListener(this) );
		cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener( new UserInputCancelListener(this) );

		getDialog().setTitle(R.string.user_input_dlg_title);
		return view;
	}

}
