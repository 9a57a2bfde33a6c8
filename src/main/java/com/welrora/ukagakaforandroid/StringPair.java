/*
 * Public, mutable key and value strings bound to one AyaEngine.
 */
package com.welrora.ukagakaforandroid;

class StringPair
{
	final AyaEngine owner;
	public String key;
	public String value;

	public StringPair(AyaEngine e,String k,String v)
	{
		owner = e;
		key = k;
		value = v;
	}
}
