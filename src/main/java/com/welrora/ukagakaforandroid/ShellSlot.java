package com.welrora.ukagakaforandroid;

/**
 * Erasing a slot always starts it on a fresh state, while clearErased leaves the last state
 * readable through getState.
 */
class ShellSlot {

	final AyaEngine owner;

	/**
	 * スロットの名称
	 */
	public String name;

	/**
	 * スロットのセパレータ（初期値「,」）
	 */
	public String separator;

	/**
	 * このスロットの状態
	 */
	public Value2 state;

	/**
	 * このスロットが消去されているか
	 */
	private boolean erased;

	public ShellSlot(final AyaEngine pman, final String aname) {
		owner = pman;
		name = aname;
		separator = ",";
		state = new Value2(owner);
		erased = false;
	}

	final void clearErased() {
		erased = false;
	}

	final void erase() {
		erased = true;
		state = new Value2(owner);
	}

	final boolean isErased() {
		return erased;
	}

	final Value2 getState() {
		return state;
	}

	final Value2 getCurrentState() {
		return getState();
	}

}
