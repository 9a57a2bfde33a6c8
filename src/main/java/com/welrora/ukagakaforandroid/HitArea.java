/*
 * Named rectangle with a path string, keeping its bounds as a RectF built from the four integer
 * edges passed in.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.RectF;

class HitArea {
	final GhostWallpaperEngine owner;
	public RectF bounds;
	public String name = "";
	public String path = "";

	public HitArea(GhostWallpaperEngine owner, int left, int top, int right, int bottom, String name, String path) {
		this.owner = owner;
		bounds = new RectF(left, top, right, bottom);
		this.name = name;
		this.path = path;
	}
}
