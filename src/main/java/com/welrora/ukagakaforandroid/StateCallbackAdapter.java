/*
 * Bridges balloon touches to the script player: press pauses it, release resumes it, a double tap
 * refreshes its views and a single tap does nothing.
 */
package com.welrora.ukagakaforandroid;

class StateCallbackAdapter implements BalloonTouchCallback {
    final ScriptPlayer shell;

    StateCallbackAdapter(ScriptPlayer target) {
        shell = target;
    }

    @Override
    public void onTouchDown() {
        shell.paused = true;
    }

    @Override
    public void onTouchUp() {
        shell.paused = false;
    }

    @Override
    public void onDoubleTap() {
        // 2回タップイベント
        shell.updateViews();
    }

    @Override
    public void onSingleTap() {
        // 1回タップイベント
    }
}
