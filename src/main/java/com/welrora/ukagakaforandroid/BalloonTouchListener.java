/*
 * Touch listener on the balloon's TextView. It reports presses and releases to the balloon's
 * callback and feeds every event to the balloon's gesture detector.
 */
package com.welrora.ukagakaforandroid;

import android.view.MotionEvent;
import android.view.View;

class BalloonTouchListener implements View.OnTouchListener { //タッチイベントリスナー

	final BalloonView balloon;

	BalloonTouchListener(BalloonView balloonView) {
		balloon = balloonView;
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if( balloon.touchCallback != null )
					balloon.touchCallback.onTouchDown();
					break;
				case MotionEvent.ACTION_UP:
					if( balloon.touchCallback != null )
						balloon.touchCallback.onTouchUp();
					view.performClick();
					break;
			}
			if (balloon.gestureDetector != null)
				balloon.gestureDetector.onTouchEvent(event);
			// Returning false leaves the event to the TextView itself, so LinkMovementMethod still
			// handles link taps.
			return false;
	}
}
