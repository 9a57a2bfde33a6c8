/*
 * Starts a ghost scan on the activity. It is run through runOnUiThread when a refresh is
 * requested.
 */
package com.welrora.ukagakaforandroid;

class ShellRefreshRunnable implements Runnable {
    final UkagakaForAndroid activity;

    ShellRefreshRunnable(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void run() {
        this.activity.startGhostScan();
    }
}
