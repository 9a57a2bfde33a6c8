package com.welrora.ukagakaforandroid;

import android.os.Build;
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
            // ACTION_DOWN sets only FLAG_WATCH_OUTSIDE_TOUCH (262144), so the overlay can take
            // focus while pressed.
            case 0:
                // Above API 25 the type must be 2038 (TYPE_APPLICATION_OVERLAY); older versions
                // use 2002 (TYPE_PHONE). -3 is TRANSLUCENT, and the gravity is top-start.
                layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT > 25 ? 2038 : 2002, 262144, -3);
                layoutParams.gravity = 8388659;
                this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
                break;
            // ACTION_UP adds FLAG_NOT_FOCUSABLE: 262152 = 262144 | 8.
            case 1:
                layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT > 25 ? 2038 : 2002, 262152, -3);
                layoutParams.gravity = 8388659;
                this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
                break;
        }
        // Returning false leaves the event unconsumed for the overlay's views.
        return false;
    }
}
