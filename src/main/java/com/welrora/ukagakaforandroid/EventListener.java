package com.welrora.ukagakaforandroid;

/**
 * Receives a long press on a shell view with its scope, collision name and position.
 */
public interface EventListener
{
	public void onEvent(int scope,String collision,int x,int y);
}
