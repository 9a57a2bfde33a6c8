/*
 * Delayed callback posted by DelayTimer that clears its pending flag when the delay ends.
 */
package com.welrora.ukagakaforandroid;

class DelayTimerResetter implements java.lang.Runnable {
	final DelayTimer timer;

	DelayTimerResetter(DelayTimer timer) {
		this.timer = timer;
	}

	@Override
	public void run() {
		timer.pending = false;
	}
}
