/*
 * Pairs a mutable name with an integer index, tied to an interpreter; it has no behavior of its
 * own.
 */
package com.welrora.ukagakaforandroid;

class IndexedName {
    final AyaInterpreter context;
    String name;
    int index;

    IndexedName(AyaInterpreter interpreter, String name, int index) {
        this.context = interpreter;
        this.name = name;
        this.index = index;
    }
}
