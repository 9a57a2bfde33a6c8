/*
 * Callback contract for being told that an animation has finished playing.
 */
package com.welrora.ukagakaforandroid;

/*アニメーション再生終了を受け取るインターフェース
 * */
public interface AnimationEndListener {
	   void onAnimationEnd();
	}
