/*
 * Relays balloon touches to a ScriptPlayer: a held touch sets its noDelay flag until release, and
 * the double-tap preference decides whether a single tap or a double tap closes its balloons.
 */
package com.welrora.ukagakaforandroid;

class TouchCallbackImpl implements BalloonTouchCallback {
    final ScriptPlayer owner;

    TouchCallbackImpl(ScriptPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onTouchDown() {
        owner.noDelay = true;
    }

    @Override
    public void onTouchUp() {
        owner.noDelay = false;
    }

    @Override
    public void onSingleTap() {
        if (!AppPreferences.isDoubleTapCloseBalloon()) {
            owner.closeBalloons();
        }
    }

    @Override
    public void onDoubleTap() {
        if (AppPreferences.isDoubleTapCloseBalloon()) {
            owner.closeBalloons();
        }
    }
}
