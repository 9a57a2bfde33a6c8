/*
 * Lifecycle callback that detaches itself from the wallpaper engine: on stop it also drops the
 * engine, on refresh it starts the background task again; both zero the wake delay.
 */
package com.welrora.ukagakaforandroid;

class ShellListener2 implements SecondaryLifecycleCallback {
	final GhostWallpaperEngine owner;

	ShellListener2(GhostWallpaperEngine owner) {
		this.owner = owner;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {
		owner.engine.setLifecycleCallback(null);
		owner.engine = null;
		owner.wakeDelay = 0;
	}

	@Override
	public void onRefresh() {
		owner.engine.setLifecycleCallback(null);
		owner.wakeDelay = 0;
		owner.startBackgroundTask();
	}

}
