/*
 * Passes each battery-changed broadcast to the widget service's handleBatteryStatus and ignores
 * every other action; a null intent becomes an empty action that matches nothing.
 */
package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WidgetBatteryReceiver extends BroadcastReceiver {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	WidgetBatteryReceiver(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : "";
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			service.handleBatteryStatus(intent);
		}
	}

}
