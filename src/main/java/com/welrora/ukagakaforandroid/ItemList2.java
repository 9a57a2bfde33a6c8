/*
 * An ArrayList of Items that records the engine owning it.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;

/**
 * Itemを格納するリスト
 */
class ItemList2 extends ArrayList {
    final AyaEngine owner;

	ItemList2(AyaEngine o) {
		super();
		owner = o;
	}

}
