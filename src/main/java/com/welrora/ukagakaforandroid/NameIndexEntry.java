/*
 * Holds a name and an index along with the engine they belong to. The name and index can be
 * changed; the engine is fixed.
 */
package com.welrora.ukagakaforandroid;

class NameIndexEntry {
    int index;
    final AyaEngine engine;
    String name;

    NameIndexEntry(AyaEngine ayaEngine, String str, int i) {
        this.engine = ayaEngine;
        this.name = str;
        this.index = i;
    }
}
