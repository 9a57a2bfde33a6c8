/*
 * Groups a surface's pattern entries behind an enabled flag. A group starts disabled, and entries
 * stays null until the first addEntry.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class ElementGroup
{
	final Surface owner;
	boolean enabled;
	List entries;

	ElementGroup(Surface surface)
	{
		owner = surface;
		enabled = false;
		entries = null;
	}

	public void addEntry(PatternEntry entry)
	{
		if (entries == null) {entries = new ArrayList<PatternEntry>();}
		entries.add(entry);
	}

	public void setEnabled(boolean flg)
	{enabled = flg;}
}
