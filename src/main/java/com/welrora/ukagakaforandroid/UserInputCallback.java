/*
 * Implemented by the activity hosting UserInputDialog, which receives the typed text or a cancel.
 */
package com.welrora.ukagakaforandroid;

/**
 * ユーザーからの入力通知イベントコールバック処理
 */
public interface UserInputCallback {

	void onSubmit(String input);

	void onCancel2();
}
