/*
 * Toggles the shared view flipper between its first child and the next one, choosing the slide
 * direction to match.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

/**
 * Slides the ghost list in, or back out when it is already shown.
 */
class GhostListButtonListener implements View.OnClickListener {
    final UkagakaForAndroidForward forward;

    GhostListButtonListener(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    @Override
    public void onClick(View view) {
        // The animations are set before every move because the fling listener changes the same
        // flipper's animations.
        if (this.forward.flipper.getDisplayedChild() == 0) {
            this.forward.flipper.setInAnimation(this.forward.slideInFromRight);
            this.forward.flipper.setOutAnimation(this.forward.slideOutToLeft);
            this.forward.flipper.showNext();
        } else {
            this.forward.flipper.setInAnimation(this.forward.slideInFromLeft);
            this.forward.flipper.setOutAnimation(this.forward.slideOutToRight);
            this.forward.flipper.showPrevious();
        }
    }
}
