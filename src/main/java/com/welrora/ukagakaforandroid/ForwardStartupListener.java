/*
 * Lifecycle callback for the forward service. Stop detaches the player's listener and stops the
 * service, refresh detaches it and rebuilds the ghost list, and start does nothing.
 */
package com.welrora.ukagakaforandroid;

class ForwardStartupListener implements LifecycleCallback {
    final UkagakaForAndroidForward forward;

    ForwardStartupListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        this.forward.player.setStateListener(null);
        this.forward.stopSelf();
    }

    @Override
    public void onRefresh() {
        this.forward.player.setStateListener(null);
        this.forward.refreshGhostList();
    }
}
