/*
 * An ArrayList that records the engine owning it.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;

class ValueList2 extends ArrayList {
    final AyaEngine owner;

	ValueList2(AyaEngine o) {
		super();
		owner = o;
	}
}
