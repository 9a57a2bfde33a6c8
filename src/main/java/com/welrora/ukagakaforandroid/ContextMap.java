/*
 * A HashMap that also keeps the AyaInterpreter it was made for.
 */
package com.welrora.ukagakaforandroid;

import java.util.HashMap;

class ContextMap extends HashMap{
    final AyaInterpreter context;
    ContextMap(AyaInterpreter contxt){
        this.context=contxt;
    }
}
