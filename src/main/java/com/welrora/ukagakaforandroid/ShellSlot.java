package com.welrora.ukagakaforandroid;

/**
 * Activating a slot always starts it on a fresh state, while deactivating leaves the last state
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
	 * このスロットがアクティブか、そうでないか
	 */
	private boolean active;

	public ShellSlot(final AyaEngine pman, final String aname) {
		owner = pman;
		name = aname;
		separator = ",";
		state = new Value2(owner);
		active = false;
	}

	final void deactivate() {
		active = false;
	}

	final void activate() {
		active = true;
		state = new Value2(owner);
	}

	final boolean isActive() {
		return active;
	}

	final Value2 getState() {
		return state;
	}

	final Value2 getCurrentState() {
		return getState();
	}

}
