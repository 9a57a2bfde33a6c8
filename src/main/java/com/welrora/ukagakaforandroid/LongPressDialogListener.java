package com.welrora.ukagakaforandroid;

/**
 * Every event opens a new LongPressDialog with the event's arguments, tagged "onlongpressdialog".
 */
class LongPressDialogListener implements EventListener {
    final UkagakaForAndroid activity;

    LongPressDialogListener(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void onEvent(int i, String str, int i2, int i3) {
        LongPressDialog.newInstance(i, str, i2, i3).show(this.activity.getFragmentManager(), "onlongpressdialog");
    }
}
