package com.welrora.ukagakaforandroid;

/**
 * 「バルーン」のタッチ時のイベントのコールバック処理
 */
public interface BalloonTouchCallback {

	/**
	 * タッチ押下時の処理を行う。
	 */
	void onTouchDown();

	/**
	 * タッチ押上時の処理を行う。
	 */
	void onTouchUp();

	/**
	 * シングルタップ時の処理を行う。
	 */
	void onSingleTap();

	/**
	 * ダブルタップ時の処理を行う。
	 */
	void onDoubleTap();

}
