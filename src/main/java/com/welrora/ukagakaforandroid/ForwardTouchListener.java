/*
 * Switches the forward overlay's window flags on touch, so the window can take focus only while
 * the finger is down. It always returns false, so the touch is never consumed.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class ForwardTouchListener implements View.OnTouchListener {
    final UkagakaForAndroidForward forward;

    ForwardTouchListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        WindowManager.LayoutParams layoutParams;
        // While pressed the overlay may take focus; on release it is made non-focusable again
        switch (motionEvent.getAction()) {
            // ACTION_DOWN sets only FLAG_WATCH_OUTSIDE_TOUCH, so the overlay can take focus
            // while pressed.
            case MotionEvent.ACTION_DOWN:
                // The window type depends on the API level: TYPE_APPLICATION_OVERLAY above 25,
                // TYPE_PHONE otherwise. Position and size are reused so the window does not move.
                layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT > 25 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
                break;
            // ACTION_UP adds FLAG_NOT_FOCUSABLE.
            case MotionEvent.ACTION_UP:
                layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT > 25 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
                break;
        }
        // Returning false lets the view's other touch handling still receive the event.
        return false;
    }
}
