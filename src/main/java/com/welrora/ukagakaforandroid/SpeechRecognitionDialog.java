/*
 * Yes/no dialog about speech recognition whose buttons store the choice through the Preferences
 * activity. The context given to newInstance is kept only in a field, so after recreation it is
 * null and onCreateDialog falls back to the activity. Either way, the listeners cast it to
 * Preferences.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import java.io.File;

public class SpeechRecognitionDialog extends DialogFragment {

	Context context = null;
	File dataFolder = null;

	/**
	 * インスタンス初期化を行う。
	 */
	public static SpeechRecognitionDialog newInstance(Context context) {

		SpeechRecognitionDialog dialog = new SpeechRecognitionDialog();
		dialog.context = context;
		return dialog;
	}

	/**
	 * ダイアログ生成を行う。
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (context == null) {
			context = getActivity();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.speech_recognizing);
		builder.setMessage(R.string.dialog_speech_recognizing);
		builder.setNegativeButton(android.R.string.no, new SpeechRecognitionNoListener(this));
		builder.setPositiveButton(android.R.string.yes, new SpeechRecognitionYesListener(this));
		return builder.create();
	}
}
