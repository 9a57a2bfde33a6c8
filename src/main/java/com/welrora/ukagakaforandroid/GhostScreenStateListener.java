package com.welrora.ukagakaforandroid;

class GhostScreenStateListener implements BalloonTouchCallback {
    final ConvertTaskFactory owner;

    GhostScreenStateListener(ConvertTaskFactory owner) {
        this.owner = owner;
    }

    @Override
    public void onTouchDown() {
        owner.touchActive = true;
    }

    @Override
    public void onTouchUp() {
        owner.touchActive = false;
    }

    @Override
    public void onSingleTap() {
        // The preference decides which tap closes the balloon. Single and double tap are
        // exclusive, so exactly one of them does.
        if (!AppPreferences.isDoubleTapCloseBalloon()) {
            owner.dismissBalloon();
        }
    }

    @Override
    public void onDoubleTap() {
        if (AppPreferences.isDoubleTapCloseBalloon()) {
            owner.dismissBalloon();
        }
    }
}
