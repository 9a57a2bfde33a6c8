package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the URL of a ghost archive (.nar). OK hands the trimmed text to the host activity, which
 * must implement StringCallback; an empty text is dropped.
 */
public class UrlEntryDialog extends DialogFragment implements DialogInterface.OnClickListener {

	EditText urlText = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		urlText = new EditText(getActivity());
		urlText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		urlText.setHint("http://");
		return new AlertDialog.Builder(getActivity())
			.setTitle(getTitleId())
			.setView(urlText)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String url = urlText.getText().toString().trim();
		dialog.dismiss();
		if (url.length() > 0) {
			deliver(url);
		}
	}

	int getTitleId() {
		return R.string.dlg_url_title;
	}

	void deliver(String url) {
		((StringCallback) getActivity()).onStringReceived(url);
	}
}
