package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Each tick reschedules itself 1000 ms later. cancelTimer removes the pending 44 message to end the
 * loop.
 */
class TimerHandler extends Handler {
    final ScriptPlayer owner;

    TimerHandler(ScriptPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message) {
        if(message.what == 44) {
            this.owner.tick();
            this.owner.timerHandler.sendEmptyMessageAtTime(44, SystemClock.uptimeMillis() + 1000L);
        }
    }
}
