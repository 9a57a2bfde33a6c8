/*
 * Shows the ghost portal sites. A tap passes the position to UrlChoiceClickListener, and the close
 * button goes to DismissClickListener, each created with this fragment.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Ghost portal sites; positions follow R.array.ghost_site_items and UrlChoiceClickListener.
 */
public class GhostSiteDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.ghost_site_title)
			.setItems(R.array.ghost_site_items, new UrlChoiceClickListener(this))
			.setNegativeButton(R.string.close_btn_text, new DismissClickListener(this))
			.create();
	}
}
