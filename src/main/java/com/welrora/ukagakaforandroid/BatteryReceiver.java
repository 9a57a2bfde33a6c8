/*
 * Forwards battery-state broadcasts to the activity's onBatteryChanged handler and ignores every
 * other action.
 */
package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver extends BroadcastReceiver {
    final UkagakaForAndroid activity;

    BatteryReceiver(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent leaves the action as the empty string, so no action matches and nothing is
        // forwarded.
        String str = "";
        if (intent != null) {
            str = intent.getAction();
        }
        if (str.equals("android.intent.action.BATTERY_CHANGED")) {
            this.activity.onBatteryChanged(intent);
        }
    }
}
