/*
 * Builds the main settings screen from R.xml.main_pref, fills the three ghost pickers from
 * GhostManager, and wires click listeners for the back key, the data folder row and the speech
 * recognition checkbox. While the fragment is resumed it listens to the shared preferences and, on
 * any change, rewrites the summary or title of every tracked row, replacing blank or invalid text
 * values with string-resource defaults. setDataFolder and setSpeechRecognizing are called from
 * outside the fragment: each commits the new value to the default shared preferences and updates
 * the matching row in the same step. Rows are looked up by key each time, so the keys used here
 * must match those in the XML resources.
 */
package com.welrora.ukagakaforandroid;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SettingsActivity shows only this fragment.<br/><br/>
 *
 * Settings Activityではこのフラグメントのみ表示する。
 *
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Caches the GhostManager.<br/><br/>
	 * 
	 * GhostManagerをキャッシュしておく
	 * 
	 */
	GhostManager ghostRepository = null;

	/**
	 * Sets the click callback of the back key preference.<br/><br/>
	 * 
	 * 戻るボタンにコールバックを設定する
	 * 
	 */
	private void setupBackKey() {
		// The preference with key back_key must exist in main_pref, or the next line throws a
		// NullPointerException.
		Preference backKey = findPreference("back_key");
		backKey.setOnPreferenceClickListener(new BackKeyClickListener(this));
	}
	
	/**
	 * Changes the DataFolder path of summary.<br/><br/>
	 * 
	 * DataFolderパスのsummaryを変更する
	 * @param file Path of DataFolder<br/>DataFolderのパス
	 * 
	 */
	public void setDataFolder(File file) {
		String path = file.getAbsolutePath();
        // The path is committed synchronously before the title is set; if the change listener is
        // registered, the commit also runs onSharedPreferenceChanged, which reads the same path
        // back and sets the same title.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("datafolder_path", path).commit();
		MarqueeTextPreference datafolderPref = (MarqueeTextPreference)getPreferenceScreen().findPreference("datafolder_path");
		datafolderPref.setTitle(path);
		return;
	}
	
	/**
	 * Changes whether to use the speech recognition of checkbox.<br/><br/>
	 * 
	 * チェックボックス「音声認識を行う」の状態変更をおこなう
	 * @param enable ON:true OFF:false
	 * 
	 */
	public void setSpeechRecognizing(boolean enable) {
		CheckBoxPreference speechRecognizingCheckbox = (CheckBoxPreference)getPreferenceScreen().findPreference("speech_recognizing");
		// Permission is requested only when turning the option on, on API 23 or later, and without
		// RECORD_AUDIO granted; turning it off, or turning it on when the permission is held or
		// not required, goes straight to the else branch.
		if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			    ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.RECORD_AUDIO)
				     != PackageManager.PERMISSION_GRANTED) {
			// The checkbox and stored flag are left unchanged here. The result arrives at the
			// activity's permission callback with request code 200 (Preferences), which applies it.
			ActivityCompat.requestPermissions(
					getActivity(), new String[]{android.Manifest.permission.RECORD_AUDIO},
				    200);
		} else {
			// Checkbox state and stored flag change together; if the row is missing, neither is
			// written.
			if (speechRecognizingCheckbox != null) {
				speechRecognizingCheckbox.setChecked(enable);
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putBoolean("speech_recognizing", enable).commit();
			}
		}
		return;
	}
	
	/**
	 * Called when the fragment is first created.<br/><br/>
	 * 
	 * 設定項目作成時に呼ばれる
	 * @param savedInstanceState saved instance data<br/>保存されていたインスタンスデータ
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resource Load
		addPreferencesFromResource(R.xml.main_pref);

		setupBackKey();
		
		// Ghostの一覧取得
		GhostManager ghostManager = new GhostManager(getActivity().getApplicationContext());
		ghostRepository = ghostManager;
		String[] ghostLabels = ghostRepository.getGhostLabels();
		// DefaultのGhostを追加する
		ArrayList<String> enList = new ArrayList<>();
		// ListPreference pairs entries and entry values by index, so both lists are built in the
		// same order with a sentinel first: labels {A, B} and names {a, b} give entries {default
		// label, A, B} and values {AtTheApplication, a, b}. Label i only pairs with the right name
		// if the two GhostManager arrays line up.
		enList.add(getString(R.string.pref_ghost_default));
		enList.addAll(Arrays.asList(ghostLabels));

		String[] ghostNames = ghostManager.getGhostNames();
		ArrayList<String> evList = new ArrayList<>();
		evList.add("AtTheApplication");
		evList.addAll(Arrays.asList(ghostNames));

		// ウィジットで表示するゴーストの設定
		ListPreference ghostPref = (ListPreference)getPreferenceScreen().findPreference("ghost_on_widget");
		ghostPref.setEntries(enList.toArray(new String[0]));
		ghostPref.setEntryValues(evList.toArray(new String[0]));

		MarqueeTextPreference datafolderPref = (MarqueeTextPreference)getPreferenceScreen().findPreference("datafolder_path");
		datafolderPref.setOnPreferenceClickListener(new DataFolderClickListener(this));

		CheckBoxPreference speechRecognizingCheckbox = (CheckBoxPreference)getPreferenceScreen().findPreference("speech_recognizing");
		// Without a recognition service the checkbox stays visible but disabled and gets no click
		// listener, so the confirmation dialog cannot be opened from it.
		if (!SpeechRecognizer.isRecognitionAvailable(getActivity().getApplicationContext())) {
			if (speechRecognizingCheckbox != null) {
				speechRecognizingCheckbox.setEnabled(false);
			}
		} else {
			if (speechRecognizingCheckbox != null) {
				speechRecognizingCheckbox.setOnPreferenceClickListener(new SpeechRecognizingClickListener(this));
			}
		}
		
		// 開始時のゴースト設定
		ArrayList<String> enList2 = new ArrayList<>();
		// The startup and safe-mode pickers share one entry/value layout whose index 0 is
		// NotSetting rather than the widget default.
		enList2.add(getString(R.string.pref_not_setting));
		enList2.addAll(Arrays.asList(ghostLabels));
		
		ArrayList<String> evList2 = new ArrayList<>();
		evList2.add("NotSetting");
		evList2.addAll(Arrays.asList(ghostNames));
		
		ListPreference ghostPrefOnStartup = (ListPreference)getPreferenceScreen().findPreference("ghost_on_startup");
		ghostPrefOnStartup.setEntries(enList2.toArray(new String[0]));
		ghostPrefOnStartup.setEntryValues(evList2.toArray(new String[0]));
		
		// 緊急時起動するゴーストの設定
		ListPreference ghostPrefOnSafeMode = (ListPreference)getPreferenceScreen().findPreference("ghost_on_safemode");
		// toArray is called again, so each ListPreference receives its own new array instead of
		// the one given to ghost_on_startup.
		ghostPrefOnSafeMode.setEntries(enList2.toArray(new String[0]));
		ghostPrefOnSafeMode.setEntryValues(evList2.toArray(new String[0]));
		
		return;
	}

	/**
	 * Unregisters the listener.<br/><br/>
	 * 
	 * リスナを解除する
	 * 
	 */
	@Override
	public void onPause() {
		// Unregistering pairs with the registration at the end of onResume, so summaries are
		// rewritten by the callback only while the screen is in the foreground.
		super.onPause();
		
		// リスナを解除する
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		return;
	}

	/**
	 * Registers the listener.<br/><br/>
	 * 
	 * リスナを登録する<br/>
	 * 各設定値はsummaryに最新の値を設定する
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

		{
			// The same refresh as in onSharedPreferenceChanged runs here before the listener is
			// registered, so the setText calls in this method do not come back through the
			// callback.
			EditTextPreference text = (EditTextPreference)getPreferenceScreen().findPreference("userinfo_username");
			try {
				// If getText returns null, the next call throws, the catch swallows it, and the
				// row keeps its previous summary.
				String value = text.getText();
				// The regex matches one literal backslash, so every backslash is removed: a\b
				// becomes ab, and a name made only of backslashes becomes empty and falls back to
				// the default.
				value = value.replaceAll("\\\\", "");
				if (value.length() > 0) {
					text.setText(value);
					text.setSummary(value);
				} else {
					text.setText(getString(R.string.pref_userinfo_username_default));
					text.setSummary(getString(R.string.pref_userinfo_username_default));
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		{
			EditTextPreference text = (EditTextPreference)getPreferenceScreen().findPreference("balloon_textsize");
			try {
				String value = text.getText();
				// Empty text and exactly 0 are replaced by the resource default; anything else,
				// such as 00 or 14, is kept as typed and shown as the summary.
				if ((value.length() > 0) && (!"0".equals(value))) {
					text.setText(value);
					text.setSummary(value);
				} else {
					text.setText(getString(R.string.pref_balloon_textsize_default));
					text.setSummary(getString(R.string.pref_balloon_textsize_default));
				}
			} catch (Exception e) {
				// ignore
			}
		}

		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("shellSize");
			CharSequence value = list.getEntry();
			// getEntry is null when the stored value matches no entry value, so the summary is
			// cleared instead of keeping stale text.
			if (value == null) {
				value = "";
			}
			list.setSummary(value);
		}

		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("sleepSuppression");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = "";
			}
			list.setSummary(value);
		}

		// データフォルダのパス名
		MarqueeTextPreference datafolderPref = (MarqueeTextPreference)getPreferenceScreen().findPreference("datafolder_path");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String path = pref.getString("datafolder_path", null);
		// With no stored path, the app-specific external files directory becomes the default and
		// is committed, so DataFolderClickListener, which builds its File from this title, starts
		// from a real path.
		if (path == null) {
			File file = getActivity().getExternalFilesDir(null);
			path = file.getAbsolutePath();
			pref.edit().putString("datafolder_path", path).commit();
			datafolderPref.setTitle(path);
		} else {
			datafolderPref.setTitle(path);
		}

		// ウィジットで表示するゴースト
		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("ghost_on_widget");
			CharSequence value = list.getEntry();
			// An unset or unmatched widget ghost shows the default label, which is entry 0 of the
			// list built in onCreate.
			if (value == null) {
				value = getString(R.string.pref_ghost_default);
			}
			list.setSummary(value);
		}

		// 開始時のゴースト
		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("ghost_on_startup");
			CharSequence value = list.getEntry();
			// Startup and safe-mode rows fall back to the not-set label, entry 0 of their shared
			// list.
			if (value == null) {
				value = getString(R.string.pref_not_setting);
			}
			list.setSummary(value);
		}

		// 緊急時起動するゴースト
		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("ghost_on_safemode");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = getString(R.string.pref_not_setting);
			}
			list.setSummary(value);
		}

		{
			EditTextPreference text = (EditTextPreference)getPreferenceScreen().findPreference("cache_shell_count");
			try {
				String value = text.getText();
				// Same rule as the text size: empty or 0 becomes the default count.
				if ((value.length() > 0) && (!"0".equals(value))) {
					text.setText(value);
					text.setSummary(value);
				} else {
					text.setText(getString(R.string.pref_cache_shell_count_default));
					text.setSummary(getString(R.string.pref_cache_shell_count_default));
				}
			} catch (Exception e) {
				// ignore
			}
		}

		// リスナを登録する
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		return;
	}

	/**
	 * Callback when SharedPreference is changed.<br/>
	 * The summary is set with a value.<br/><br/>
	 * 
	 * SharedPreferenceが変更された際のコールバック<br/>
	 * 各設定値はsummaryに最新の値を設定する
	 * @param sp SharedPreferences値
	 * @param key Target key<br/>対象のキー
	 *
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// 各設定値をsummaryに設定する
		{
			// The key argument is not used: every tracked row is refreshed on any change, with the
			// same rules as onResume, so one edited value refreshes all summaries.
			EditTextPreference text = (EditTextPreference)getPreferenceScreen().findPreference("userinfo_username");
			try {
				String value = text.getText();
				// setText persists the cleaned value, so a backslash stripped here is also removed
				// from the stored name.
				value = value.replaceAll("\\\\", "");
				if (value.length() > 0) {
					text.setText(value);
					text.setSummary(value);
				} else {
					text.setText(getString(R.string.pref_userinfo_username_default));
					text.setSummary(getString(R.string.pref_userinfo_username_default));
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		{
			EditTextPreference text = (EditTextPreference)getPreferenceScreen().findPreference("balloon_textsize");
			try {
				String value = text.getText();
				if ((value.length() > 0) && (!"0".equals(value))) {
					text.setText(value);
					text.setSummary(value);
				} else {
					text.setText(getString(R.string.pref_balloon_textsize_default));
					text.setSummary(getString(R.string.pref_balloon_textsize_default));
				}
			} catch (Exception e) {
				// ignore
			}
		}

		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("shellSize");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = "";
			}
			list.setSummary(value);
		}

		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("sleepSuppression");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = "";
			}
			list.setSummary(value);
		}

		// データフォルダのパス名
		MarqueeTextPreference datafolderPref = (MarqueeTextPreference)getPreferenceScreen().findPreference("datafolder_path");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String path = pref.getString("datafolder_path", null);
		// onResume normally has already stored a path; this refills the default if the key is
		// cleared while the screen is shown.
		if (path == null) {
			File file = getActivity().getExternalFilesDir(null);
			path = file.getAbsolutePath();
			pref.edit().putString("datafolder_path", path).commit();
			datafolderPref.setTitle(path);
		} else {
			datafolderPref.setTitle(path);
		}

		// ウィジットで表示するゴースト
		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("ghost_on_widget");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = getString(R.string.pref_ghost_default);
			}
			list.setSummary(value);
		}

		// 開始時のゴースト
		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("ghost_on_startup");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = getString(R.string.pref_not_setting);
			}
			list.setSummary(value);
		}

		// 緊急時起動するゴースト
		{
			ListPreference list = (ListPreference)getPreferenceScreen().findPreference("ghost_on_safemode");
			CharSequence value = list.getEntry();
			if (value == null) {
				value = getString(R.string.pref_not_setting);
			}
			list.setSummary(value);
		}
		
		{
			EditTextPreference text = (EditTextPreference)getPreferenceScreen().findPreference("cache_shell_count");
			try {
				String value = text.getText();
				if ((value.length() > 0) && (!"0".equals(value))) {
					text.setText(value);
					text.setSummary(value);
				} else {
					text.setText(getString(R.string.pref_cache_shell_count_default));
					text.setSummary(getString(R.string.pref_cache_shell_count_default));
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		return;
	}
}
