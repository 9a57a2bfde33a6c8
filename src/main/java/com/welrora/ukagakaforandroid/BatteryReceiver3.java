package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver3 extends BroadcastReceiver {
	final GhostWallpaperEngine owner;

	BatteryReceiver3(GhostWallpaperEngine owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// A null intent maps to an empty action, which matches nothing and is ignored.
		String action = arg1 != null ? arg1.getAction() : "";
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			owner.runBatteryEvents(arg1);
		}
	}

}
