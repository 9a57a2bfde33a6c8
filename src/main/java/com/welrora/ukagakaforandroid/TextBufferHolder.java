/*
 * Pairs an AyaInterpreter with an initially empty list of items; the class defines no methods of
 * its own.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class TextBufferHolder {
    final AyaInterpreter owner;
    public List items;

    public TextBufferHolder(AyaInterpreter owner)
    {
        this.owner=owner;
        this.items=new ArrayList();
    }

}
