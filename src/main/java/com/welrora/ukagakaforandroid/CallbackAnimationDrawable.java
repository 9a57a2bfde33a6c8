/*
 * Copies the frames of an existing AnimationDrawable into a one-shot animation. When it is started
 * with a listener set, it posts an AnimationEndRunnable on a Handler, delayed by the sum of all
 * frame durations.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public class CallbackAnimationDrawable extends AnimationDrawable {

  // リスナーを保持しておく
  AnimationEndListener listener;
  // 終了通知の遅延実行に使用
  private Handler handler = new Handler();

  // コンストラクタ
  public CallbackAnimationDrawable(AnimationDrawable aniDrawable) {
    // AnimationDrawableからコピーする
    for(int i = 0, l = aniDrawable.getNumberOfFrames(); i < l; i++) {
      this.addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
    }
    // One-shot play stops after the last frame, so the summed duration marks the end.
    this.setOneShot(true);
  }

  // 全体の再生時間を取得するメソッド
  public long getTotalDuration() {
    long totalDuration = 0;
    for(int i = 0, l = this.getNumberOfFrames(); i < l; i++) {
      totalDuration += this.getDuration(i);
    }
    return totalDuration;
  }

  // リスナーをセットするメソッド
  public void setListener(AnimationEndListener listener) {
    this.listener = listener;
  }

  // 再生開始をラッチするメソッド
  @Override
  public void start() {
    super.start();
    // With no listener at start nothing is posted, so a listener set later is not notified for
    // this run.
    if(listener != null) {
      // タイマーセットしてコールバックを返すように設定する
      handler.postDelayed(new AnimationEndRunnable(this), this.getTotalDuration());
    }
  }
}
