package com.welrora.ukagakaforandroid;

/**
 * Handles a mouse event on a shell view and tells whether it was handled.
 */
public interface EventFilter
{
	public boolean onFilter(int scope,int kind,int x,int y,int delta,String collision,int button);
}
