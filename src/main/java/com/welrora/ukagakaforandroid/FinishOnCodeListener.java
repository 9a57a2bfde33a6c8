/*
 * Finishes the activity when index 42 is selected and ignores every other index.
 */
package com.welrora.ukagakaforandroid;

class FinishOnCodeListener implements IndexCallback {
    final UkagakaForAndroid activity;

    FinishOnCodeListener(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void onIndexSelected(int i) {
        if (42 == i) {
            this.activity.finish();
        }
    }
}
