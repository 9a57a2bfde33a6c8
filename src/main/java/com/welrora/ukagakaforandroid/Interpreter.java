package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Call-depth guard of the AyaEngine: every user function call pushes its name, and a call past the
 * depth limit (the fncdepth setting) is refused.
 */
class Interpreter {
	final AyaEngine owner;
	private int callDepth;
	private List names;

	Interpreter(AyaEngine owner) {
		this.owner = owner;
		this.callDepth = 32;
		this.names = new ArrayList();
	}

	/**
	 * Pushes a frame for the named function; returns false, pushing nothing, when the stack
	 * already holds callDepth frames.
	 */
	final boolean pmatchCaseExact(String name) {
		if (names.size() >= callDepth) {
			return false;
		}
		names.add(name);
		return true;
	}

	/**
	 * Pops the frame pushed by the last successful pmatchCaseExact.
	 */
	final void shutdown() {
		if (names.size() > 0) {
			names.remove(names.size() - 1);
		}
	}

	final int getCallDepth() {
		return callDepth;
	}

	final void setCallDepth(int depth) {
		callDepth = depth;
	}

	/**
	 * Clears the call stack before each load, request and unload.
	 */
	final void resetScopes() {
		names.clear();
	}

	/**
	 * The names of the functions on the call stack, outermost first.
	 */
	final List getSymbolNames() {
		return new ArrayList(names);
	}
}
