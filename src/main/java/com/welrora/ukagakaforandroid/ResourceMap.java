/*
 * A raw HashMap that also records the AyaEngine it belongs to.
 */
package com.welrora.ukagakaforandroid;

import java.util.HashMap;

class ResourceMap extends HashMap {

	final AyaEngine owner;

	ResourceMap(final AyaEngine aowner) {
		super();
		this.owner = aowner;
	}
}
