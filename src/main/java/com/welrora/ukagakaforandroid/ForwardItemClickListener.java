package com.welrora.ukagakaforandroid;

import android.os.Build;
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
        // (262152) used after a touch.
        this.forward.flipper.setInAnimation(this.forward.slideInFromLeft);
        this.forward.flipper.setOutAnimation(this.forward.slideOutToRight);
        this.forward.flipper.showPrevious();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(this.forward.windowWidth, this.forward.windowHeight, this.forward.windowX, this.forward.windowY, Build.VERSION.SDK_INT <= 25 ? 2002 : 2038, 262152, -3);
        layoutParams.gravity = 8388659;
        this.forward.windowManager.updateViewLayout(this.forward.rootView, layoutParams);
        String[] names = this.forward.ghostRepository.getGhostNames();
        // Positions past the current ghost name list are ignored, so a list that changed cannot
        // index out of range.
        if (names.length > i) {
            this.forward.changeGhost(names[i]);
        }
    }
}
