/*
 * Static accessors for the app's settings, read from the default SharedPreferences once init has
 * stored them. Until init runs, every getter returns its built-in default, and the data folder
 * default is an empty string. Most numeric settings are kept as strings and parsed here. A stored
 * value that is not an integer falls back to a fixed number instead of throwing.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
	
	/**
	 * Set only by init. Null means init has not run, and each getter checks for that before
	 * reading.
	 */
	private static SharedPreferences sharedPreferences;

	/**
	 * Absolute path of the app's external files directory, filled by init and used as the default
	 * data folder.
	 */
	private static String dataFolderRoot = "";
	
	/**
	 * ユーザー情報：ユーザー名
	 */
	public static String getUserName() {
		if( sharedPreferences != null ){
			return sharedPreferences.getString("userinfo_username","");
		}
		else {
			return "";
		}
	}
	
	public static void init(Context context) {

		// Every getter depends on this assignment; a getter called before this line sees only
		// defaults.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Getting app-specific directory under /Android/data.
		dataFolderRoot = context.getExternalFilesDir(null).getAbsolutePath();
	}
	
	/**
	 * 吹き出しの文字サイズ
	 */
	public static String getBalloonTextsize(){
		if( sharedPreferences != null ){
			// Returned as text, not parsed here. The default "14" applies both before init and
			// when the key is unset.
			return sharedPreferences.getString("balloon_textsize","14");
		}
		else {
			return "14";
		}
	}
	
	/**
	 * シェルのサイズ
	 */
	public static String getShellSize(){
		if( sharedPreferences != null ) {
			return sharedPreferences.getString("shellSize","2");
		}
		else {
			return "2";
		}
	}

	/**
	 * スリープ抑制の設定
	 */
	public static String getSleepSuppression(){
		if( sharedPreferences != null ) {
			return sharedPreferences.getString("sleepSuppression","2");
		}
		else {
			return "2";
		}
	}
	
	/**
	 * アニメーションを無効にするか
	 */
	public static boolean isDisableAnimation(){
		if( sharedPreferences != null ){
			return sharedPreferences.getBoolean("disableAnimation",false);
		}
		else {
			return false;
		}
	}
	
	/**
	 * 壁紙設定：壁紙のレイアウト
	 */
	public static String getWallpaperLayout(){
		if( sharedPreferences != null ){
			return sharedPreferences.getString("wallpaper_layout","1");
		}
		else {
			return "1";
		}
	}

	/**
	 * 壁紙設定：壁紙の横幅
	 */
	public static int getWallpaperWidth(){
		// The result stays 0 both when init has not run and when the stored text does not parse,
		// for example "abc" or an empty string.
		int  result = 0;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_size_width","0" );
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}
	
	/**
	 *壁紙設定：壁紙の縦幅
	 */
	public static int getWallpaperHeight(){
		int  result=0;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_size_height", "0" );
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}

	/**
	 * 壁紙設定：壁紙の右余白
	 */
	public static int getWallpaperMarginRight(){
		int  result=0;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_margin_right","0" );
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}
	
	/**
	 *	壁紙設定：壁紙の下余白
	 */
	public static int getWallpaperMarginBottom(){
		int  result=0;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_margin_bottom","0");
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}

	/**
	 * 壁紙設定：ゴーストの右余白
	 */
	public static int getWallpaperMarginGhostRight(){
		int  result=0;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_margin_ghost_right", "0");
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}

	/**
	 * 壁紙設定：ゴーストの下余白
	 */
	public static int getWallpaperMarginGhostBottom(){
		int  result=0;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_margin_ghost_bottom","0");
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}

	/**
	 * 壁紙設定：テキストサイズ
	 */
	public static int getWallpaperTextsize(){
		// Unlike the other numeric wallpaper settings, this starts at 4, so a stored "x" yields 4
		// rather than 0.
		int  result = 4;
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("wallpaper_textsize","4");
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}

	/**
	 * ウィジェットに表示するゴースト
	 */
	public static String getGhostOnWidget(){
		if( sharedPreferences != null ){
			// The default "AtTheApplication" applies both before init and when the key is unset.
			return sharedPreferences.getString("ghost_on_widget","AtTheApplication");
		}
		else {
			return "AtTheApplication";
		}
	}

	/**
	 * 壁紙設定：壁紙メッセージの表示速度
	 */
	public static int getWallpaperMessageSpeed(){
		// Same fallback pattern with 50: an unparsable value such as "fast" leaves the result at
		// 50.
		int result = 50;
		if(sharedPreferences != null){
			String tmp =  sharedPreferences.getString("wallpaper_messagespeed","50");
			try {
				result = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex){
				// 何もしません。
			}
		}
		return result;
	}

	/**
	 * データフォルダパス
	 */
	public static String getDataFolderPath() {
		// When no path was saved, the external files directory captured by init is returned.
		if( sharedPreferences != null ){
			return sharedPreferences.getString("datafolder_path",dataFolderRoot);
		}
		else {
			return dataFolderRoot ;
		}
	}

	/**
	 *	音声認識リクエストの表示
	 */
	public static boolean isSpeechRecognizing(){
		if(sharedPreferences != null){
			return sharedPreferences.getBoolean("speech_recognizing",false);
		}
		else {
			return false;
		}
	}

	/**
	 *	タッチメニューをシングルタップで表示
	 */
	public static boolean isSingleTapTouchMenu(){
		if(sharedPreferences != null){
			return sharedPreferences.getBoolean("singletap_touchmenu",false);
		}
		else {
			return false;
		}
	}
	/**
	 * 吹き出しをダブルタップで閉じる
	 */
	public static boolean isDoubleTapCloseBalloon(){
		if(sharedPreferences != null){
			return sharedPreferences.getBoolean("doubletap_close_balloon",false);
		}
		else {
			return false;
		}
	}

	/**
	 * 選択時にダイアログを表示
	 */
	public static boolean isShowSelectionDialog(){
		if(sharedPreferences != null){
			return sharedPreferences.getBoolean("show_selection_dialog",false);
		}
		else {
			return false;
		}
	}

	/**
	 * 起動時のゴースト
	 */
	public static String getGhostOnStartup(){
		// Unlike the safe-mode ghost, the value "NotSetting" is returned to the caller unchanged
		// here.
		if(sharedPreferences != null){
			return sharedPreferences.getString("ghost_on_startup","NotSetting");
		}
		else {
			return "NotSetting";
		}
	}

	/**
	 * セーフモード時のゴースト
	 */
	public static String getGhostOnSafeMode(){
		// Both an unset preference and the value "NotSetting" map to "andosan"; any other stored
		// name is returned as it is. Example: a stored "NotSetting" fails the check below, so the
		// result keeps "andosan".
		String result = "andosan";
		if(sharedPreferences != null){
			String tmp = sharedPreferences.getString("ghost_on_safemode","andosan");
			if(!tmp.equals("NotSetting"))
				result = tmp;
		}
		return result;
	}

	/**
	 * シェルのキャッシュ数
	 */
	public static String getCacheShellCount(){
		if(sharedPreferences != null){
			// Returned as text like the balloon and shell sizes; the default is "10".
			return sharedPreferences.getString("cache_shell_count","10");
		}
		else {
			return "10";
		}
	}

}
