/*
 * Button handler for the long-press dialog: it closes the dialog, then sends MOUSE_WHEEL_UP_4X
 * with the scope, collision and point stored on that dialog.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class LongPressWheelUp4Listener implements View.OnClickListener {
    final LongPressDialog dialog;

    LongPressWheelUp4Listener(LongPressDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        ((UkagakaForAndroid)dialog.getActivity()).dispatchMouseEvent(UkagakaForAndroid.MOUSE_WHEEL_UP_4X, dialog.scope, dialog.collision,
                                                                     dialog.x, dialog.y);
    }
}
