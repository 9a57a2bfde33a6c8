package com.welrora.ukagakaforandroid;

/**
 * One element line: id, compose mode, image path (label), position and image size. The origin
 * starts at -1,-1.
 */
class Callout
{
	final Surface owner;
	int id;
	int mode;
	int x = -1;
	int y = -1;
	int width;
	int height;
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
