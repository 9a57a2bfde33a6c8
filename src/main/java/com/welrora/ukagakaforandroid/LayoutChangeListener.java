/*
 * Keeps the flipper's top margin equal to the title frame's height. On each layout pass it reads
 * the height of forward.titleFrame, records it in the shared topOffset field and copies it into
 * the flipper's layout parameters.
 */
package com.welrora.ukagakaforandroid;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Takes the title bar's height as topOffset once it is laid out, and keeps the flipper below it.
 */
class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final UkagakaForAndroidForward forward;

    LayoutChangeListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onGlobalLayout() {
        int height = this.forward.titleFrame.getHeight();
        // A zero height means the title frame is not laid out yet. Skipping an unchanged height
        // avoids another setLayoutParams call, which would request a new layout and run this
        // listener again.
        if (height > 0 && height != this.forward.topOffset) {
            this.forward.topOffset = height;
            // topOffset is recorded even without a flipper; the margin is written only when one
            // exists.
            if (this.forward.flipper != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.forward.flipper.getLayoutParams();
                layoutParams.topMargin = height;
                this.forward.flipper.setLayoutParams(layoutParams);
            }
        }
    }
}
