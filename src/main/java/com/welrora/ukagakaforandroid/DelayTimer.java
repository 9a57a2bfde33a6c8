package com.welrora.ukagakaforandroid;

import android.os.Handler;

/**
 * A flag that stays pending for delay ms after start(), 500 by default. The Handler binds to the
 * creating thread's Looper.
 */
public class DelayTimer {
	private int delay = 0;
	private Handler handler;
	private Runnable resetTask;
	boolean pending = false;

	public DelayTimer() {
		init(500);
	}

	public DelayTimer(int delay) {
		init(delay);
	}

	private void init(int delay) {
		this.delay = delay;
		handler = new Handler();
		resetTask = new DelayTimerResetter(this);
	}

	/**
	 * Calling start again while pending replaces the earlier reset, so the full delay starts over.
	 */
	public void start() {
		pending = true;
		handler.removeCallbacks(resetTask);
		handler.postDelayed(resetTask, delay);
	}

	public void cancel() {
		if (pending) {
			pending = false;
			handler.removeCallbacks(resetTask);
		}
	}

	public boolean isPending() {
		return pending;
	}

}
