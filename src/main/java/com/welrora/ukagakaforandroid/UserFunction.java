/*
 * Runs one user-defined function whose body is a flat list of Timeline instructions. invoke puts
 * _argv and _argc into a ScopeStack2 and wraps execute in the interpreter's enterCall/leaveCall.
 * execute walks the instructions by kind, recursing into nested blocks, branches and loops, and
 * gathers each statement's value into an OutputBuilder. Each expression goes through evaluateCall,
 * which runs the Timeline's completed Bucket specs and writes each result into a destination
 * ShellState operand. evaluate reads a single operand from a literal, engine.registry globals,
 * scope locals, a built-in or another UserFunction. updateLastIndex must run after the
 * instructions are filled, and a one-element status array carries the codes 16, 17 and 18 through
 * the recursive execute calls.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UserFunction {
	final AyaEngine engine;
	public String name;
	public int nameLength;
	public String fileName;
	/**
	 * Handed to the OutputBuilder only when execute runs at scope depth 1; nested blocks get null.
	 */
	public Selector frame;
	/**
	 * Raw list whose elements are all cast to Timeline on read.
	 */
	public List instructions;
	/**
	 * Set by updateLastIndex to size - 1. The execute and findBlockEnd loops stop below it, and
	 * until it is set it stays 0, so execute runs no instructions.
	 */
	private int lastIndex;

	UserFunction(AyaEngine engine, String name, int depth, String fileName) {
		this.engine = engine;
		this.name = name;
		this.nameLength = this.name.length();
		this.fileName = fileName;
		this.frame = new Selector(engine, depth);
		this.instructions = new ArrayList();
	}

	// Returns the index just before the instruction that closes the block opened before start.
	private int findBlockEnd(int start) {
		int lastIndex = this.lastIndex;
		// Depth starts at 1 because start is already inside the block. Kind 1 adds one and kind 2
		// subtracts one. Example: start 5 with kinds 1, 2, 2 at indexes 6, 7, 8 gives depths 2, 1,
		// 0, so the loop stops at 8 and returns 7. Without a match it returns lastIndex - 1.
		int depth = 1;
		int index;
		for (index = start + 1; index < lastIndex; index++) {
			depth = ((((Timeline) this.instructions.get(index)).kind == 1) ? 1 : 0)
					- ((((Timeline) this.instructions.get(index)).kind == 2) ? 1 : 0) + depth;
			if (depth == 0) {
				break;
			}
		}
		return index - 1;
	}

	/**
	 * Returns the index where this block stopped, which callers take as their new loop index, and
	 * stores the chosen output in f1. type goes to the OutputBuilder: -2 for plain blocks, -3 for
	 * loop bodies, or a selection number for kind 40.
	 */
	private int execute(int i, ShellState f1, ScopeStack2 n1, int type, int[] status2) {
		n1.pushScope();
		OutputBuilder c2 = new OutputBuilder(this.engine, n1.getDepth() == 1 ? this.frame : null, type);
		int breakFlag = 0;
		boolean branchTaken = false;
		// Scratch holder reused by every nested block in this call, so each nested result is read
		// right after its execute returns.
		ShellState f2 = new ShellState(this.engine);
		int lastIndex = this.lastIndex;
		for (; i < lastIndex; i++) {
			switch (((Timeline) this.instructions.get(i)).kind) {
				case 1:
					// The nested call returns the index of its closing kind-2 instruction, so this
					// loop's i++ moves past it.
					i = this.execute(i + 1, f2, n1, -2, status2);
					c2.addNode(f2.getValue());
					break;
				case 2:
					// Stops after the switch with i still on the closing instruction, and that
					// index is returned to the caller.
					breakFlag = 1;
					break;
				case 3:
					c2.startSection();
					break;
				case 16:
					// Codes 16, 17 and 18 are picked up after the switch, where findBlockEnd skips
					// the rest of this block; the enclosing loop cases consume them.
					status2[0] = 16;
					break;
				case 17:
					status2[0] = 17;
					break;
				case 18:
					status2[0] = 18;
					break;
				case 19:
					// branchTaken records whether a branch of the current 37/38/19 chain
					// already ran. Only 37 resets it, so a 38 or 19 after a taken branch jumps
					// past its body.
					if (branchTaken) {
						i = ((Timeline) this.instructions.get(i)).cursor;
						break;
					}
					// The body starts two past the header. The call returns the body's closing
					// index, so the chain continues after it.
					i = this.execute(i + 2, f2, n1, -2, status2);
					c2.addNode(f2.getValue());
					break;
				case 35:
					c2.addNode(this.evaluateCall(n1, (Timeline) this.instructions.get(i)));
					break;
				case 36:
					this.evaluateCall(n1, (Timeline) this.instructions.get(i));
					break;
				case 37:
					branchTaken = false;
					if (this.evaluateCall(n1, (Timeline) this.instructions.get(i)).truthValue() > 0) {
						i = this.execute(i + 2, f2, n1, -2, status2);
						c2.addNode(f2.getValue());
						branchTaken = true;
						break;
					}
					// With a false condition, i jumps to the header's cursor and branchTaken stays
					// false, so a following 38 or 19 still gets its turn.
					i = ((Timeline) this.instructions.get(i)).cursor;
					break;
				case 38:
					if (branchTaken) {
						i = ((Timeline) this.instructions.get(i)).cursor;
						break;
					}
					if (this.evaluateCall(n1, (Timeline) this.instructions.get(i)).truthValue() > 0) {
						i = this.execute(i + 2, f2, n1, -2, status2);
						c2.addNode(f2.getValue());
						branchTaken = true;
						break;
					}
					i = ((Timeline) this.instructions.get(i)).cursor;
					break;
				case 39:
					// After each pass, 16 is cleared and ends the loop, 18 ends it but stays set
					// so enclosing blocks unwind too, and 17 is cleared and the loop goes on. In
					// every case execution resumes at the header's cursor.
					while (this.evaluateCall(n1, (Timeline) this.instructions.get(i)).truthValue() != 0) {
						this.execute(i + 2, f2, n1, -3, status2);
						c2.addNode(f2.getValue());
						if (status2[0] == 16) {
							status2[0] = 0;
							break;
						}
						if (status2[0] == 18) {
							break;
						}
						if (status2[0] == 17) {
							status2[0] = 0;
						}
					}
					i = ((Timeline) this.instructions.get(i)).cursor;
					break;
				case 40: {
					int selection = this.evaluateCall(n1, (Timeline) this.instructions.get(i)).getInt();
					// Any negative selection is clamped to -1 before it is passed as the
					// OutputBuilder type of the body.
					if (selection < 0) {
						selection = -1;
					}
					i = this.execute(i + 2, f2, n1, selection, status2);
					c2.addNode(f2.getValue());
					break;
				}
				case 41:
					this.evaluateCall(n1, (Timeline) this.instructions.get(i));
					// Timeline i is the initializer, i + 1 the condition and i + 2 the step,
					// and the body starts at i + 4. The step runs only when the body did not end
					// the loop.
					while (this.evaluateCall(n1, (Timeline) this.instructions.get(i + 1)).truthValue() != 0) {
						this.execute(i + 4, f2, n1, -3, status2);
						c2.addNode(f2.getValue());
						if (status2[0] == 16) {
							status2[0] = 0;
							break;
						} else if (status2[0] == 18) {
							break;
						} else {
							if (status2[0] == 17) {
								status2[0] = 0;
							}
							this.evaluateCall(n1, (Timeline) this.instructions.get(i + 2));
						}
					}
					i = ((Timeline) this.instructions.get(i)).cursor;
					break;
				case 42:
					this.executeLoop(n1, c2, i, status2);
					i = ((Timeline) this.instructions.get(i)).cursor;
					break;
				case 45: {
					Value2 w = this.evaluateCall(n1, (Timeline) this.instructions.get(i));
					// A value of type 4096 adds one output node per item instead of one node for
					// the whole value.
					if (w.getType() == 4096) {
						int size = w.size2();
						for (int index = 0; index < size; index++) {
							c2.addNode(new Value2(this.engine, (Item) w.getItems().get(index)));
						}
						break;
					}
					c2.addNode(w);
					break;
				}
				case 46:
					this.evaluateCall(n1, (Timeline) this.instructions.get(i));
					break;
				default:
					// An unknown kind is logged with the instruction's limit, and execution
					// carries on with the next instruction.
					this.engine.logger.reportWithValue(2, 82, this.fileName,
							((Timeline) this.instructions.get(i)).limit);
					break;
			}
			if (breakFlag > 0) {
				break;
			}
			// Example: a 16 set in this block's body makes findBlockEnd return the index before
			// the closing kind 2. The loop's i++ lands on that closing instruction, which sets
			// breakFlag and returns here.
			if (status2[0] != 0) {
				i = this.findBlockEnd(i);
			}
		}
		// The scope is popped before the result is built, so locals made in this block are not
		// visible to the caller.
		n1.popScope();
		f1.setValue(new Value2(this.engine, c2.selectOutput()));
		return i;
	}

	/**
	 * Operand l[0] is the destination and l[1] the source. The pairs 20/26 through 25/31 assign,
	 * add, subtract, multiply, divide and take the modulo. 32 gathers every operand in l into a
	 * list. The result goes into f1 and is then stored through the destination's type. Returns 0
	 * on success and 1 on an unknown operator or destination.
	 */
	private int applyOperator(int flags_, ShellState f1, List l, Timeline t1, ScopeStack2 n1) {
		ShellState f2 = (ShellState) t1.getItems().get(((Integer) l.get(0)).intValue());
		ShellState f3 = (ShellState) t1.getItems().get(((Integer) l.get(1)).intValue());
		switch (flags_) {
			case 20:
			case 26:
				f1.setValue(evaluate(f3, t1, n1));
				break;
			case 21:
			case 27:
				f1.setValue(evaluate(f2, t1, n1).add(evaluate(f3, t1, n1)));
				break;
			case 22:
			case 28:
				f1.setValue(evaluate(f2, t1, n1).subtract(evaluate(f3, t1, n1)));
				break;
			case 23:
			case 29:
				f1.setValue(evaluate(f2, t1, n1).multiply(evaluate(f3, t1, n1)));
				break;
			case 24:
			case 30:
				f1.setValue(evaluate(f2, t1, n1).divide(evaluate(f3, t1, n1)));
				break;
			case 25:
			case 31:
				f1.setValue(evaluate(f2, t1, n1).modulo(evaluate(f3, t1, n1)));
				break;
			case 32:
				if (collectArguments(f1, l, t1, n1) != 0) {
					return 1;
				}
				break;
			default:
				return 1;
		}
		switch (f2.getType()) {
			// Type 38 is an indexed destination. The container is the operand just before it, so a
			// 38 at index 0 has no container and fails.
			case 38:
				if (((Integer) l.get(0)).intValue() > 0) {
					return applyCompoundAssign((ShellState) t1.getItems().get(((Integer) l.get(0)).intValue() - 1), f2, f1,
							t1, n1);
				}
				return 1;
			case 1024:
				this.engine.registry.setValue(f2.globalName, f1.getValue());
				return 0;
			case 2048:
				n1.setValue(f2.name, f1.getValue());
				return 0;
			default:
				break;
		}
		return 1;
	}

	/**
	 * f1 is the container variable, f2 the indexed operand whose alternate holds the index, and f3
	 * the new value. The container's current value is read, the element is replaced through
	 * assign, and the whole value is stored back. Returns 1 when f1 is neither global (1024) nor
	 * local (2048).
	 */
	private int applyCompoundAssign(ShellState f1, ShellState f2, ShellState f3, Timeline t1, ScopeStack2 n1) {
		Value2 w1 = new Value2(this.engine);
		this.appendArgument(f1, f2.getAlternate(), n1, w1);
		if (w1.getType() == -2) {
			return 1;
		}
		Value2 w3 = this.evaluate(f1, t1, n1);
		w3.assign(w1, f3.getValue());
		switch (f1.getType()) {
			case 1024:
				this.engine.registry.setValue(f1.globalName, w3);
				return 0;
			case 2048:
				n1.setValue(f1.name, w3);
				return 0;
			default:
				return 1;
		}
	}

	/**
	 * _argv and _argc are set in the callee's context before the body runs, and _argc is the item
	 * count of w. When enterCall fails, the result is typed -1 and the returned status is 0.
	 */
	int invoke(ShellState f1, Value2 w, ScopeStack2 n1) {
		int[] status2 = new int[1];
		n1.setValue("_argv", w);
		n1.setValue("_argc", new Value2(this.engine, w.size2()));
		if (this.engine.interpreter.enterCall(this.name)) {
			this.execute(0, f1, n1, -2, status2);
			this.engine.interpreter.leaveCall();
			// The body has already left its value in f1, and the returned status is whatever 16,
			// 17 or 18 no body consumed.
			for (int i = 0; i < this.instructions.size(); i++) {
				((Timeline) this.instructions.get(i)).refreshItems();
			}
			return status2[0];
		}
		f1.getValue().setType(-1);
		return status2[0];
	}

	/**
	 * Flattens every listed operand into one list: items of type-4096 values are added one by one,
	 * other values as single items. Returns 0 in every case.
	 */
	private int collectArguments(ShellState f1, List l, Timeline t1, ScopeStack2 n1) {
		ItemList2 a1 = new ItemList2(this.engine);
		for (Integer k : (List<Integer>) l) {
			int i = k.intValue();
			Value2 w = this.evaluate((ShellState) t1.getItems().get(i), t1, n1);
			if (w.getType() == 4096) {
				for (Item item : (Iterable<Item>) w.getItems()) {
					a1.add(item);
				}
			} else {
				a1.add(new Item(this.engine, w));
			}
		}
		Value2 v = new Value2(this.engine);
		v.setItems(a1);
		f1.setValue(v);
		return 0;
	}

	private int containsValue(Value2 w1, Value2 w2) {
		// The first argument is the needle. Example: "b" and "abc" give 1. A non-text operand on
		// either side gives 0.
		return (w1.isText() && w2.isText() && w2.stringData.indexOf(w1.stringData) != -1) ? 1 : 0;
	}

	private Value2 evaluate(ShellState f1, Timeline t1, ScopeStack2 n1) {
		Value2 w;
		// The type is read once, before resolveVariable may replace the operand's value.
		int flags = f1.getType();
		// Operands made by copyValue for the type-code built-in are resolved here on each read,
		// through resolveVariable and the mask values that resolveName left on earlier operands.
		if (flags == 39 && f1.id == this.engine.functionTable.getTypeCode()) {
			this.resolveVariable(f1, t1);
		}
		// Types below 128 hold an already computed value, and 128 to 132 are literals.
		if (flags < 128) {
			w = f1.getValue();
		} else if (flags <= 132) {
			w = f1.getLiteral();
		} else {
			switch (flags) {
				case 133:
					this.resolveName(f1, t1, n1);
					w = f1.getValue();
					break;
				case 256:
					Value2 w1 = new Value2(this.engine, 4096, 0);
					List l = new ArrayList();
					ValueList2 a1 = new ValueList2(this.engine);
					// A built-in referenced by bare name is called with an empty type-4096
					// argument list and empty format and value lists.
					w = this.engine.functionTable.invoke(f1.id, w1, l, a1, n1, t1.limit, this);
					f1.setValue(w);
					w = f1.getValue();
					break;
				case 512:
					UserFunction function;
					Value2 w1_ = new Value2(this.engine, 4096, 0);
					ScopeStack2 n1_ = new ScopeStack2(this.engine);
					function = (UserFunction) this.engine.functionMap.get(f1.functionName);
					// The user function gets no arguments and a fresh scope. When the name is
					// unknown, the operand keeps whatever value it held.
					if (function != null) {
						function.invoke(f1, w1_, n1_);
					}
					w = f1.getValue();
					break;
				case 1024:
					w = this.engine.registry.getValue(f1.globalName);
					break;
				case 2048:
					w = n1.getValue(f1.name);
					break;
				default:
					this.engine.logger.reportWithValue(2, 16, this.fileName, t1.limit);
					w = new Value2(this.engine);
					break;
			}
		}
		return w;
	}

	/**
	 * Runs the completed buckets in order. Each bucket's count is its destination operand and its
	 * items are operand indexes. The value returned is the last bucket's destination, or operand
	 * 0's value when there are no buckets.
	 */
	Value2 evaluateCall(ScopeStack2 n1, Timeline t1) {
		ShellState f3 = new ShellState(this.engine);
		int dstIndex = 0;
		if (t1.getCompletedCount() > 0) {
			for (Bucket a1 : (List<Bucket>) t1.getCompleted()) {
				dstIndex = a1.count;
				ShellState f1 = (ShellState) t1.getItems().get(dstIndex);
				int dstType = f1.getType();
				// A destination of type 128 or above is a plain value, so it is evaluated and
				// returned at once, and any later buckets are not run.
				if (dstType >= 128) {
					f1.setValue(evaluate(f1, t1, n1));
					return f1.getValue();
				}
				ShellState f2 = (ShellState) t1.getItems().get(((Integer) a1.items.get(0)).intValue());
				if (a1.items.size() >= 2) {
					f3 = (ShellState) t1.getItems().get(((Integer) a1.items.get(1)).intValue());
				} else {
					// With one operand, the shared f3 is reset so the two-operand cases read an
					// empty value.
					f3.reset();
				}
				ErrorReporter logger;
				switch (dstType) {
					case 0:
						if (collectArguments(f1, a1.items, t1, n1) != 0) {
							logger = this.engine.logger;
							logger.reportWithTextValue(2, 33, ",", this.fileName, t1.limit);
							break;
						}
						break;
					case 1:
						f1.setValue(evaluate(f2, t1, n1).add(evaluate(f3, t1, n1)));
						break;
					case 2:
						f1.setValue(evaluate(f2, t1, n1).subtract(evaluate(f3, t1, n1)));
						break;
					case 3:
						f1.setValue(evaluate(f2, t1, n1).multiply(evaluate(f3, t1, n1)));
						break;
					case 4:
						f1.setValue(evaluate(f2, t1, n1).divide(evaluate(f3, t1, n1)));
						break;
					case 5:
						f1.setValue(evaluate(f2, t1, n1).modulo(evaluate(f3, t1, n1)));
						break;
					case 6:
						f1.setValue(evaluate(f2, t1, n1).equalTo(evaluate(f3, t1, n1)));
						break;
					case 7:
						f1.setValue(evaluate(f2, t1, n1).notEqualTo(evaluate(f3, t1, n1)));
						break;
					case 8:
						f1.setValue(evaluate(f2, t1, n1).greaterOrEqual(evaluate(f3, t1, n1)));
						break;
					case 9:
						f1.setValue(evaluate(f2, t1, n1).lessOrEqual(evaluate(f3, t1, n1)));
						break;
					case 10:
						f1.setValue(evaluate(f2, t1, n1).greaterThan(evaluate(f3, t1, n1)));
						break;
					case 11:
						f1.setValue(evaluate(f2, t1, n1).lessThan(evaluate(f3, t1, n1)));
						break;
					case 12:
						// Containment results are forced to type 128 holding the integer 1 or 0.
						f1.getValue().setType(128);
						f1.getValue().setInteger(containsValue(evaluate(f2, t1, n1), evaluate(f3, t1, n1)));
						break;
					case 13:
						f1.getValue().setType(128);
						f1.getValue().setInteger(notContains(evaluate(f2, t1, n1), evaluate(f3, t1, n1)));
						break;
					case 14:
						// Short-circuit or: the second operand is evaluated only when the first is
						// not true, and the result is always the integer 1 or 0.
						if (evaluate(f2, t1, n1).truthValue() > 0) {
							f1.setValue(new Value2(this.engine, 1));
							break;
						}
						if (evaluate(f3, t1, n1).truthValue() > 0) {
							f1.setValue(new Value2(this.engine, 1));
							break;
						}
						f1.setValue(new Value2(this.engine, 0));
						break;
					case 15:
						// Short-circuit and: a false first operand gives 0 without evaluating the
						// second.
						if (evaluate(f2, t1, n1).truthValue() == 0) {
							f1.setValue(new Value2(this.engine, 0));
							break;
						}
						if (evaluate(f3, t1, n1).truthValue() == 0) {
							f1.setValue(new Value2(this.engine, 0));
							break;
						}
						f1.setValue(new Value2(this.engine, 1));
						break;
					case 16:
						if (evaluateReference(f1, a1.items, t1, n1) != 0) {
							logger = this.engine.logger;
							logger.reportWithTextValue(2, 33, "&", this.fileName, t1.limit);
							break;
						}
						break;
					case 17:
						f1.getValue().setType(128);
						// Logical not reads only the second operand.
						f1.getValue().setInteger(evaluate(f3, t1, n1).truthValue() == 0 ? 1 : 0);
						break;
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
						if (applyOperator(f1.getType(), f1, a1.items, t1, n1) != 0) {
							logger = this.engine.logger;
							logger.reportWithTextValue(2, 33, "=", this.fileName, t1.limit);
							break;
						}
						break;
					case 37:
						if (invokeBuiltin(f1, a1.items, t1, n1) != 0) {
							logger = this.engine.logger;
							logger.reportWithValue(2, 33, this.fileName, t1.limit);
							break;
						}
						break;
					case 38:
						if (invokeWithOutputs(f1, a1.items, t1, n1) != 0) {
							logger = this.engine.logger;
							logger.reportWithTextValue(2, 33, ",", this.fileName, t1.limit);
							break;
						}
						break;
					case 39:
						if (copyValue(f1, a1.items, t1, n1) != 0) {
							logger = this.engine.logger;
							logger.reportWithValue(2, 33, this.fileName, t1.limit);
							break;
						}
						break;
					default:
						logger = this.engine.logger;
						// An unknown destination type logs, abandons the remaining buckets and
						// returns a fresh empty value instead of the destination.
						logger.reportWithValue(2, 34, this.fileName, t1.limit);
						return new Value2(this.engine);
				}
			}
		}
		return ((ShellState) t1.getItems().get(dstIndex)).getValue();
	}

	/**
	 * Must run after instructions are added or changed, since execute and findBlockEnd read the
	 * cached bound.
	 */
	final void updateLastIndex() {
		this.lastIndex = this.instructions.size() - 1;
	}

	/**
	 * Builds w2 as a type-4096 index list: w1's items when w1 is type 4096, otherwise w1 as a
	 * single item. With fewer than two items, the separator of variable f1 is appended, or "," for
	 * any other operand. Example: index 3 on a local with separator " " gives [3, " "].
	 */
	private void appendArgument(ShellState f1, Value2 w1, ScopeStack2 n1, Value2 w2) {
		w2.setType(4096);
		switch (w1.getType()) {
			case 4096:
				w2.setItems(w1.getItems());
				break;
			default:
				w2.getItems().add(new Item(this.engine, w1));
				break;
		}
		if (w2.size2() < 2) {
			String str = ",";
			if (f1.getType() == 1024) {
				str = this.engine.registry.getSeparator(f1.globalName);
			} else if (f1.getType() == 2048) {
				str = n1.getSeparator(f1.name);
			}
			w2.getItems().add(new Item(this.engine, str));
		}
	}

	/**
	 * Timeline i yields the collection, operand 0 of i + 1 is the loop variable, and the body
	 * begins at i + 3. Text is split on a delimiter, a list is walked item by item, and any other
	 * value gives no iterations.
	 */
	private void executeLoop(ScopeStack2 n1, OutputBuilder r1, int i, int[] status2) {
		int count;
		String delimiter;

		int i2;
		Timeline t1 = (Timeline) this.instructions.get(i);
		Timeline t2 = (Timeline) this.instructions.get(i + 1);
		Value2 w = this.evaluateCall(n1, t1);
		List list = new ArrayList();
		if (w.isText()) {
			// The delimiter comes from the variable that produced the text. That is operand 0 when it is
			// the only operand, otherwise the last spec's destination, or the operand before it when that
			// destination is an index (38). It falls back to "," when none of these is a variable.
			if (t1.getItemCount() == 1) {
				if (((ShellState) t1.getItems().get(0)).getType() == 1024) {
					delimiter = this.engine.registry.getSeparator(((ShellState) t1.getItems().get(0)).globalName);
				} else if (((ShellState) t1.getItems().get(0)).getType() == 2048) {
					delimiter = n1.getSeparator(((ShellState) t1.getItems().get(0)).name);
				} else {
					delimiter = ",";
				}
			} else {
				ShellState f1 = (ShellState) t1.getItems().get(((Bucket) t1.getCompleted().get(t1.getCompletedCount() - 1)).count);
				if (f1.getType() == 1024) {
					delimiter = this.engine.registry.getSeparator(f1.globalName);
				} else if (f1.getType() == 2048) {
					delimiter = n1.getSeparator(f1.name);
				} else if (f1.getType() == 38) {
					ShellState f2 = (ShellState) t1.getItems().get(((Bucket) t1.getCompleted().get(t1.getCompletedCount() - 1)).count - 1);
					if (f2.getType() == 1024) {
						delimiter = this.engine.registry.getSeparator(f2.globalName);
					} else if (f2.getType() == 2048) {
						delimiter = n1.getSeparator(f2.name);
					} else {
						delimiter = ",";
					}
				} else {
					delimiter = ",";
				}
			}
			// splitInto fills list with the pieces and returns their count. i2 marks that the
			// pieces come from list rather than from the value's items.
			count = this.engine.splitInto(w.getString(), list, delimiter);
			i2 = 1;
		} else if (w.isList()) {
			count = w.size2();
			i2 = 0;
		} else {
			// A count of -1 makes the loop below run zero times.
			count = -1;
			i2 = 0;
		}
		ShellState f1 = new ShellState(this.engine);
		for (int index = 0; index < count; index++) {
			if (i2 != 0) {
				f1.setValue(new Value2(this.engine, (String) list.get(index)));
			} else {
				f1.setValue(new Value2(this.engine, (Item) w.getItems().get(index)));
			}
			// The loop variable is checked on every pass. If it is neither global nor local, the
			// error is logged and the loop ends before the body runs.
			int type = ((ShellState) t2.getItems().get(0)).getType();
			if (type == 1024) {
				this.engine.registry.setValue(((ShellState) t2.getItems().get(0)).globalName, f1.getValue());
			} else if (type == 2048) {
				n1.setValue(((ShellState) t2.getItems().get(0)).name, f1.getValue());
			} else {
				this.engine.logger.reportWithValue(2, 28, this.fileName, t2.limit);
				return;
			}
			// The body starts three past the header and runs as a loop body (-3). f1 is reused to
			// receive its output.
			this.execute(i + 3, f1, n1, -3, status2);
			r1.addNode(f1.getValue());
			// The status codes are handled as in the while loop, but here the caller moves i to
			// the header's cursor afterwards.
			if (status2[0] == 16) {
				status2[0] = 0;
				return;
			} else if (status2[0] == 18) {
				return;
			} else if (status2[0] == 17) {
				status2[0] = 0;
			}
		}
	}

	/**
	 * Indexes operand l[0] by the value of operand l[1]. The index stays in f1's alternate, and
	 * evaluateReference later copies it from a type-38 operand. The result is the container's
	 * slice at the index list built by appendArgument.
	 */
	private int invokeWithOutputs(ShellState f1, List l, Timeline t1, ScopeStack2 n1) {
		ShellState f2 = (ShellState) t1.getItems().get(((Integer) l.get(0)).intValue());
		f1.setAlternate(evaluate((ShellState) t1.getItems().get(((Integer) l.get(1)).intValue()), t1, n1));
		Value2 w = new Value2(this.engine);
		this.appendArgument(f2, f1.getAlternate(), n1, w);
		if (w.getType() == -2) {
			f1.getValue().setType(-1);
			return 1;
		}
		f1.setValue(evaluate(f2, t1, n1).slice(w));
		return 0;
	}

	private int notContains(Value2 w1, Value2 w2) {
		// Returns 1 whenever containsValue gives 0, including when either operand is not text.
		return this.containsValue(w1, w2) == 1 ? 0 : 1;
	}

	// Resolves an embedded "%name" reference by finding its longest known prefix.
	private void resolveName(ShellState f1, Timeline t1, ScopeStack2 n1) {
		String s1 = f1.getLiteral().stringData;
		int matchKind;
		int matchLength;
		// A leading '_' means a local, matched against the scope (kind 0). Otherwise the
		// candidates are a global prefix (kind 1), the longest user function name that s1 starts
		// with (kind 2) and a built-in prefix (kind 3).
		if (s1.charAt(0) != '_') {
			int variableLength = this.engine.registry.matchedPrefixLength(s1);
			matchLength = 0;
			for (Map.Entry entry : (Set<Map.Entry>) this.engine.functionMap.entrySet()) {
				UserFunction function = (UserFunction) entry.getValue();
				if (s1.indexOf(function.name) == 0 && matchLength < function.nameLength) {
					matchLength = function.nameLength;
				}
			}
			// A user function wins only when it is strictly longer than the variable match, so a
			// tie goes to the variable.
			if (matchLength > variableLength) {
				matchKind = 2;
			} else {
				matchLength = variableLength;
				matchKind = 1;
			}
			// Built-in names are searched only when matchLength is below builtinCount(), and a
			// built-in replaces the match only when it is strictly longer.
			if (matchLength < this.engine.functionTable.builtinCount()) {
				int builtinLength = this.engine.functionTable.findFunctionIndexByPrefix(s1, matchLength);
				if (builtinLength > matchLength) {
					matchKind = 3;
					matchLength = builtinLength;
				}
			}
		} else {
			matchLength = n1.getMatchingPrefixLength(s1);
			matchKind = 0;
		}
		if (matchLength != 0) {
			int length = s1.length();
			// Function names may be followed by a parenthesized argument list
			if (matchKind >= 2) {
				// The scan starts one past the name, skipping the '(' right after it. No '(' there
				// or an unbalanced argument list leaves matchLength unchanged.
				int i = matchLength + 1;
				int depth = 1;
				for (; i < length; i++) {
					depth = ((s1.charAt(i) == '(') ? 1 : 0) - ((s1.charAt(i) == ')') ? 1 : 0) + depth;
					if (depth == 0) {
						break;
					}
				}
				if (depth == 0 && s1.charAt(matchLength) == '(') {
					matchLength = i + 1;
				}
			}
			// Include trailing index brackets
			int i = matchLength + 1;
			int depth = 1;
			while (i < length && (depth != 0 || s1.charAt(i) == '[')) {
				depth = ((s1.charAt(i) == '[') ? 1 : 0) - ((s1.charAt(i) == ']') ? 1 : 0) + depth;
				i++;
			}
			if (depth == 0 && s1.charAt(matchLength) == '[') {
				matchLength = i;
			}
			String prefix = s1.substring(0, matchLength);
			String suffix = s1.substring(matchLength, s1.length());
			Timeline newInstruction = new Timeline(this.engine, 32, t1.limit);
			// The prefix is compiled as its own statement in a fresh kind-32 Timeline. On failure,
			// the operand keeps the original text with its '%' restored.
			int rc = this.engine.parser.compileStatement(prefix, newInstruction, this.fileName, t1.limit);
			if (rc != 0) {
				f1.setValue(new Value2(this.engine, "%" + s1));
				f1.setMask(new Value2(this.engine, "%" + s1));
				return;
			}
			String word = this.evaluateCall(n1, newInstruction).getString();
			// The mask keeps only the resolved word without the suffix, and resolveVariable later
			// reads it for back-references.
			f1.setMask(new Value2(this.engine, word));
			f1.setValue(new Value2(this.engine, word + suffix));
			return;
		}
		f1.setValue(new Value2(this.engine, "%" + s1));
		f1.setMask(new Value2(this.engine, "%" + s1));
	}

	/**
	 * Operand l[0] names a user function in functionMap, not a table built-in. The remaining
	 * operands are evaluated and flattened into the argument list, and the function runs in a
	 * fresh scope. Returns -1 for an unknown name, 1 when the new scope is empty or a write-back
	 * fails, and 0 otherwise.
	 */
	private int invokeBuiltin(ShellState f1, List l, Timeline t1, ScopeStack2 n1) {
		Iterator it = l.iterator();
		if (it.hasNext()) {
			String name = ((ShellState) t1.getItems().get(((Integer) it.next()).intValue())).functionName;
			Value2 w1 = new Value2(this.engine, 4096, 0);
			while (it.hasNext()) {
				Value2 w = this.evaluate((ShellState) t1.getItems().get(((Integer) it.next()).intValue()), t1, n1);
				if (w.getType() == 4096) {
					Iterator items = w.getItems().iterator();
					while (items.hasNext()) {
						w1.getItems().add((Item) items.next());
					}
				} else {
					w1.getItems().add(new Item(this.engine, w));
				}
			}
			ScopeStack2 n2 = new ScopeStack2(this.engine);
			UserFunction function = (UserFunction) this.engine.functionMap.get(name);
			if (function == null) {
				return -1;
			}
			function.invoke(f1, w1, n2);
			ShellSlot r = n2.getFirstEntry();
			if (r == null) {
				return 1;
			}
			// The first entry of the callee's scope supplies the values written back, one item per
			// argument position.
			Value2 w2 = r.getState();
			int i = -1;
			it = l.iterator();
			it.next();
			int error = 0;
			// Write values of by-reference arguments back to the caller's variables
			while (it.hasNext()) {
				// i counts argument operands from 0, so item i matches operand i only when no
				// earlier argument spread into several items.
				int arg = ((Integer) it.next()).intValue();
				i++;
				// Type 16 marks an argument made by evaluateReference. Its target variable is the
				// operand right after it, and an alternate other than -1 means an indexed write
				// through applyCompoundAssign.
				if (((ShellState) t1.getItems().get(arg)).getType() == 16) {
					ShellState f2 = new ShellState(this.engine);
					f2.setValue(new Value2(this.engine, (Item) w2.getItems().get(i)));
					if (((ShellState) t1.getItems().get(arg)).getAlternate().getType() != -1) {
						error += this.applyCompoundAssign(
								(ShellState) t1.getItems().get(arg + 1),
								(ShellState) t1.getItems().get(arg), f2, t1, n1);
					} else {
						switch (((ShellState) t1.getItems().get(arg + 1)).getType()) {
							case 1024:
								this.engine.registry.setValue(((ShellState) t1.getItems().get(arg + 1)).globalName, f2.getValue());
								break;
							case 2048:
								n1.setValue(((ShellState) t1.getItems().get(arg + 1)).name, f2.getValue());
								break;
						}
					}
				}
			}
			if (error > 0) {
				return 1;
			}
			return 0;
		}
		return 1;
	}

	/**
	 * Operand l[0]'s id selects a table built-in, and the remaining operands are its arguments.
	 * They are kept three ways: flattened into w1, unflattened in a1, and as their operands in
	 * formats. Returns 1 only when l is empty.
	 */
	private int copyValue(ShellState f1, List l, Timeline t1, ScopeStack2 n1) {
		Iterator it = l.iterator();
		if (it.hasNext()) {
			int argc = ((Integer) it.next()).intValue();
			int function = ((ShellState) t1.getItems().get(argc)).id;
			Value2 w1 = new Value2(this.engine, 4096, 0);
			List formats = new LinkedList();
			ValueList2 a1 = new ValueList2(this.engine);
			while (it.hasNext()) {
				int i = ((Integer) it.next()).intValue();
				Value2 w = this.evaluate((ShellState) t1.getItems().get(i), t1, n1);
				if (w.getType() == 4096) {
					Iterator items = w.getItems().iterator();
					while (items.hasNext()) {
						w1.getItems().add((Item) items.next());
					}
				} else {
					w1.getItems().add(new Item(this.engine, w));
				}
				a1.add(w);
				formats.add(((ShellState) t1.getItems().get(i)));
			}
			// The type-code built-in (%[n]) is not invoked. Instead pushFirstArgument stores argc - 2
			// and the first argument, so a name operand at index 5 gives 3, and the operand takes the
			// function id, by which evaluate resolves it.
			if (function == this.engine.functionTable.getTypeCode()) {
				f1.id = function;
				pushFirstArgument(argc - 2, f1, w1, t1);
				return 0;
			}
			f1.setValue(this.engine.functionTable.invoke(function, w1, formats, a1, n1, t1.limit, this));
			return 0;
		}
		return 1;
	}

	/**
	 * Copies the value of operand l[1] into f1. For an indexed (38) operand it also copies the
	 * index alternate so invokeBuiltin can write back into that element. Otherwise the alternate
	 * is set to -1 to mark a plain variable.
	 */
	private int evaluateReference(ShellState f1, List l, Timeline t1, ScopeStack2 n1) {
		int which = ((Integer) l.get(1)).intValue();
		ShellState f2 = (ShellState) t1.getItems().get(which);
		f1.setValue(evaluate(f2, t1, n1));
		if (f2.getType() == 38) {
			f1.setAlternate(f2.getAlternate());
		} else {
			f1.getAlternate().setType(-1);
		}
		return 0;
	}

	/**
	 * Stores type as f1's value and the first argument item as its alternate, the pair that
	 * resolveVariable reads. With no arguments it logs and marks both as -1, so resolveVariable
	 * later does nothing.
	 */
	private void pushFirstArgument(int type, ShellState f1, Value2 w, Timeline t1) {
		int size = w.size2();
		if (size > 0) {
			f1.setValue(new Value2(this.engine, type));
			f1.setAlternate(new Value2(this.engine, (Item) w.getItems().get(0)));
			return;
		}
		this.engine.logger.reportWithValue(2, 90, this.fileName, t1.limit);
		f1.getValue().setType(-1);
		f1.getAlternate().setType(-1);
	}

	/**
	 * Walks back from operand min(items - 1, value) and counts type-133 operands. The one at the
	 * alternate's distance, where 0 is the nearest, supplies its mask alias. Example: value 3 and
	 * distance 1, with 133s at 3 and 1, takes operand 1. A non-numeric or negative distance, or
	 * too few matches, leaves f1 unchanged.
	 */
	private void resolveVariable(ShellState f1, Timeline t1) {
		if (f1.getAlternate().isNumeric()) {
			int distance = f1.getAlternate().getInt();
			if (distance >= 0) {
				int count = Math.min(t1.getItems().size() - 1, f1.getValue().getInt());
				while (count >= 0) {
					if (((ShellState) t1.getItems().get(count)).getType() == 133) {
						if (distance == 0) {
							f1.setValue(((ShellState) t1.getItems().get(count)).getMaskAlias());
							return;
						}
						distance--;
					}
					count--;
				}
			}
		}
	}
}
