/*
 * Opens a LongPressDialog for each long-press event, passing scope, collision and coordinates,
 * under the tag "onlongpressdialog".
 */
package com.welrora.ukagakaforandroid;

class LongPressDialogListener implements EventListener {
    final UkagakaForAndroid activity;

    LongPressDialogListener(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void onEvent(int scope, String collision, int x, int y) {
        LongPressDialog.newInstance(scope, collision, x, y).show(this.activity.getFragmentManager(), "onlongpressdialog");
    }
}
