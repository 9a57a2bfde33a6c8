/*
 * Button handler for the long-press dialog: it closes the dialog, then sends a wheel-down event
 * with the scope, collision and point stored on that dialog.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class LongPressWheelDown1Listener implements View.OnClickListener {
    final LongPressDialog dialog;

    LongPressWheelDown1Listener(LongPressDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        ((UkagakaForAndroid)dialog.getActivity()).dispatchMouseEvent(UkagakaForAndroid.MOUSE_WHEEL_DOWN, dialog.scope, dialog.collision,
                                                                     dialog.x, dialog.y);
    }
}
