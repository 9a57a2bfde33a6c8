package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

/**
 * One scope level holding its Slot entries in the order they were added.
 */
class VariableScope {

    final AyaInterpreter context;
    public List entries;

    public VariableScope(AyaInterpreter interpreter) {
        this.context = interpreter;
        this.entries = new ArrayList();
    }
}
