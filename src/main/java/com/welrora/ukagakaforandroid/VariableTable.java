/*
 * Holds global variables in a HashMap from exact, case-sensitive names to Slot objects. applyFlag
 * is the only method that creates entries. The private setters update a slot only when it already
 * exists and do nothing for unknown names, so a name must be registered first. Reads of missing
 * names fall back to an empty Value or a "," separator.
 */
package com.welrora.ukagakaforandroid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class VariableTable {
    final AyaInterpreter context;
    Map variables;

    public VariableTable(AyaInterpreter interpreter) {
        this.context = interpreter;
        this.variables = new HashMap();
    }

    /**
     * Uses the same longest-prefix rule as ScopeStack.matchPrefixLength, applied over the map
     * entries. HashMap order does not affect the result, because only the largest length is kept.
     */
    final int matchPrefixLength(String text) {
        int length, maxLen = 0;

        Iterator iterator = this.variables.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            length = key.length();

            if(!((Slot) entry.getValue()).isModified() && maxLen < length && text.indexOf(key) == 0) {
                maxLen = length;
            }
        }

        return maxLen;
    }

    // Creates the variable if missing; an existing one is only re-flagged while not loaded.
    private String applyFlag(String name, boolean modification) {
        if(variables.containsKey(name)) {
            Slot slot = (Slot) variables.get(name);
            // Once the runner reports loaded, the flags of existing entries stay as they are, but
            // new names are still created and flagged. The method returns the name it was given.
            if(!context.runner.isLoaded()) {
                if(modification) slot.markDirty();
                else slot.markClean();
            }
        } else {
            Slot slot = new Slot(context, name);

            if(modification) slot.markDirty();
            else slot.markClean();

            variables.put(name, slot);
        }
        return name;
    }

    private void setNumber(String name, double number) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markClean();
            // Marks the slot clean and then writes the number into the existing value view, rather
            // than replacing the Value as setValue does.
            slot.getValueView().setNumber(number);
        }
    }

    private void setInt(String name, int number) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            // Passes the number to setType and, unlike the other setters, leaves the modified flag
            // unchanged.
            slot.getValueView().setType(number);
        }
    }

    // Attaching static variable to list. We need a deep copy
    private void setValue(String name, Value value) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markClean();
            slot.value = new Value(this.context, value);
        }
    }

    private void setValueItem(String name, ValueItem valueItem) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markClean();
            slot.value = new Value(this.context, valueItem);
        }
    }

    private void setText(String name, String text) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markClean();
            // The type is set before the text is written into the same value view.
            slot.getValueView().setType(132);
            slot.getValueView().setText(text);
        }
    }

    private void setSecondaryInt(String name, int number) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markClean();
            slot.getValueView().setInteger(number);
        }
    }

    private void setSecondaryText(String name, String text) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markClean();
            // The separator stored here is what getText reads back.
            slot.separator = text;
        }
    }

    final boolean contains(String name) {
        return this.variables.containsKey(name);
    }

    final Value getValue(String name) {
        Slot slot = (Slot)this.variables.get(name);
        return slot != null?slot.getValue():new Value(this.context);
    }

    final String getText(String text) {
        Slot slot = (Slot)this.variables.get(text);
        // A missing name yields "," here, whereas ScopeStack.getText yields "".
        return slot != null?slot.separator:",";
    }

    final void reset(String name) {
        Slot slot = (Slot)this.variables.get(name);
        if(slot != null) {
            slot.markDirty();
        }
    }
}
