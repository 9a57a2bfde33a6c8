/*
 * Picks the Shiori implementation for a directory through one lazily created instance.
 * selectShiori reads the "shiori" entry of the composition map. Known names map straight to a
 * class, and unknown names get FallbackShiori. A missing entry or "shiori.dll" makes createShiori
 * probe the directory for marker files.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.File;
import java.util.Map;

public class ShioriFactory
{
	private static ShioriFactory instance = null;

	private ShioriFactory()
	{}

	/**
	 * Marker files are probed in a fixed order and the first one found wins, e.g. a directory with
	 * both kawarirc.kis and kawari.ini gets Kawari.
	 */
	private Shiori createShiori(String fullPath,Context context)
	{
		File f = new File(fullPath,"kawarirc.kis");
		if (f.exists()) {return new Kawari(fullPath);}
		f = new File(fullPath,"satori.dll");
		if (f.exists()) {return new SatoriPosixShiori(fullPath,context);}
		f = new File(fullPath,"kawari.ini");
		if (f.exists()) {return new Kawari7(fullPath);}
		f = new File(fullPath,"yaya.dll");
		if (f.exists()) {return new Yaya(fullPath,context);}
		f = new File(fullPath,"aya5.txt");
		if (f.exists()) {return new Aya5(fullPath,context);}
		f = new File(fullPath,"misaka.dll");
		if (f.exists()) {return new Misaka(fullPath,context);}
		f = new File(fullPath,"aya.dll");
		if (f.exists()) {return new AyaEngine(fullPath,context);}
		return new FallbackShiori(context);
	}

	public static final ShioriFactory getInstance()
	{
		if (instance == null) {instance = new ShioriFactory();}
		return instance;
	}

	public Shiori selectShiori(final String fullPath,final Map composition,final Context context)
	{
		Shiori shiori = null;
		String planned = (String) composition.get("shiori");
		// matches tests the whole name as a regular expression, so the test is case-sensitive and
		// each dot matches any character.
		if (planned == null) {shiori = createShiori(fullPath,context);} else if ((planned.matches("satori.dll")) || (planned.matches("ssu.dll"))) {shiori = new SatoriPosixShiori(fullPath,context);} else if (planned.matches("shiori.dll")) {shiori = createShiori(fullPath,context);} else if (planned.matches("yaya.dll")) {shiori = new Yaya(fullPath,context);} else if (planned.matches("aya5.dll")) {shiori = new Aya5(fullPath,context);} else if (planned.matches("misaka.dll")) {shiori = new Misaka(fullPath,context);} else if (planned.matches("aya.dll")) {shiori = new AyaEngine(fullPath,context);} else {shiori = new FallbackShiori(context);}
		return shiori;
	}
}
