package com.welrora.ukagakaforandroid;

import android.view.View;

/**
 * Only dismisses the dialog and sends code 60 with its scope, collision and x, y; the host activity
 * must be a UkagakaForAndroid.
 */
class LongPressAction60Listener implements View.OnClickListener {
    final LongPressDialog dialog;

    LongPressAction60Listener(LongPressDialog longPressDialog) {
        this.dialog = longPressDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        ((UkagakaForAndroid) this.dialog.getActivity()).dispatchMouseEvent(UkagakaForAndroid.MOUSE_MIDDLE_CLICK, this.dialog.scope, this.dialog.collision, this.dialog.x, this.dialog.y);
    }
}
