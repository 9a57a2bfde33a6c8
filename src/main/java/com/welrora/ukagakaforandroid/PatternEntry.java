/*
 * Holds one pattern entry of a surface: position, size, compose mode, pattern key, text, image
 * path and label.
 */
package com.welrora.ukagakaforandroid;

class PatternEntry
{
	final Surface owner;
	int x;
	int y;
	int width;
	int height;
	int position = -1;
	int mode = -1;
	String pattern = "-1";
	String text;
	String path;
	String label = "";
	boolean active = false;

	/**
	 * Starts unset: position and mode -1, pattern "-1", inactive.
	 */
	PatternEntry(Surface surface)
	{
		owner = surface;
	}
}
