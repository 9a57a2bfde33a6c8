package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver2 extends BroadcastReceiver {
    final UkagakaForAndroidForward forward;

    BatteryReceiver2(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only BATTERY_CHANGED is forwarded. The screen actions are registered with it but not used.
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            this.forward.onBatteryChanged(intent);
        }
    }
}
