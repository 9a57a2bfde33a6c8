/*
 * Self-repeating one-second timer for a SakuraScriptPlayer, driven by message code 44.
 */
package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class ShellScreenTimerHandler extends Handler {
    final SakuraScriptPlayer owner;

    ShellScreenTimerHandler(SakuraScriptPlayer owner) {
        this.owner = owner;
    }

    // Updates once and schedules itself again one second later.
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 44) {
            owner.updateTimers();
            // The next tick goes through owner.timerHandler, so the loop depends on that field
            // holding a handler that answers code 44.
            owner.timerHandler.sendEmptyMessageAtTime(44, SystemClock.uptimeMillis() + 1000L);
        }
    }
}
