package com.welrora.ukagakaforandroid;

import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper (declared with xml/wallpaper). Each engine shows the ghost on its own
 * surface.
 */
public class GhostWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new GhostWallpaperEngine(this);
	}
}
