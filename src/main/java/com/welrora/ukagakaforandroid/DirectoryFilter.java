/*
 * File filter that accepts directories only; Ghost.loadConfig uses it to find a fallback shell
 * folder.
 */
package com.welrora.ukagakaforandroid;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter
{
	final Ghost ghost;

	DirectoryFilter(final Ghost ghost)
	{
		super();
		this.ghost = ghost;
	}

	@Override
	public boolean accept(final File f)
	{
		return f.isDirectory();
	}
}
