package com.welrora.ukagakaforandroid;

import android.content.Intent;
import android.view.View;

/**
 * Sends the service the same "stop" command as the notification's close button.
 */
class CloseButtonListener implements View.OnClickListener {
    final UkagakaForAndroidForward forward;

    CloseButtonListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.forward, UkagakaForAndroidForward.class);
        intent.putExtra("forwardIntent", "stop");
        this.forward.startService(intent);
    }
}
