/*
 * Common type of every object the two factories return.
 */
package com.welrora.ukagakaforandroid;

public interface Shiori
{
	public String request(String s);

	public void unload2();
}
