/*
 * Handles flings on the shared view flipper. A mostly horizontal fling to the right, while a child
 * other than the first is shown, slides back one child and consumes the event.
 */
package com.welrora.ukagakaforandroid;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A fling to the right on the ghost list slides back to the ghost.
 */
class FrameGestureListener extends GestureDetector.SimpleOnGestureListener {
    final UkagakaForAndroidForward forward;

    FrameGestureListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // For example, velocityX 800 with velocityY -300 passes, while velocityX 500 with
        // velocityY 900 counts as vertical and returns false.
        if (velocityX > 0 && Math.abs(velocityX) > Math.abs(velocityY) && this.forward.flipper.getDisplayedChild() != 0) {
            this.forward.flipper.setInAnimation(this.forward.slideInFromLeft);
            this.forward.flipper.setOutAnimation(this.forward.slideOutToRight);
            this.forward.flipper.showPrevious();
            return true;
        }
        return false;
    }
}
