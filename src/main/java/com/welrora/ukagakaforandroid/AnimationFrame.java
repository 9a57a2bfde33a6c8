/*
 * Holds one animation frame: compose type, pattern key, image path, placement, size and timing,
 * with index and patternId unset at -1 and strings empty.
 */
package com.welrora.ukagakaforandroid;

class AnimationFrame
{
	final Surface owner;
	int type;
	int index;
	int patternId;
	String patternKey;
	String path;
	int startX;
	int startY;
	int width;
	int height;
	int duration;
	String frameRef;
	/**
	 * A value of 0 means the duration is used as is; any other value makes Animation2 multiply it
	 * by 10.
	 */
	int timeScale;
	boolean error = false;

	AnimationFrame(Surface surface)
	{
		owner = surface;
		index = -1;
		patternId = -1;
		patternKey = "";
		path = "";
		error = false;
		frameRef = "";
	}

	public String toString()
	{
		return new StringBuilder().append("[AnimationFrame] patternID=").append(patternId).append(error?"[ERROR]":"").append(",FType=").append(type).append(",[W,H]=[").append(width).append(",").append(height).append("],(startX,startY)=(").append(startX).append(",").append(startY).append(")").toString();
	}
}
