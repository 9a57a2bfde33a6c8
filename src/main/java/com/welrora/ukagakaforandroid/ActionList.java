/*
 * Holds a growable list of items tied to the AyaEngine that owns it; the list starts empty.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class ActionList {

	final AyaEngine owner;

	public List items;

	public ActionList(final AyaEngine session) {
		owner = session;
		items = new ArrayList();
	}
}
