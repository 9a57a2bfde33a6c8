/*
 * Holds an owning AyaInterpreter and an initially empty list of items, with no behavior.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class TextBuffer {
    final AyaInterpreter owner;
    public List items;

    public TextBuffer(AyaInterpreter owner)
    {
        this.owner=owner;
        this.items=new ArrayList();
    }

}
