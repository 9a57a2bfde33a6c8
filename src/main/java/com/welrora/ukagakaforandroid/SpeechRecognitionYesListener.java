/*
 * Turns speech recognition on in the Preferences screen, then closes the dialog. The cast needs
 * the dialog's context to be a Preferences activity.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class SpeechRecognitionYesListener implements DialogInterface.OnClickListener {

	final SpeechRecognitionDialog dialog;

	SpeechRecognitionYesListener(SpeechRecognitionDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {

		((Preferences)this.dialog.context).setSpeechRecognizing(true);
		dialog.dismiss();
	}
}
