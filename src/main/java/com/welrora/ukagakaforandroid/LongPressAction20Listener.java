package com.welrora.ukagakaforandroid;

import android.view.View;

/**
 * Only dismisses the dialog and sends code 20 with its scope, collision and x, y; the host activity
 * must be a UkagakaForAndroid.
 */
class LongPressAction20Listener implements View.OnClickListener {
    final LongPressDialog dialog;

    LongPressAction20Listener(LongPressDialog longPressDialog) {
        this.dialog = longPressDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        ((UkagakaForAndroid) this.dialog.getActivity()).dispatchMouseEvent(UkagakaForAndroid.MOUSE_STROKE, this.dialog.scope, this.dialog.collision, this.dialog.x, this.dialog.y);
    }
}
