/*
 * Balloon touch callbacks: a held touch sets the owner's immediate flag until release, a single
 * tap refreshes its views, and a double tap does nothing.
 */
package com.welrora.ukagakaforandroid;

class ShellScreenStateListener implements BalloonTouchCallback {
    final SakuraScriptPlayer owner;

    ShellScreenStateListener(SakuraScriptPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onTouchDown() {
        owner.immediate = true;
    }

    @Override
    public void onTouchUp() {
        owner.immediate = false;
    }

    @Override
    public void onSingleTap() {
        owner.updateViews();
    }

    @Override
    public void onDoubleTap() {
    }
}
