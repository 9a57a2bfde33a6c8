package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Picks one combination of items from sections 0..depth for a function whose choice mode is
 * nonoverlap (1) or sequential (2), walking a permutation of 0..total-1, where total is the product
 * of the section sizes.
 */
class Selector {
	final AyaEngine context;
	private List sizes;
	private List order;
	private int cursor, mode, total, lastIndex;

	public Selector(AyaEngine engine, int mode) {
		this.context = engine;
		this.mode = mode;
		total = 0;
		cursor = 0;
		lastIndex = -1;
		sizes = new ArrayList();
		order = new ArrayList();
	}

	/**
	 * The function's choice mode, an index into AyaEngine.functionChoiceModes.
	 */
	final int mode() {
		return mode;
	}

	/**
	 * Returns 1 when depth or any section size differs from the previous call, so the order is
	 * rebuilt.
	 */
	private int updateSizes(int depth, List sections) {
		List previous = new ArrayList(sizes);
		int previousLast = previous.size() - 1;
		sizes.clear();
		total = 1;
		boolean changed = depth != previousLast;

		for (int i = 0; i <= depth; ++i) {
			int len = ((ActionList) sections.get(i)).items.size();
			sizes.add(Integer.valueOf(len));
			total *= len;
			changed |= i <= previousLast && ((Integer) previous.get(i)).intValue() != len;
		}

		return changed ? 1 : 0;
	}

	final Value2 select(int depth, List sections, int mode) {
		if (updateSizes(depth, sections) != 0)
			shuffleOrder(mode);

		Value2 value = buildValue(depth, sections);
		// Remembered so the next mode-1 order leaves out the pick just made.
		lastIndex = ((Integer) order.get(cursor)).intValue();
		cursor++;

		if (cursor >= order.size())
			shuffleOrder(mode);

		return value;
	}

	private void shuffleOrder(int mode) {
		cursor = 0;
		order.clear();

		if (mode == 1) {
			for (int index = 0; index < total; index++)
				if (index != lastIndex)
					order.add(Integer.valueOf(index));

			if (order.size() == 0)
				order.add(Integer.valueOf(0));

			int size = order.size();
			Random random = new Random();

			for (int i = 0; i < size; ++i) {
				int j = random.nextInt(size);

				if (i != j) {
					Object swapped = order.get(i);
					order.set(i, order.get(j));
					order.set(j, swapped);
				}
			}
		} else {
			// Sequential: the combinations in ascending order.
			for (int index = 0; index < total; ++index)
				order.add(Integer.valueOf(index));

			if (order.size() == 0)
				order.add(Integer.valueOf(0));
		}
	}

	private Value2 buildValue(int depth, List sections) {
		int index = ((Integer) order.get(cursor)).intValue();
		context.functionTable.setSelectedIndex(index);

		if (depth > 0) {
			StringBuffer buffer = new StringBuffer();

			// The index is split into one item per section, as a mixed-radix number.
			for (int k = 0; k <= depth; ++k) {
				int size = ((Integer) sizes.get(k)).intValue();
				if (size != 0) {
					Value2 v = (Value2) ((ActionList) sections.get(k)).items.get(index % size);
					buffer.append(v.getString());
					index = index / size;
				}
			}

			return new Value2(context, buffer.toString());
		} else {
			return (Value2) ((ActionList) sections.get(0)).items.get(index);
		}
	}
}
