/*
 * Passes each battery-changed broadcast to the owning wallpaper engine's runBatteryEvents and
 * ignores every other action.
 */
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
	public void onReceive(Context context, Intent intent) {
		// A null intent becomes an empty action, which matches nothing below.
		String action = intent != null ? intent.getAction() : "";
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			owner.runBatteryEvents(intent);
		}
	}

}
