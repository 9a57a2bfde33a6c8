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
	public void onReceive(Context arg0, Intent arg1) {
		// A null intent becomes an empty action and is ignored.
		String action = arg1 != null ? arg1.getAction() : "";
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			service.handleBatteryStatus(arg1);
		}
	}

}
