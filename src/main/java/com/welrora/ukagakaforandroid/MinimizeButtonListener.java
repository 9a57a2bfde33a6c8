package com.welrora.ukagakaforandroid;

import android.content.Intent;
import android.view.View;

/**
 * Sends "minimization" while the frame is shown and "disp_frame" while it is minimized, as the
 * notification's buttons do.
 */
class MinimizeButtonListener implements View.OnClickListener {
    final UkagakaForAndroidForward forward;

    MinimizeButtonListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.forward, UkagakaForAndroidForward.class);
        intent.putExtra("forwardIntent", this.forward.flipper.getVisibility() == View.VISIBLE ? "minimization" : "disp_frame");
        this.forward.startService(intent);
    }
}
