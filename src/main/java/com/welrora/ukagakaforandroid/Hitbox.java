/*
 * Holds a named polygon hit area of a surface that can be scaled or rebuilt from new vertex pairs.
 */
package com.welrora.ukagakaforandroid;

class Hitbox
{
	final Surface owner;
	int index;
	int surfaceId = -1;
	String name;
	boolean enabled = false;
	boolean disabled = false;
	Polygon points; 

	/**
	 * vertices holds x,y pairs; an odd trailing value is ignored.
	 */
	Hitbox(Surface surface,int index,String name,int[] vertices,int surfaceId)
	{
		owner = surface;
		this.index = index;
		this.name = name;
		this.surfaceId = surfaceId;
		points = new Polygon();
		for (int i = 0; i < vertices.length; i += 2) {
			try {points.addPoint(vertices[i],vertices[i + 1]);} catch (java.lang.ArrayIndexOutOfBoundsException ignore) {}
		}
	}

	public void scale(float scale)
	{
		if (points != null) {points.scale(scale);}
	}

	public void setEnabled(boolean flag)
	{enabled = flag;}

	/**
	 * Builds a new polygon instead of editing the old one, reading pairs as the constructor does,
	 * so an odd trailing value is dropped.
	 */
	public void setPoints(int[] p)
	{
		points = new Polygon();
		for (int i = 0; i < p.length; i += 2) {
			try {points.addPoint(p[i],p[i + 1]);} catch (ArrayIndexOutOfBoundsException excpt) {}
		}
	}
}
