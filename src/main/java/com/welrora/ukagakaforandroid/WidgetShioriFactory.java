/*
 * Chooses a Shiori for the widget in the same way as ShioriFactory, through one lazily created
 * instance. The "shiori" composition entry picks a class directly, and a missing entry or
 * "shiori.dll" probes marker files. Most choices are OnWidget variants; aya.dll and the fallback
 * use the same classes as ShioriFactory.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.File;
import java.util.Map;

public class WidgetShioriFactory
{
	private static WidgetShioriFactory instance = null;

	private WidgetShioriFactory()
	{}

	/**
	 * Probe order matches ShioriFactory's, so the same directory picks the same engine family,
	 * only the widget variant of it.
	 */
	private Shiori createShiori(String fullPath,Context context)
	{
		File f = new File(fullPath,"kawarirc.kis");
		if (f.exists()) {return new KawariOnWidget(fullPath);}
		f = new File(fullPath,"satori.dll");
		if (f.exists()) {return new SatoriPosixShioriOnWidget(fullPath,context);}
		f = new File(fullPath,"kawari.ini");
		if (f.exists()) {return new Kawari7OnWidget(fullPath);}
		f = new File(fullPath,"yaya.dll");
		if (f.exists()) {return new YayaOnWidget(fullPath,context);}
		f = new File(fullPath,"aya5.txt");
		if (f.exists()) {return new Aya5OnWidget(fullPath,context);}
		f = new File(fullPath,"misaka.dll");
		if (f.exists()) {return new MisakaOnWidget(fullPath,context);}
		f = new File(fullPath,"aya.dll");
		if (f.exists()) {return new AyaEngine(fullPath,context);}
		return new FallbackShiori(context);
	}

	public static final WidgetShioriFactory getInstance()
	{
		if (instance == null) {instance = new WidgetShioriFactory();}
		return instance;
	}

	public Shiori selectShiori(final String fullPath,final Map composition,final Context context)
	{
		Shiori shiori = null;
		String planned = (String) composition.get("shiori");
		// Each name is a whole-string, case-sensitive regular expression, and any other name falls
		// back to FallbackShiori.
		if (planned == null) {shiori = createShiori(fullPath,context);} else if ((planned.matches("satori.dll")) || (planned.matches("ssu.dll"))) {shiori = new SatoriPosixShioriOnWidget(fullPath,context);} else if (planned.matches("shiori.dll")) {shiori = createShiori(fullPath,context);} else if (planned.matches("yaya.dll")) {shiori = new YayaOnWidget(fullPath,context);} else if (planned.matches("aya5.dll")) {shiori = new Aya5OnWidget(fullPath,context);} else if (planned.matches("misaka.dll")) {shiori = new MisakaOnWidget(fullPath,context);} else if (planned.matches("aya.dll")) {shiori = new AyaEngine(fullPath,context);} else {shiori = new FallbackShiori(context);}
		return shiori;
	}
}
