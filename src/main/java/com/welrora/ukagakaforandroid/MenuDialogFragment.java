/*
 * Builds the main menu as an AlertDialog listing menu_items; MenuItemListener handles taps on
 * entries and MenuCloseListener handles the close button.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MenuDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//メニュー表示
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.menu_btn_text)
			.setItems(R.array.menu_items, new MenuItemListener(this))
			.setNegativeButton(R.string.close_btn_text, new MenuCloseListener(this))
			.create();
		return dlg;
	}
    
}
