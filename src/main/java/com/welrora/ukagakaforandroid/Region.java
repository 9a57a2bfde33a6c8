package com.welrora.ukagakaforandroid;

import android.graphics.Rect;

class Region
{
	final Surface owner;
	int type;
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
	 * Parameters are id, left, top, right, bottom, name and the target group (-1 for none).
	 * Right and bottom become width and height, e.g. left 10 and right 50 give width 40.
	 */
	Region(Surface s, int t, int l, int t2, int r, int b, String n, int o)
	{
		owner = s;
		left = l;
		top = t2;
		width = r - l;
		height = b - t2;
		type = t;
		name = n;
		bounds = new Rect(l,t2,r,b);
		surfaceId = o;
	}

	/**
	 * Only the scaled fields and bounds change, so repeated calls scale from the original values
	 * rather than compounding.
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
