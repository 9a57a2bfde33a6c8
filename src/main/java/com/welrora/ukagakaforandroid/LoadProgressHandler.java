/*
 * Sets the progress dialog's text from UI-thread messages. Code 2019 shows the startup text, 2020
 * names the last-run ghost, and 2021 names the selected ghost. Without a dialog, or for any other
 * code, nothing happens.
 */
package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;

class LoadProgressHandler extends Handler {
    final UkagakaForAndroid activity;

    LoadProgressHandler(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 2019:
                if (this.activity.progressDialog != null) {
                    this.activity.progressDialog.setMessage(this.activity.getString(R.string.prog_startup));
                    return;
                }
                return;
            case 2020:
                if (this.activity.progressDialog != null) {
                    // The name of the last-run ghost recorded in the repository is formatted into
                    // the loading text.
                    this.activity.progressDialog.setMessage(String.format(this.activity.getString(R.string.load_g), new Object[]{this.activity.ghostRepository.getGhostDisplayName(this.activity.ghostRepository.getLastRunGhost())}));
                    return;
                }
                return;
            case 2021:
                if (this.activity.progressDialog != null) {
                    // selectedGhost is read when the message is handled, not when it was sent.
                    this.activity.progressDialog.setMessage(String.format(this.activity.getString(R.string.load_g), new Object[]{this.activity.ghostRepository.getGhostDisplayName(this.activity.selectedGhost)}));
                    return;
                }
                return;
            default:
                return;
        }
    }
}
