package com.welrora.ukagakaforandroid;

import java.util.regex.Pattern;

/**
 * Tag patterns of ScriptPlayer. Patterns starting with ^ are matched against the script after
 * the tag letters just read (for example after "\s"), so find() only accepts the parameter at the
 * current position. CHOICE_TAG, CHOICE_TAG_ID_FIRST and UNDERSCORE_CHOICE_TAG are searched in the
 * whole script.
 */
final class ScriptPatterns {

	private ScriptPatterns() {
	}

	/** "\s[10]" or "\s1": group(1) the bracketed id, group(2) the one-digit id. */
	static final Pattern SURFACE_TAG = Pattern.compile("^(?:\\[([^\\]]*)\\]|(\\d))");

	/** "\b[2]" or "\b2": group(1) the bracketed id, group(2) the one-digit id. */
	static final Pattern BALLOON_TAG = Pattern.compile("^(?:\\[(-?\\d+)\\]|(\\d))");

	/** Any other "\b[..]" parameter, skipped. */
	static final Pattern BALLOON_PARAM = Pattern.compile("^\\[[^\\]]*\\]");

	/** "\i[name]" or "\i5": group(1) the animation. */
	static final Pattern ANIMATION_TAG = Pattern.compile("^\\[?((?<=\\[)[^\\]]+|(?<!\\[)\\d)\\]?");

	/** "\p[2]" or "\p2": group(1) the character number. */
	static final Pattern CHARACTER_PARAM = Pattern.compile("^\\[?((?<=\\[)\\d+|(?<!\\[)\\d)\\]?");

	/** "\w5": the digit, in units of 50 ms. */
	static final Pattern WAIT_DIGIT = Pattern.compile("^\\d");

	/** "\c[char,2]" and the like; with a parameter the balloon is not cleared. */
	static final Pattern CLEAR_PARAM = Pattern.compile("^\\[[^\\]]*\\]");

	/** "\f[..]", skipped. */
	static final Pattern FONT_TAG = Pattern.compile("^\\[[^\\]]*\\]");

	/** A bracketed parameter: group(1) its text. */
	static final Pattern BRACKET_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");

	/** "\_w[300]" or "\n[half]": group(1) the value. */
	static final Pattern BRACKET_VALUE = Pattern.compile("^\\[([^\\]]*)\\]");

	/** "\_v[..]", skipped. */
	static final Pattern UNDERSCORE_V_PARAM = Pattern.compile("^\\[[^\\]]*\\]");

	/** "\_s[0,1]": group(1) the character numbers. */
	static final Pattern SYNC_TAG = Pattern.compile("^\\[([^\\]]*)\\]");

	/** "\_a[id]text\_a": group(1) the anchor id, group(2) the text. */
	static final Pattern ANCHOR_TAG = Pattern.compile("^\\[([^\\]]*)\\](.*?)\\\\_a", Pattern.DOTALL);

	/** "\q[label,id]": group(1) the label, group(2) the id with any references. */
	static final Pattern CHOICE_TAG = Pattern.compile("\\\\q\\[([^\\],]*),([^\\]]*)\\]");

	/** "\q[id][label]" (also "\q0[id][label]"): group(1) the id, group(2) the label. */
	static final Pattern CHOICE_TAG_ID_FIRST = Pattern.compile("\\\\q\\d*\\[([^\\]]*)\\]\\[([^\\]]*)\\]");

	/** "\__q[id]label\__q": group(1) the id, group(2) the label. */
	static final Pattern UNDERSCORE_CHOICE_TAG = Pattern.compile("\\\\__q\\[([^\\]]*)\\](.*?)\\\\__q", Pattern.DOTALL);

	/** "\![open,inputbox,OnEvent,...]": group(1) the event and the rest. */
	static final Pattern OPEN_INPUTBOX_TAG = Pattern.compile("^\\[open,inputbox,([^\\]]*)\\]");

	/** "\![open,communicatebox]". */
	static final Pattern OPEN_COMMUNICATEBOX_TAG = Pattern.compile("^\\[open,communicatebox[^\\]]*\\]");

	/** "\![change,ghost,random]". */
	static final Pattern CHANGE_GHOST_RANDOM_TAG = Pattern.compile("^\\[change,ghost,random\\]");

	/** "\![raise,OnEvent]" without references: group(1) the event. */
	static final Pattern RAISE_WITHOUT_REFS_TAG = Pattern.compile("^\\[raise,([^\\],]+)\\]");

	/** "\![bind,category,part,1]": group(1) category, group(2) part, group(3) "1" or "0". */
	static final Pattern DRESSUP_TAG = Pattern.compile("^\\[bind,([^\\],]*),([^\\],]*),([^\\],]*)\\]");

	/** "\![change,shell,name]": group(1) the shell name. */
	static final Pattern CHANGE_SHELL_TAG = Pattern.compile("^\\[change,shell,([^\\]]*)\\]");

	/** "\![raise,OnEvent,r0,r1]": group(1) the event and its references. */
	static final Pattern RAISE_TAG = Pattern.compile("^\\[raise,([^\\]]*)\\]");

	/** "\![embed,OnEvent,r0]": group(1) the event and its references. */
	static final Pattern EMBED_TAG = Pattern.compile("^\\[embed,([^\\]]*)\\]");
}
