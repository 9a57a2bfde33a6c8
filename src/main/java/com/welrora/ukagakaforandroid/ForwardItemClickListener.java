/*
 * Handles a tap on a ghost in the forward overlay's list. It slides the flipper back to the
 * previous page, makes the overlay window non-focusable again, and switches to the tapped ghost.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

class ForwardItemClickListener implements AdapterView.OnItemClickListener {
    final UkagakaForAndroidForward forward;

    ForwardItemClickListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Slides back to the previous page, then restores the non-focusable overlay params
        // used after a touch.
        this.forward.flipper.setInAnimation(this.forward.slideInFromLeft);
        this.forward.flipper.setOutAnimation(this.forward.slideOutToRight);
        this.forward.flipper.showPrevious();
        // The window type depends on the API level: TYPE_PHONE up to 25, TYPE_APPLICATION_OVERLAY
        // above. Size and position come from the service's shared window fields, so the overlay
        // stays where it is.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT <= 25 ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
        String[] names = this.forward.ghostRepository.getGhostNames();
        // A position past the end of the name list only navigates back and switches no ghost.
        if (names.length > i) {
            this.forward.changeGhost(names[i]);
        }
    }
}
