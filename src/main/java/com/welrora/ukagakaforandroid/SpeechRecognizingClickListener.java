package com.welrora.ukagakaforandroid;

import android.app.DialogFragment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

/**
 * Callback when "use the speech recognition" is tapped.<br/><br/>
 * 
 * 「音声認識を使う」をタップしたときのコールバック
 *
 */
class SpeechRecognizingClickListener implements Preference.OnPreferenceClickListener {
	/**
	 * Settings fragment<br/><br/>
	 * 設定フラグメント
	 * 
	 */
	final SettingsFragment fragment;
	
	/**
	 * Constructor<br/><br/>
	 * 
	 * コンストラクタ<br/>
	 * @param target Settings fragment<br/>設定フラグメント
	 * 
	 */
	SpeechRecognizingClickListener(SettingsFragment target) {
		fragment = target;
		return;
	}
	
	/**
	 * Opens the dialogue for speech recognition when the checkbox is checked.<br/><br/>
	 * 
	 * チェックされている場合、音声認識利用に関するダイアログを開く<br/>
	 * @param preference Preference value<br/>Preference値
	 * @return Always true.<br/>常にtrueを返す
	 * 
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		CheckBoxPreference speechRecognizingCheckbox = (CheckBoxPreference)fragment.getPreferenceScreen().findPreference("speech_recognizing");
		if (speechRecognizingCheckbox != null) {
			// The click listener runs after the checkbox has toggled, so isChecked is the new
			// state. Only switching on opens the confirmation dialog. Switching off needs no
			// confirmation.
			if (speechRecognizingCheckbox.isChecked()) {
				// ダイアログを開く
				DialogFragment newFragment = SpeechRecognitionDialog.newInstance(fragment.getActivity());
				// The tag identifies this dialog in the fragment manager.
				newFragment.show(fragment.getFragmentManager(), "confirmspeechrecognizing");
			}
		}
		return true;
	}
}
