/*
 * Text-input dialog fragment whose OK and Cancel buttons report to the hosting activity through
 * OkClickListener and CancelClickListener, then dismiss it. The constructor's id is saved in
 * instance state and read back in onCreateView after recreation, so OK still reports the same id.
 */
package com.welrora.ukagakaforandroid;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class UserInputDialog2 extends DialogFragment {

	EditText input = null;
	private Button okButton = null;
	private Button cancelButton = null;
	String id = null;

	public UserInputDialog2() {

	}

	public UserInputDialog2(String id) {
		this.id = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A recreated fragment reaches here with id null and finds it under the key written in
		// onSaveInstanceState.
		if (id == null) {
			id = savedInstanceState.getString("id");
		}

		View v = inflater.inflate(R.layout.dlg_user_input, container);

		input = (EditText)v.findViewById(R.id.user_in);

		okButton = (Button)v.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new OkClickListener(this));

		cancelButton = (Button)v.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new CancelClickListener(this));

		getDialog().setTitle(R.string.user_input_dlg_title);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("id", id);
		super.onSaveInstanceState(outState);
	}

}
