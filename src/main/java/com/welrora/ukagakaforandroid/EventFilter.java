package com.welrora.ukagakaforandroid;

/**
 * Decides with a boolean on an event id with its parameters.
 */
public interface EventFilter
{
	public boolean onFilter(int id,int param0,int param1,int param2,int param3,String s,int i);
}
