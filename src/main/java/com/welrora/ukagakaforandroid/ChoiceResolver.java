/*
 * Collects values into numbered groups and then resolves them into one Value. It starts with one
 * empty group; advanceGroup closes the current group and opens the next, and addResult appends to
 * the group at index. resolve combines the groups in one of several ways: it takes entries at a
 * fixed selectedIndex, picks one entry from each group at random, hands the groups to the
 * VariantSelector, or nests every group's entries into list values. When a pick is made, the
 * chosen position is written into the interpreter's function table.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 选择器解析器 - 按分组收集候选值，并按随机、指定下标或选择器模式组合结果
 */
class ChoiceResolver {
    /**
     * Index of the current, last group; groups always holds exactly index + 1 buffers, because the
     * constructor adds one and advanceGroup adds one per increment.
     */
    private int index;
    final AyaInterpreter context;
    /**
     * Fixed choice given at construction; any value of -1 or more makes resolve take
     * concatSelected and skip random and selector modes entirely.
     */
    private int selectedIndex;
    private List groups;
    private VariantSelector selector;

    public ChoiceResolver(AyaInterpreter context, VariantSelector selector, int index) {
        this.context = context;
        this.selectedIndex = index;
        groups = new ArrayList();
        this.selector = selector;
        TextBuffer buf = new TextBuffer(context);
        groups.add(buf);
    }

    private Value buildGroup(int index) {
        // Flattens one group into a list value of type 4096: entries already of that type
        // contribute each of their items, while any other entry is wrapped as a single item.
        Value group = new Value(context, 4096, 0);
        for (int i = 0; i < ((TextBuffer) groups.get(index)).items.size(); i++) {
            Value value = (Value) ((TextBuffer) groups.get(index)).items.get(i);
            if (value.getType() != 4096) {
                group.getItems().add(new ValueItem(context, value));
            } else
                for (ValueItem item : value.getItems())
                    group.getItems().add(item);
        }
        return group;
    }

    final void advanceGroup() {
        // An empty group is offered a default Value before the next group opens; addResult keeps
        // it unless its type is -1.
        if (((TextBuffer) groups.get(index)).items.size() == 0) addResult(new Value(context));
        TextBuffer buf = new TextBuffer(context);
        groups.add(buf);
        index = index + 1;
    }

    private void addResult(Value value) {
        // Values of type -1 are dropped without notice, so a group can stay empty after this call.
        if (value.getType() != -1) ((TextBuffer) groups.get(index)).items.add(value);
    }

    final Value resolve() {
        Value value;
        // A fixed index takes priority. Otherwise a lone empty group yields a type -1 value and
        // sets the selected index to -1. Otherwise the last group is padded and the selector's
        // count chooses the mode.
        if (selectedIndex >= -1) {
            context.functionTable.setSelectedIndex(selectedIndex);
            value = concatSelected();
        } else if (index == 0 && ((TextBuffer) groups.get(0)).items.size() == 0) {
            context.functionTable.setSelectedIndex(-1);
            value = new Value(context, -1, 0);
        } else {
            if (((TextBuffer) groups.get(index)).items.size() == 0) addResult(new Value(context));
            if (selector == null) {
                value = concatAll();
            } else {
                // Counts 1 and 2 both delegate to the selector and differ only in the mode
                // argument; 3 yields a type -1 value, 4 builds nested lists, and any other count
                // concatenates random picks.
                int branchCount = selector.getCount();
                switch (branchCount) {
                    case 1:
                        value = selector.nextValue(index, groups, 1);
                        break;
                    case 2:
                        value = selector.nextValue(index, groups, 2);
                        break;
                    case 3:
                        value = new Value(context, -1, 0);
                        break;
                    case 4:
                        value = concatGroups();
                        break;
                    default:
                        value = concatAll();
                        break;
                }
            }
        }
        return value;
    }

    private Value pickRandom(int index) {
        Value value;
        if (((TextBuffer) groups.get(index)).items.size() == 0) {
            value = new Value(context);
        } else {
            int size = ((TextBuffer) groups.get(index)).items.size();
            // A new Random is made on each call. The chosen position is published to the function
            // table, so after concatAll it holds the pick made for the last group.
            int idx = new Random().nextInt(size);
            context.functionTable.setSelectedIndex(idx);
            value = (Value) ((TextBuffer) groups.get(index)).items.get(idx);
        }
        return value;
    }

    private Value concatGroups() {
        Value value;
        // With several groups the result is a list of per-group lists in group order; a single
        // group returns its flat list directly, without the outer wrapper.
        if (index > 0) {
            value = new Value(context, 4096, 0);
            for (int i = 0; i <= index; i++)
                value.getItems().add(new ValueItem(context, buildGroup(i)));
        } else {
            value = buildGroup(0);
        }
        return value;
    }

    private Value selectGroup(int index) {
        int size = ((TextBuffer) groups.get(index)).items.size();
        if (size == 0) return new Value(context);
        // A negative or out-of-range selectedIndex, including -1, yields a default Value instead
        // of throwing.
        if (selectedIndex >= 0 && selectedIndex < size)
            return (Value) ((TextBuffer) groups.get(index)).items.get(selectedIndex);
        return new Value(context);
    }

    private Value concatAll() {
        Value value;
        if (index > 0) {
            // Joins one random text per group in order; for example, groups [a, b] and [c] give
            // either "ac" or "bc".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i <= index; i++)
                sb.append(pickRandom(i).toText());
            value = new Value(context, sb.toString());
        } else {
            value = pickRandom(0);
        }
        return value;
    }

    private Value concatSelected() {
        Value value;
        // The last group may never have been closed by advanceGroup, so it gets the same padding
        // here before selection.
        if (((TextBuffer) groups.get(index)).items.size() == 0) addResult(new Value(context));
        if (index > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i <= index; i++)
                sb.append(selectGroup(i).toText());
            value = new Value(context, sb.toString());
        } else {
            value = selectGroup(0);
        }
        return value;
    }
}
