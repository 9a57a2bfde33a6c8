/*
 * Maps names to ShellSlot objects tied to one AyaEngine. Only register creates slots. For a name
 * without a slot, every setter does nothing and every getter returns a default. Most setters also
 * clear the slot's erased flag, which reactivates it for matchedPrefixLength, the only method here
 * that skips erased slots.
 */
package com.welrora.ukagakaforandroid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 属性映射表 - 按名称管理属性槽的注册、状态设置与查询
 */
class PropertyMap {
    final AyaEngine owner;
    /**
     * Raw map from a name String to its ShellSlot; every read casts the value back.
     */
    Map entries;

    public PropertyMap(AyaEngine owner) {
        this.owner = owner;
        entries = new HashMap();
    }

    /**
     * Returns the length of the longest key that is a prefix of s, skipping erased slots; 0 if
     * none matches. Example: unerased keys "ab" and "abc" with s "abcd" give 3.
     */
    final int matchedPrefixLength(String s) {
        int i = 0;
        for (Iterator iter = entries.entrySet().iterator(); iter.hasNext(); ) {
            Entry e = (Entry) iter.next();
            String key = (String) e.getKey();
            int len = key.length();
            if (((ShellSlot) e.getValue()).isErased())
                continue;
            // Keeps only the longest matching key, so the HashMap's iteration order does not
            // change the result.
            if (i < len && s.indexOf(key) == 0)
                i = len;
        }

        return i;
    }

    /**
     * A new name always gets a slot, erased or not as given. An existing slot changes only while the
     * loader has not loaded. Returns s unchanged.
     */
    String register(String s, boolean erased) {
        if (entries.containsKey(s)) {
            ShellSlot slot = (ShellSlot) entries.get(s);
            if (!owner.loader.isLoaded()) {
                if (erased)
                    slot.erase();
                else
                    slot.clearErased();
            }
        } else {
            ShellSlot slot = new ShellSlot(owner, s);
            if (erased)
                slot.erase();
            else
                slot.clearErased();
            entries.put(s, slot);
        }
        return s;
    }

    void setDouble(String name, double value) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) {
            slot.clearErased();
            // Writes into the slot's current state object in place, unlike setValue and setItem,
            // which replace the state with a newly built Value2.
            slot.getCurrentState().setNumber(value);
        }
    }

    /**
     * Unlike the other setters, this one leaves the slot's erased flag as it is.
     */
    void setType(String name, int value) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) slot.getCurrentState().setType(value);
    }

    void setValue(String name, Value2 value) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) {
            slot.clearErased();
            // Replaces the slot's state object outright with one constructed from the given value.
            slot.state = new Value2(owner, value);
        }
    }

    void setItem(String name, Item node) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) {
            slot.clearErased();
            slot.state = new Value2(owner, node);
        }
    }

    void setString(String name, String value) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) {
            slot.clearErased();
            slot.getCurrentState().setType(132);
            slot.getCurrentState().setString(value);
        }
    }

    void setInt(String name, int value) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) {
            slot.clearErased();
            slot.getCurrentState().setInteger(value);
        }
    }

    void setSeparator(String name, String value) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) {
            slot.clearErased();
            slot.separator = value;
        }
    }

    /**
     * Reports registration only, so a name whose slot is erased still returns true.
     */
    final boolean hasEntry(String name) {
        return entries.containsKey(name);
    }

    final Value2 getValue(String name) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        // An unregistered name gets a fresh Value2 rather than null; that object is not stored, so
        // writing to it has no effect on the map.
        if (slot != null) return slot.getState();
        return new Value2(owner);
    }

    final String getSeparator(String name) {
        ShellSlot slot = (ShellSlot) entries.get(name);
        if (slot != null) return slot.separator;
        // An unregistered name falls back to a comma separator.
        return ",";
    }

    final void eraseEntry(String entryName) {
        ShellSlot entry = (ShellSlot) entries.get(entryName);
        // Erasing keeps the slot in the map, so hasEntry still returns true, and any setter that
        // clears the erased flag revives the slot.
        if (entry != null) entry.erase();
    }

}
