/*
 * Builds the general menu as an AlertDialog listing the more_g_items entries; GeneralItemListener
 * handles a tap on an entry and GeneralCloseListener handles the close button.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class GeneralDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//メニュー表示
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.more_g_title)
			.setItems(R.array.more_g_items, new GeneralItemListener(this))
			.setNegativeButton(R.string.close_btn_text, new GeneralCloseListener(this))
			.create();
		return dlg;
	}
    
}
