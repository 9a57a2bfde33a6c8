/*
 * Picks one combination of items from a list of TextBuffer item lists on each nextValue call,
 * following a prepared order of combination indices. updateSizes records each level's item count
 * and their product in total, and the order is rebuilt whenever depth or a count changes. Mode 1
 * builds a shuffled order that leaves out the index returned last; any other mode builds an
 * ascending order. buildValue decodes an index into items and reports it through
 * functionTable.recordIndex.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class VariantSelector {
    final AyaInterpreter context;
    private List sizes;
    private List order;
    /**
     * cursor is the position within order, total is the product of the level sizes, and lastIndex
     * is the index returned last (-1 before the first call). count is only stored and returned by
     * getCount.
     */
    private int cursor, count, total, lastIndex;

    public VariantSelector(AyaInterpreter interpreter, int count) {
        this.context = interpreter;
        this.count = count;
        total = 0;
        cursor = 0;
        lastIndex = -1;
        sizes = new ArrayList();
        order = new ArrayList();
    }

    final int getCount() {
        return count;
    }

    /**
     * Returns 1 when the order must be rebuilt. On the first call previousLast is -1, so any depth
     * counts as a change. For example, item lists of sizes 2 and 3 at depth 1 give total 6.
     */
    private int updateSizes(int depth, List lists) {
        List previous = new ArrayList(sizes);
        int previousLast = previous.size() - 1;
        sizes.clear();
        total = 1;
        boolean changed = depth != previousLast;

        int len;
        for(int i = 0; i <= depth; ++i) {
            len = ((TextBuffer)lists.get(i)).items.size();
            sizes.add(Integer.valueOf(len));
            total *= len;
            // Only levels that existed in the previous call are compared; new levels are already
            // covered by the depth check.
            changed |= i <= previousLast && ((Integer)previous.get(i)).intValue() != len;
        }

        return changed ? 1 : 0;
    }

    final Value nextValue(int depth, List lists, int mode) {
        if(this.updateSizes(depth, lists) != 0)
            shuffleOrder(mode);

        Value value = buildValue(depth, lists);
        // lastIndex is recorded before cursor moves on, so the next mode 1 shuffle can leave this
        // index out.
        lastIndex = (int) order.get(cursor);
        cursor++;

        // An exhausted order is rebuilt at once. In mode 1 each round after the first omits the
        // index just returned, so a round holds total minus 1 indices; with total 3, the first
        // round has 3 and later rounds have 2.
        if(cursor >= order.size())
            shuffleOrder(mode);

        return value;
    }

    private void shuffleOrder(int mode) {
        cursor = 0;
        order.clear();

        if(mode == 1) {
            for(int index = 0; index < total; index++)
                if(index != lastIndex)
                    order.add(Integer.valueOf(index));

            // An order left empty, when total is 0 or when total is 1 and its only index was
            // excluded, gets index 0 so that order.get(cursor) has an element.
            if(order.size() == 0)
                order.add(Integer.valueOf(0));

            int size = order.size();
            Random random = new Random();

            // Each position is swapped with a random position anywhere in the list.
            for(int i = 0; i < size; ++i) {
                int j = random.nextInt(size);

                if(i != j) {
                    int swapped = ((Integer)order.get(i)).intValue();
                    order.set(i, (Integer)order.get(j));
                    order.set(j, Integer.valueOf(swapped));
                }
            }
        } else {
            for(int index = 0; index < total; ++index)
                order.add(Integer.valueOf(index));

            if(order.size() == 0)
                order.add(Integer.valueOf(0));
        }
    }

    private Value buildValue(int depth, List lists) {
        int index = ((Integer)order.get(cursor)).intValue();
        context.functionTable.recordIndex(index);
        StringBuffer buffer;

        if(depth > 0) {
            buffer = new StringBuffer();

            // the index is split into one item per level, as a mixed-radix number
            for(int k = 0; k <= depth; ++k) {
                // Level 0 is the least significant digit. With sizes [2,3] and index 5, level 0
                // takes item 5-2*2=1 and the index becomes 2, then level 1 takes item 2. A level
                // of size 0 is skipped.
                int quotient = index;
                if(((Integer)sizes.get(k)).intValue() != 0) {
                    quotient = index / (int) sizes.get(k);
                    Value v = (Value) ((TextBuffer) lists.get(k)).items.get(index - ((Integer)sizes.get(k)).intValue() * quotient);
                    buffer.append(v.toText());
                    index = quotient;
                }
            }

            return new Value(context, buffer.toString());
        } else {
            // At depth 0 the list's own Value object is returned, not a new one.
            return (Value) ((TextBuffer) lists.get(0)).items.get(index);
        }
    }
}
