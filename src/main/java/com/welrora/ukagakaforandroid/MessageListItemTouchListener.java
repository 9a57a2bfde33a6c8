package com.welrora.ukagakaforandroid;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands the ghost list's touches to the frame's gesture detector. The list still gets them.
 */
class MessageListItemTouchListener implements View.OnTouchListener {
    final UkagakaForAndroidForward forward;

    MessageListItemTouchListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.forward.gestureDetector.onTouchEvent(motionEvent);
        return false;
    }
}
