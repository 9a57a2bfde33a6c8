/*
 * Self-repeating one-second timer for a ConvertTaskFactory, driven by message code 44.
 */
package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class GhostScreenTimerHandler extends Handler {
    final ConvertTaskFactory owner;

    GhostScreenTimerHandler(ConvertTaskFactory owner) {
        this.owner = owner;
    }

    // Refreshes once and schedules itself again one second later.
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 44) {
            owner.refreshStatus();
            // The next tick is posted on owner.timerHandler, not on this handler, so the loop
            // depends on that field holding a handler that answers code 44.
            owner.timerHandler.sendEmptyMessageAtTime(44, SystemClock.uptimeMillis() + 1000L);
        }
    }
}
