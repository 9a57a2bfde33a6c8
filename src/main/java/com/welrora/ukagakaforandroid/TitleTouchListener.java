/*
 * Moves the overlay from raw-pointer deltas in the same way ScaleTouchListener resizes it.
 * ACTION_DOWN takes a snapshot of the pointer and of the forward service's windowX and windowY.
 * Each ACTION_MOVE writes the start position plus the delta into those shared fields and pushes
 * new layout params with the size unchanged. The position is not clamped to the screen, and
 * nothing is saved when the finger lifts.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Dragging the title bar moves the overlay window.
 */
class TitleTouchListener implements View.OnTouchListener {
    final UkagakaForAndroidForward forward;
    private float downX;
    private float downY;
    private int startX;
    private int startY;

    TitleTouchListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                startX = this.forward.windowX;
                startY = this.forward.windowY;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a start of 100,200 with the finger moved +30,-50 gives 130,150.
                this.forward.windowX = startX + (int) (motionEvent.getRawX() - downX);
                this.forward.windowY = startY + (int) (motionEvent.getRawY() - downY);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT > 25 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
                break;
        }
        // Returning true claims the gesture, so ACTION_MOVE events keep arriving here.
        return true;
    }
}
