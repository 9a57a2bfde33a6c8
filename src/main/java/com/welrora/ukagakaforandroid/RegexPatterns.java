package com.welrora.ukagakaforandroid;

import java.util.regex.Pattern;

/**
 * Patterns shared by Surface (lines of a surface block), SurfaceLoader (block headers and file
 * names) and HttpResponse (the status line). Group numbers follow what each caller takes out of a
 * match.
 */
class RegexPatterns {

	/** "SHIORI/3.0 200 OK": 1 protocol name, 2 major, 3 minor, 4 status code; the reason may be absent. */
	static final Pattern STATUS_LINE = Pattern.compile("([^/\\s]+)/(\\d+)\\.(\\d+)\\s+(\\d+)(?:\\s.*)?");

	/** surface0003.png: 1 id (the name is lowercased first, matched whole). */
	static final Pattern SURFACE_FILE = Pattern.compile("surface(\\d+)\\.png");
	/** .../surface3a.txt or .../surface3s.txt: 1 id. */
	static final Pattern DATA_FILE = Pattern.compile("surface(\\d+)[as]\\.txt$");

	/** One term of a block header; each term is trimmed first. surface3-5: 1 first, 2 last. */
	static final Pattern ID_RANGE = Pattern.compile("^surface(\\d+)-(\\d+)");
	/** surface.append3-5: 1 first, 2 last. */
	static final Pattern ID_RANGE_ALT = Pattern.compile("^surface\\.append(\\d+)-(\\d+)");
	/** surface3: 1 id. */
	static final Pattern ID_SINGLE = Pattern.compile("^surface(\\d+)");
	/** surface.append3: 1 id. */
	static final Pattern ID_SINGLE_ALT = Pattern.compile("^surface\\.append(\\d+)");
	/** A bare term after the first, [3-5] or 3-5: 1 first, 2 last. */
	static final Pattern ID_RANGE_BRACKET = Pattern.compile("^\\[?(\\d+)-(\\d+)\\]?");
	/** A bare term after the first, [3] or 3: 1 id. */
	static final Pattern ID_SINGLE_BRACKET = Pattern.compile("^\\[?(\\d+)\\]?");

	/** collision0,l,t,r,b,name: 1 id (or *), 2-5 left, top, right, bottom, 6 name. */
	static final Pattern compositePattern = Pattern.compile("^collision(\\d+|\\*),\\s*(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+),\\s*([^,]+)");
	/** animationN.collisionM,l,t,r,b,name: 1 group N, 2 id, 3-6 coordinates, 7 name. */
	static final Pattern targetedCompositePattern = Pattern.compile("^animation(\\d+)\\.collision(\\d+|\\*),\\s*(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+),\\s*([^,]+)");
	/** collisionex0,name,rect|ellipse|polygon,coords: 1 id, 2 name, 3 shape, 4 coordinates. */
	static final Pattern bindPattern = Pattern.compile("^collisionex(\\d+),([^,]+),(\\w+),(.+)$");
	/** animationN.collisionexM,name,shape,coords: 1 group N, 2 id, 3 name, 4 shape, 5 coordinates. */
	static final Pattern targetedBindPattern = Pattern.compile("^animation(\\d+)\\.collisionex(\\d+),([^,]+),(\\w+),(.+)$");

	/** element0,overlay,file.png,x,y: 1 id, 2 method, 3 file, 4 x, 5 y. */
	static final Pattern overlayPattern = Pattern.compile("^element(\\d+),(\\w+),([^,]+),(-?\\d+),(-?\\d+)");
	/** Any other element line; it is only consumed. */
	static final Pattern overlayAtPattern = Pattern.compile("^element\\d+,");

	/** animationN.patternM,insert,..,ID: 1 animation, 2 pattern, 3 id of the group to insert. */
	static final Pattern insertPattern = Pattern.compile("^animation(\\d+)\\.pattern(\\d+),insert,(?:[^,]*,)?(\\d+)\\s*$");
	/** animationN.interval,word[,n]: 1 id, 2 interval word. */
	static final Pattern intervalPattern = Pattern.compile("^animation(\\d+)\\.interval,([^,\\s]+)");
	/** NNinterval,word (old form): 1 id, 2 interval word. */
	static final Pattern altIntervalPattern = Pattern.compile("^(\\d+)interval,([^,\\s]+)");
	/** animationN.patternM,alternativestart,[a.b.c]: 1 id, 2 pattern, 3 ids joined by periods. */
	static final Pattern sequencePattern = Pattern.compile("^animation(\\d+)\\.pattern(\\d+),\\w*start,\\s*\\[([\\d.]+)\\]");

	/** NpatternM,surface,wait,method,x,y (old form): 1 id, 2 pattern, 3 surface, 4 wait, 5 method, 6 x, 7 y. */
	static final Pattern elementPattern = Pattern.compile("^(\\d+)pattern(\\d+),(-?\\d+),(\\d+(?:-\\d+)?),(\\w+),(-?\\d+),(-?\\d+)");
	/**
	 * animationN.patternM,method,surface,wait,x,y: 1 id, 2 pattern, 3 the rest, 5 method, 6 surface,
	 * 7 wait, 8 x, 9 y; or animationN.patternM,alternativestart,(a,b,c): 4 the ids.
	 */
	static final Pattern animationPattern = Pattern.compile("^animation(\\d+)\\.pattern(\\d+),(\\w*start,\\s*\\(([\\d,]+)\\)|(\\w+),(-?\\d+),(\\d+(?:-\\d+)?),(-?\\d+),(-?\\d+))");
	/** animationN.patternM,method,surface,wait (no offset): 1 id, 2 pattern, 3 method, 4 or 6 surface, 7 wait. */
	static final Pattern animationPathPattern = Pattern.compile("^animation(\\d+)\\.pattern(\\d+),(\\w+),(?:(-?\\d+)|(surface(\\d+))),(\\d+(?:-\\d+)?)\\s*$");
	/** animationN.patternM,start|stop,ID: 1 id, 2 pattern, 3 method, 4 the animation referred to. */
	static final Pattern animationPartPattern = Pattern.compile("^animation(\\d+)\\.pattern(\\d+),(\\w+),(\\d+)\\s*$");
	/** NpatternM,surface,wait,method (old form, no offset): 1 id, 2 pattern, 3 surface, 4 wait, 5 method. */
	static final Pattern overlayElementPattern = Pattern.compile("^(\\d+)pattern(\\d+),(-?\\d+),(\\d+(?:-\\d+)?),(\\w+)\\s*$");
	/** NpatternM,surface,wait,start|stop,ID (old form): 1 id, 2 pattern, 5 method, 6 the animation referred to. */
	static final Pattern overlayPartPattern = Pattern.compile("^(\\d+)pattern(\\d+),(-?\\d+),(\\d+),(\\w+),(\\d+)\\s*$");
	/** animationN.option,background (or NNoption,..): 1 id, 2 option word. */
	static final Pattern backgroundPattern = Pattern.compile("^(?:animation)?(\\d+)\\.?option,(\\w+)");
}
