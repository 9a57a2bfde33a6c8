/*
 * Builds the special menu as an AlertDialog listing more_s_items; SpecialItemListener handles taps
 * on entries and SpecialCloseListener handles the close button.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class SpecialDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//メニュー表示
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.more_s_title)
			.setItems(R.array.more_s_items, new SpecialItemListener(this))
			.setNegativeButton(R.string.close_btn_text, new SpecialCloseListener(this))
			.create();
		return dlg;
	}
    
}
