/*
 * Resizes the overlay from raw-pointer deltas and keeps the size in fields shared with the forward
 * service. ACTION_DOWN takes a snapshot of the pointer and of windowWidth and windowHeight. Each
 * ACTION_MOVE writes the new size back into those fields and pushes fresh layout params for
 * rootView. ACTION_UP stores the final size through PrefUtil. windowX and windowY are only read
 * here, so the top-left corner stays put.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Dragging the scaling button resizes the overlay window. The size is saved on release and read
 * back at the next start and by disp_frame.
 */
class ScaleTouchListener implements View.OnTouchListener {
    final UkagakaForAndroidForward forward;
    private float downX;
    private float downY;
    private int startWidth;
    private int startHeight;

    ScaleTouchListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates stay fixed while the window under the finger changes
                // size.
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // Deltas are added to the size taken at touch-down, not to the current size, so
                // successive moves do not accumulate.
                startWidth = this.forward.windowWidth;
                startHeight = this.forward.windowHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                // The window never gets smaller than the title bar.
                this.forward.windowWidth = Math.max(this.forward.topOffset, startWidth + (int) (motionEvent.getRawX() - downX));
                // For example, a 400x600 start dragged by -500,+20 gives a width of max(topOffset,
                // -100) = topOffset and a height of 620.
                this.forward.windowHeight = Math.max(this.forward.topOffset, startHeight + (int) (motionEvent.getRawY() - downY));
                // The window type is TYPE_APPLICATION_OVERLAY above API 25 and TYPE_PHONE
                // otherwise. The current position is reused, so only the size changes.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT > 25 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
                break;
            case MotionEvent.ACTION_UP:
                // The size is written only once the finger lifts, not on every move.
                PrefUtil.putLong2(this.forward.getApplicationContext(), "forward_display_width", this.forward.windowWidth);
                PrefUtil.putLong2(this.forward.getApplicationContext(), "forward_display_height", this.forward.windowHeight);
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the later move and up events coming
        // to this listener.
        return true;
    }
}
