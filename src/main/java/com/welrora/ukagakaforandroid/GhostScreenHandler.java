/*
 * Main-thread message handler that maps code 42 to resuming the owner's script and code 43 to
 * pausing it, ignoring every other code.
 */
package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;

class GhostScreenHandler extends Handler {
    final ConvertTaskFactory owner;

    GhostScreenHandler(ConvertTaskFactory owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 42) {
            owner.resumeScript();
        } else if (msg.what == 43) {
            owner.pauseScript();
        }
    }
}
