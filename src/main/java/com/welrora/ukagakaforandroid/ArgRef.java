/*
 * Pairs an operand index within an instruction with a list of references gathered for that
 * operand.
 */
package com.welrora.ukagakaforandroid;

import java.util.LinkedList;
import java.util.List;

class ArgRef {
    final AyaInterpreter owner;
    public int index;
    public List refs;

    public ArgRef(AyaInterpreter owner, int index) {
        this.owner = owner;
        this.index = index;
        refs = new LinkedList();
    }
}
