/*
 * Runnable that asks the owning wallpaper engine to draw one frame when run.
 */
package com.welrora.ukagakaforandroid;

class DelayedRunner implements Runnable {
	final GhostWallpaperEngine owner;

	DelayedRunner(GhostWallpaperEngine owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.drawFrame();
	}

}
