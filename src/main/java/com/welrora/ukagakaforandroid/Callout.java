package com.welrora.ukagakaforandroid;

/**
 * The box is stored as edges; the origin starts at -1,-1.
 */
class Callout
{
	final Surface owner;
	int originX = -1;
	int originY = -1;
	int left;
	int top;
	int right;
	int bottom;
	String label = "";

	Callout(Surface s)
	{
		owner = s;
	}
}
