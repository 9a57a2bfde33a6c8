/*
 * Posts a WidgetUpdater to the service's uiHandler on each timer tick, so the widget is rebuilt on
 * that handler's thread.
 */
package com.welrora.ukagakaforandroid;

import java.util.TimerTask;

class WidgetUpdateTimer extends TimerTask {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	WidgetUpdateTimer(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		super();
		this.service = service;
	}

	@Override
	public void run() {
		service.uiHandler.post(new WidgetUpdater(this));
	}

}
