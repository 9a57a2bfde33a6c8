/*
 * Main-thread handler for a SakuraScriptPlayer: code 42 continues playback, code 43 stops the
 * script, and every other code is ignored.
 */
package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;

class ShellScreenHandler extends Handler {
    final SakuraScriptPlayer owner;

    ShellScreenHandler(SakuraScriptPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 42) {
            owner.continuePlayback();
        } else if (msg.what == 43) {
            owner.stopScript();
        }
    }
}
