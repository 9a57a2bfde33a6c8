package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Call-depth guard of the AyaEngine: every user function call pushes its name, and a call past the
 * depth limit (the fncdepth setting) is refused.
 */
class Interpreter {
	final AyaEngine owner;
	private int maxCallDepth;
	private List names;

	Interpreter(AyaEngine owner) {
		this.owner = owner;
		this.maxCallDepth = 32;
		this.names = new ArrayList();
	}

	/**
	 * Pushes a frame for the named function; returns false, pushing nothing, when the stack
	 * already holds maxCallDepth frames.
	 */
	final boolean enterCall(String name) {
		if (names.size() >= maxCallDepth) {
			return false;
		}
		names.add(name);
		return true;
	}

	/**
	 * Pops the frame pushed by the last successful enterCall.
	 */
	final void leaveCall() {
		if (names.size() > 0) {
			names.remove(names.size() - 1);
		}
	}

	final int getMaxCallDepth() {
		return maxCallDepth;
	}

	final void setMaxCallDepth(int depth) {
		maxCallDepth = depth;
	}

	/**
	 * Clears the call stack before each load, request and unload.
	 */
	final void clearCalls() {
		names.clear();
	}

	/**
	 * The names of the functions on the call stack, outermost first.
	 */
	final List getCallStack() {
		return new ArrayList(names);
	}
}
