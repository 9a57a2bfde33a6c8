package com.welrora.ukagakaforandroid;

import android.preference.Preference;

/**
 * Callback when the key is tapped.<br/><br/>
 * 
 * キーをタップしたときのコールバック
 *
 */
class BackKeyClickListener implements Preference.OnPreferenceClickListener {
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
	BackKeyClickListener(SettingsFragment target) {
		fragment = target;
		return;
	}
	
	/**
	 * Closes the settings activity.<br/><br/>
	 * 
	 * 設定画面を閉じる
	 * @param preference Preference value<br/>Preference値
	 * @return Always true.<br/>常にtrueを返す
	 * 
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// 設定画面を閉じる
		fragment.getActivity().finish();
		
		// Returning true marks the click as handled.
		return true;
	}
}
