package com.welrora.ukagakaforandroid;

/**
 * Receives an event with a sequence number, a string and three ints.
 */
public interface EventListener
{
	public void onEvent(int seq,String s,int target,int x);
}
