/*
 * Runnable posted with a delay that, when run, calls the end listener held by its drawable.
 */
package com.welrora.ukagakaforandroid;

/* アニメーション終了時にリスナーへ通知するRunnable */
class AnimationEndRunnable implements Runnable {

	final CallbackAnimationDrawable drawable;
	
	
	 // コンストラクタ
    AnimationEndRunnable(CallbackAnimationDrawable drawable) {
      this.drawable = drawable;
    }

    // タイマーが終了したら返ってくる
/* リスナー受け取り側にコールバックで返す */
    @Override
    public void run() {
      // The listener is read when this runs, not when it was posted.
      drawable.listener.onAnimationEnd();
    }

}
