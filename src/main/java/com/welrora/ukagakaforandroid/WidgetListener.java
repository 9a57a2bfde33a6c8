package com.welrora.ukagakaforandroid;

class WidgetListener implements ShellEventListener {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	WidgetListener(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		this.service = service;
	}

	@Override
	public void onPlay() {

	}

	@Override
	public void onPause() {
		// Pause and refresh both detach the listener, then drop the manager. The detach must come
		// first while the field is still set.
		service.ghostManager.setEventListener(null);
		service.ghostManager = null;
	}

	@Override
	public void onRefresh() {
		service.ghostManager.setEventListener(null);
		service.ghostManager = null;
	}

}
