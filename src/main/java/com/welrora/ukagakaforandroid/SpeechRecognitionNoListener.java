/*
 * Turns speech recognition off in the Preferences screen, then closes the dialog. The dialog's
 * context must be a Preferences activity.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class SpeechRecognitionNoListener implements DialogInterface.OnClickListener {

	final SpeechRecognitionDialog dialog;

	SpeechRecognitionNoListener(SpeechRecognitionDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		((Preferences)this.dialog.context).setSpeechRecognizing(false);
		dialog.dismiss();
	}
}
