package com.welrora.ukagakaforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the widget service for UPDATE_WIDGET, which the provider forwards on each update
 * alarm: the widget is refreshed at once from the balloons and shells.
 */
class UpdateReceiver extends BroadcastReceiver {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	UpdateReceiver(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent becomes an empty action and is ignored.
		String action = intent != null ? intent.getAction() : "";
		if ("com.welrora.ukagakaforandroid.UPDATE_WIDGET".equals(action)) {
			new WidgetUpdateTimer(service).run();
		}
	}

}
