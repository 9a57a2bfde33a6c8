/*
 * Keeps a named rectangle of a surface at both its unscaled and scaled size; bounds holds
 * whichever rectangle was set last.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.Rect;

class Region
{
	final Surface owner;
	int id;
	String name;
	int left;
	int top;
	int width;
	int height;
	int surfaceId = -1;
	boolean visible = true;
	boolean disabled = false;
	Rect bounds;
	int scaledLeft;
	int scaledTop;
	int scaledWidth;
	int scaledHeight;

	/**
	 * surfaceId is the target group (-1 for none). Right and bottom become width and height,
	 * e.g. left 10 and right 50 give width 40.
	 */
	Region(Surface surface, int id, int left, int top, int right, int bottom, String name, int surfaceId)
	{
		owner = surface;
		this.left = left;
		this.top = top;
		width = right - left;
		height = bottom - top;
		this.id = id;
		this.name = name;
		bounds = new Rect(left,top,right,bottom);
		this.surfaceId = surfaceId;
	}

	/**
	 * Always scales from the unscaled values, so repeated calls don't compound. Each value
	 * truncates, e.g. left 15 at 1.5 gives 22.
	 */
	public void scale(float coef)
	{
		scaledLeft = (int) (left * coef);
		scaledTop = (int) (top * coef);
		scaledWidth = (int) (width * coef);
		scaledHeight = (int) (height * coef);
		bounds = new Rect(scaledLeft,scaledTop,(scaledLeft + scaledWidth),(scaledTop + scaledHeight));
	}

	public void setVisible(boolean flg)
	{visible = flg;}
}
