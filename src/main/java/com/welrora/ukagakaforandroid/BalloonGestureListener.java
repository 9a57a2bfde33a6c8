/*
 * Forwards confirmed single taps and double taps on a BalloonView to its touch callback, when one
 * is set. The base listener's result is still returned.
 */
package com.welrora.ukagakaforandroid;

import android.view.GestureDetector;
import android.view.MotionEvent;

class BalloonGestureListener extends GestureDetector.SimpleOnGestureListener{  //ジェスチャ処理

	final BalloonView balloon;

	BalloonGestureListener(BalloonView balloonView) {
		balloon = balloonView;
	}

	public boolean onDoubleTap(MotionEvent event) {
		if( balloon.touchCallback != null )
			balloon.touchCallback.onDoubleTap();
		return super.onDoubleTap(event);
	}

	public boolean onSingleTapConfirmed(MotionEvent event) {
		if( balloon.touchCallback != null )
			balloon.touchCallback.onSingleTap();
		return super.onSingleTapConfirmed(event);
	}
}
