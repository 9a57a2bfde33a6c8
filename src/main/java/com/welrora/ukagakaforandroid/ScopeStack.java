/*
 * Keeps nested local variable scopes as a list of VariableScope levels, starting with one base
 * scope at depth 0. pushScope and popScope add and drop the innermost level, and depth follows its
 * index. Every lookup goes through findEntry, which searches the innermost scope and the newest
 * entry first, comparing names case-insensitively. Setters change a found entry in place or append
 * a new entry to the scope at depth.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class ScopeStack {
    final AyaInterpreter context;
    private int depth;
    /**
     * Index 0 is the base scope created by the constructor; the last element is the innermost
     * scope.
     */
    private List scopes;

    public ScopeStack(AyaInterpreter interpreter) {
        this.context = interpreter;
        this.depth = 0;
        this.scopes = new ArrayList();
        this.scopes.add(new VariableScope(interpreter));
    }

    /**
     * Yields 0 for an index out of range or a null scope.
     */
    private int countEntries(int scopeIndex) {
        int count = 0;
        if(scopeIndex >= 0 && scopeIndex < this.scopes.size()) {
            VariableScope scope = (VariableScope)this.scopes.get(scopeIndex);
            if(scope != null) {
                count = scope.entries.size();
            }
        }

        return count;
    }

    /**
     * Requires the base scope to hold at least one entry, because get(0) on an empty list throws.
     */
    final Slot firstEntry() {
        VariableScope scope = (VariableScope)this.scopes.get(0);
        return scope != null?(Slot)scope.entries.get(0):null;
    }

    /**
     * Yields null when either index is past the end.
     */
    private Slot entryAt(int scopeIndex, int entryIndex) {
        Slot entry = null;
        if(scopeIndex < this.scopes.size()) {
            VariableScope scope = (VariableScope)this.scopes.get(scopeIndex);
            if(scope != null && entryIndex < scope.entries.size()) {
                entry = (Slot)scope.entries.get(entryIndex);
            }
        }

        return entry;
    }

    /**
     * The entry goes into scopes.get(depth), which is the innermost scope while depth equals size
     * minus one.
     */
    private void addValueEntry(String name, Value value) {
        Slot slot = new Slot(this.context, name);
        slot.value = value;
        ((VariableScope)this.scopes.get(this.depth)).entries.add(slot);
    }

    private void addTextEntry(String name, String text) {
        Slot slot = new Slot(this.context, name);
        slot.separator = text;
        ((VariableScope)this.scopes.get(this.depth)).entries.add(slot);
    }

    // Stores the entry index in result[0] and the scope index in result[1], or -1 in both.
    private void findEntry(String name, int[] result) {
        int scopeIndex;
        int entryIndex;
        for(scopeIndex = this.scopes.size() - 1; scopeIndex >= 0; --scopeIndex) {
            for(entryIndex = ((VariableScope)this.scopes.get(scopeIndex)).entries.size() - 1; entryIndex >= 0; --entryIndex) {
                if(((Slot)((VariableScope)this.scopes.get(scopeIndex)).entries.get(entryIndex)).name.equalsIgnoreCase(name)) {
                    // A modified match ends the search with -1, so an entry with the same name in
                    // an outer scope does not show through. A later setValue then appends a new
                    // entry instead of reusing the flagged one.
                    if(((Slot)((VariableScope)this.scopes.get(scopeIndex)).entries.get(entryIndex)).isModified()) {
                        result[0] = -1;
                        result[1] = -1;
                        return;
                    }

                    result[1] = scopeIndex;
                    result[0] = entryIndex;
                    return;
                }
            }
        }

        result[0] = -1;
        result[1] = -1;
    }

    final Value getValue(String name) {
        int[] found = new int[2];
        this.findEntry(name, found);
        // A missing name yields a fresh empty Value, whereas getValueOrNull yields null so callers
        // can tell the two cases apart.
        return found[0] >= 0?((Slot)((VariableScope)this.scopes.get(found[1])).entries.get(found[0])).getValueView():new Value(this.context);
    }

    final void pushScope() {
        VariableScope scope = new VariableScope(this.context);
        this.scopes.add(scope);
        ++this.depth;
    }

    private void setValue(String name, Value value) {
        int[] found = new int[2];
        this.findEntry(name, found);
        if(found[0] >= 0) {
            ((Slot)((VariableScope)this.scopes.get(found[1])).entries.get(found[0])).value = value;
        } else {
            this.addValueEntry(name, value);
        }
    }

    private void setText(String name, String text) {
        int[] found = new int[2];
        this.findEntry(name, found);

        if(found[0] >= 0)
            ((Slot)((VariableScope)this.scopes.get(found[1])).entries.get(found[0])).separator = text;
        else
            this.addTextEntry(name, text);
    }

    final Value getValueOrNull(String name) {
        int[] found = new int[2];
        this.findEntry(name, found);
        return found[0] >= 0?((Slot)((VariableScope)this.scopes.get(found[1])).entries.get(found[0])).getValueView():null;
    }

    /**
     * Removes the innermost scope whatever its index, including the base scope. depth stays equal
     * to size minus one only while each pop matches an earlier push.
     */
    final void popScope() {
        if(this.scopes.size() > 0) {
            this.scopes.remove(this.scopes.size() - 1);
            --this.depth;
        }
    }

    final int getDepth() {
        return this.depth;
    }

    /**
     * A missing name yields "".
     */
    final String getText(String text) {
        int[] found = new int[2];
        this.findEntry(text, found);
        String result = "";
        if(found[0] >= 0) {
            result = ((Slot)((VariableScope)this.scopes.get(found[1])).entries.get(found[0])).separator;
        }

        return result;
    }

    final void reset(String text) {
        int[] found = new int[2];
        this.findEntry(text, found);
        if(found[0] >= 0) {
            ((Slot)((VariableScope)this.scopes.get(found[1])).entries.get(found[0])).markDirty();
        }

    }

    /**
     * Returns the length of the longest unmodified name that text begins with. This match is
     * case-sensitive, unlike findEntry. For example, with the names "ab" and "abc" and the text
     * "abcd", the result is 3; if nothing matches, the result is 0.
     */
    int matchPrefixLength(String text) {
        int maxLen = 0;

        for(int i = this.scopes.size() - 1; i >= 0; --i) {
            for(int j = ((VariableScope)this.scopes.get(i)).entries.size() - 1; j >= 0; --j) {
                Slot entry = (Slot)((VariableScope)this.scopes.get(i)).entries.get(j);
                int len = entry.name.length();

                if(!entry.isModified() && maxLen < len && text.indexOf(entry.name) == 0) {
                    maxLen = len;
                }
            }
        }

        return maxLen;
    }
}
