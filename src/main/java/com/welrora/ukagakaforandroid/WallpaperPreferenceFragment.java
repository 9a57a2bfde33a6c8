/*
 * Shows the wallpaper settings from R.xml.pref_wallpaper and keeps their summaries and enabled
 * states in step with the stored values. onResume and onSharedPreferenceChanged run the same
 * refresh: the layout choice decides whether the six size and margin fields are editable, the text
 * size and message speed rows show their chosen entry, and the background row shows the stored
 * image path when that file exists. The background row's click listener is installed during each
 * refresh. onActivityResult takes the picked image for request code 0, turns its URI into a file
 * path and stores it under pref_wallpaper_background.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;

import java.io.File;

/**
 * The WallpaperActivity shows only this fragment.<br/><br/>
 * 
 * WallpaperActivityではこのフラグメントのみ表示する。
 * 
 */
public class WallpaperPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Obtains the return value from the wallpaper background image select dialogue
	 * and stores the selected path.<br/><br/>
	 * 
	 * 壁紙背景画像選択ダイアログから戻ってきて、選択されたパスを保存する
	 * @param requestCode Request code<br/>リクエストコード
	 * @param resultCode Result code<br/>実行結果コード
	 * @param data Selected data<br/>選択されたデータ
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String uriString = null;
		// Only request code 0 with RESULT_OK is handled; a cancelled pick or any other request
		// leaves the stored path untouched.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String scheme = uri.getScheme();
			// A file URI already carries the path, so its path component is used directly.
			if ("file".equalsIgnoreCase(scheme)) {
                uriString = uri.getPath();
            } else if ("content".equalsIgnoreCase(scheme)) {
                // Obtains the real path for the "content" scheme
				Cursor c = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				// The content URI is resolved through MediaStore's DATA column; a null cursor or
				// an empty result leaves uriString null, and the cursor is closed once the first
				// row is read.
				if (c != null) {
					if (c.moveToFirst()) {
						uriString = c.getString(0);
					}
					c.close();
				}
			}
			// Any scheme other than file or content, or a failed lookup, leaves uriString null and
			// skips the write.
			if (uriString != null) {
				PrefUtil.putString2(getActivity().getApplicationContext(), "pref_wallpaper_background", uriString);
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
		addPreferencesFromResource(R.xml.pref_wallpaper);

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
		// リスナを解除する
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Unregistering pairs with the registration at the end of onResume, so the change callback
		// runs only while resumed.
		super.onPause();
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

		// 壁紙レイアウト変更 更新
		{
			ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("wallpaper_layout");
			CharSequence entry = lp.getEntry();
			String value = lp.getValue();
			ParamReadableEditTextPreference widthPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_size_width");
			ParamReadableEditTextPreference heightPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_size_height");
			ParamReadableEditTextPreference marginRightPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_right");
			ParamReadableEditTextPreference marginBottomPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_bottom");
			ParamReadableEditTextPreference ghostMarginRightPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_ghost_right");
			ParamReadableEditTextPreference ghostMarginBottomPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_ghost_bottom");
			// Each field receives its current stored text through setValueView whether or not it
			// ends up enabled below.
			widthPref.setValueView(widthPref.getText());
			heightPref.setValueView(heightPref.getText());
			marginRightPref.setValueView(marginRightPref.getText());
			marginBottomPref.setValueView(marginBottomPref.getText());
			ghostMarginRightPref.setValueView(ghostMarginRightPref.getText());
			ghostMarginBottomPref.setValueView(ghostMarginBottomPref.getText());
			// Three cases: no matching entry clears the summary and disables all six fields; value
			// 1 disables them and appends the display size from PrefUtil.getLong2, so entry Full
			// with 1080 and 1920 gives Full : 1080 x 1920; any other value enables them with the
			// plain entry as summary.
			if (entry == null) {
				lp.setSummary("");
				widthPref.setEnabled(false);
				heightPref.setEnabled(false);
				marginRightPref.setEnabled(false);
				marginBottomPref.setEnabled(false);
				ghostMarginRightPref.setEnabled(false);
				ghostMarginBottomPref.setEnabled(false);
			} else if (value.equalsIgnoreCase("1")) {
				// Reaching here means entry was non-null, so value matched an entry value and was
				// non-null in the equalsIgnoreCase call.
				lp.setSummary(entry + " : " + PrefUtil.getLong2(getActivity(), "display_width") + " x " + PrefUtil.getLong2(getActivity(), "display_height"));
				widthPref.setEnabled(false);
				heightPref.setEnabled(false);
				marginRightPref.setEnabled(false);
				marginBottomPref.setEnabled(false);
				ghostMarginRightPref.setEnabled(false);
				ghostMarginBottomPref.setEnabled(false);
			} else {
				lp.setSummary(entry);
				widthPref.setEnabled(true);
				heightPref.setEnabled(true);
				marginRightPref.setEnabled(true);
				marginBottomPref.setEnabled(true);
				ghostMarginRightPref.setEnabled(true);
				ghostMarginBottomPref.setEnabled(true);
			}
		}

		// 壁紙のテキストサイズ変更 更新
		{
			ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("wallpaper_textsize");
			CharSequence entry = lp.getEntry();
			// A value outside the entry list clears the summary rather than leaving an old one.
			if (entry != null) {
				lp.setSummary(entry);
			} else {
				lp.setSummary("");
			}
		}

		// 壁紙のメッセージ速度変更 更新
		{
			ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("wallpaper_messagespeed");
			CharSequence entry = lp.getEntry();
			if (entry != null) {
				lp.setSummary(entry);
			} else {
				lp.setSummary("");
			}
		}

		// 壁紙の背景画像変更 更新
		{
			MarqueeTextPreference mtp = (MarqueeTextPreference)getPreferenceScreen().findPreference("wallpaper_background");
			// The listener is set on every resume, replacing any listener installed by
			// onSharedPreferenceChanged.
			mtp.setOnPreferenceClickListener(new WallpaperBackgroundClickListener(this));
			String path = PrefUtil.getString2(getActivity().getApplicationContext(), "pref_wallpaper_background");
			// The title changes only when a path is stored and that file still exists; otherwise
			// it keeps whatever it showed before.
			if ((path != null) && (new File(path).exists())) {
				mtp.setTitle(path);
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
		// 壁紙レイアウト変更 更新
		{
			// The key argument is not used: the whole screen is refreshed with the same rules as
			// onResume on any change.
			ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("wallpaper_layout");
			CharSequence entry = lp.getEntry();
			String value = lp.getValue();
			ParamReadableEditTextPreference widthPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_size_width");
			ParamReadableEditTextPreference heightPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_size_height");
			ParamReadableEditTextPreference marginRightPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_right");
			ParamReadableEditTextPreference marginBottomPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_bottom");
			ParamReadableEditTextPreference ghostMarginRightPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_ghost_right");
			ParamReadableEditTextPreference ghostMarginBottomPref = (ParamReadableEditTextPreference)getPreferenceScreen().findPreference("wallpaper_margin_ghost_bottom");
			widthPref.setValueView(widthPref.getText());
			heightPref.setValueView(heightPref.getText());
			marginRightPref.setValueView(marginRightPref.getText());
			marginBottomPref.setValueView(marginBottomPref.getText());
			ghostMarginRightPref.setValueView(ghostMarginRightPref.getText());
			ghostMarginBottomPref.setValueView(ghostMarginBottomPref.getText());
			if (entry == null) {
				lp.setSummary("");
				widthPref.setEnabled(false);
				heightPref.setEnabled(false);
				marginRightPref.setEnabled(false);
				marginBottomPref.setEnabled(false);
				ghostMarginRightPref.setEnabled(false);
				ghostMarginBottomPref.setEnabled(false);
			} else if (value.equalsIgnoreCase("1")) {
				// Here too the summary is built from the entry plus the two display sizes, e.g.
				// Full : 1080 x 1920.
				lp.setSummary(entry + " : " + PrefUtil.getLong2(getActivity(), "display_width") + " x " + PrefUtil.getLong2(getActivity(), "display_height"));
				widthPref.setEnabled(false);
				heightPref.setEnabled(false);
				marginRightPref.setEnabled(false);
				marginBottomPref.setEnabled(false);
				ghostMarginRightPref.setEnabled(false);
				ghostMarginBottomPref.setEnabled(false);
			} else {
				lp.setSummary(entry);
				widthPref.setEnabled(true);
				heightPref.setEnabled(true);
				marginRightPref.setEnabled(true);
				marginBottomPref.setEnabled(true);
				ghostMarginRightPref.setEnabled(true);
				ghostMarginBottomPref.setEnabled(true);
			}
		}

		// 壁紙のテキストサイズ変更 更新
		{
			ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("wallpaper_textsize");
			CharSequence entry = lp.getEntry();
			if (entry != null) {
				lp.setSummary(entry);
			} else {
				lp.setSummary("");
			}
		}

		// 壁紙のメッセージ速度変更 更新
		{
			ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("wallpaper_messagespeed");
			CharSequence entry = lp.getEntry();
			if (entry != null) {
				lp.setSummary(entry);
			} else {
				lp.setSummary("");
			}
		}

		// 壁紙の背景画像変更 更新
		{
			MarqueeTextPreference mtp = (MarqueeTextPreference)getPreferenceScreen().findPreference("wallpaper_background");
			// Here the background row gets WallpaperBackgroundChangeClickListener, replacing the
			// one set in onResume, so after any preference change a tap goes to this listener
			// until the next resume.
			mtp.setOnPreferenceClickListener(new WallpaperBackgroundChangeClickListener(this));
			String path = PrefUtil.getString2(getActivity().getApplicationContext(), "pref_wallpaper_background");
			// A stored path whose file no longer exists leaves the title unchanged.
			if ((path != null) && (new File(path).exists())) {
				mtp.setTitle(path);
			}
		}

		return;
	}
}
