package com.welrora.ukagakaforandroid;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A long press on the ghost hides the window's frame (title bar, border and scaling button) so
 * only the ghost and its balloons float over the other app; the flipper moves up to where the
 * title bar was. While the frame is hidden the window follows the talk (onScriptQueued,
 * onTextAppended, onBalloonClosed). A second long press brings the frame back with the same
 * "disp_frame" command as the notification's frame button.
 */
class ShellLongPressHandler implements EventListener {
    final UkagakaForAndroidForward forward;

    ShellLongPressHandler(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onEvent(int scope, String collision, int x, int y) {
        if (this.forward.titleFrame.getVisibility() == View.GONE) {
            Intent intent = new Intent(this.forward, UkagakaForAndroidForward.class);
            intent.putExtra("forwardIntent", "disp_frame");
            this.forward.startService(intent);
            return;
        }
        this.forward.titleFrame.setVisibility(View.GONE);
        this.forward.scaleButton.setVisibility(View.GONE);
        this.forward.forwardFrame.setBackground(null);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.forward.flipper.getLayoutParams();
        layoutParams.topMargin = 0;
        this.forward.flipper.setLayoutParams(layoutParams);
    }
}
