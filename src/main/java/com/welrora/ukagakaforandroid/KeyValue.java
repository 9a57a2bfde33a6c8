/*
 * Holds a mutable key and value string pair, tied to an interpreter; it has no behavior of its
 * own.
 */
package com.welrora.ukagakaforandroid;

class KeyValue {
    final AyaInterpreter context;
    public String key, value;

    public KeyValue(AyaInterpreter interpreter, String key, String value) {
        this.context = interpreter;
        this.key = key;
        this.value = value;
    }
}
