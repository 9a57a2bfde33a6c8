package com.welrora.ukagakaforandroid;

class WidgetListener implements LifecycleCallback {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	WidgetListener(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		this.service = service;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {
		// Stop and refresh both detach the listener, then drop the manager. The detach must come
		// first while the field is still set.
		service.ghostManager.setStateListener(null);
		service.ghostManager = null;
	}

	@Override
	public void onRefresh() {
		service.ghostManager.setStateListener(null);
		service.ghostManager = null;
	}

}
