package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

/**
 * Registered by the widget service for SCREEN_OFF and SCREEN_ON: the widget refresh timer stops
 * while the screen is off and starts again, on the same schedule, when it comes back on.
 */
class ScreenReceiver extends BroadcastReceiver {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	ScreenReceiver(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent becomes an empty action and is ignored.
		String action = intent != null ? intent.getAction() : "";
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			if (service.refreshTimer != null) {
				service.refreshTimer.cancel();
				service.refreshTimer = null;
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (service.refreshTimer == null && service.balloons != null && !service.destroyed) {
				service.refreshTimer = new Timer(true);
				service.refreshTimer.scheduleAtFixedRate(new WidgetUpdateTimer(service), 3000, 200);
			}
		}
	}

}
