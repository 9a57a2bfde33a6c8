package com.welrora.ukagakaforandroid;

import android.app.DialogFragment;
import android.preference.Preference;

import java.io.File;

/**
 * Callback when the dataFolder is tapped.<br/><br/>
 * 
 * ディレクトリをタップしたときのコールバック
 *
 */
class DataFolderClickListener implements Preference.OnPreferenceClickListener {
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
	DataFolderClickListener(SettingsFragment target) {
		fragment = target;
		return;
	}
	
	/**
	 * Opens the dialogue for changing the data folder.<br/><br/>
	 * 
	 * データフォルダを変更するダイアログを開く<br/>
	 * @param preference Preference value<br/>Preference値
	 * @return Always true.<br/>常にtrueを返す
	 * 
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// ダイアログを開く
		MarqueeTextPreference datafolderPref = (MarqueeTextPreference)fragment.getPreferenceScreen().findPreference("datafolder_path");
		// The dialog starts from the path currently shown in the title. That title is set in
		// SettingsFragment.onResume and setDataFolder.
		CharSequence path = datafolderPref.getTitle();
		File file = new File(path.toString());
		DialogFragment newFragment = ChangeDataFolderDialog.newInstance(fragment.getActivity(), file);
		// The tag identifies this dialog in the fragment manager.
		newFragment.show(fragment.getFragmentManager(), "changedatapath");

		return true;
	}
}
