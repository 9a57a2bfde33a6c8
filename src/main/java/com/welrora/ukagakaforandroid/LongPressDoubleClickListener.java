/*
 * Button handler for the long-press dialog: it closes the dialog, then sends a double-click event
 * with the scope, collision and point stored on that dialog.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class LongPressDoubleClickListener implements View.OnClickListener {
    final LongPressDialog dialog;

    LongPressDoubleClickListener(LongPressDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        ((UkagakaForAndroid)dialog.getActivity()).dispatchMouseEvent(UkagakaForAndroid.MOUSE_DOUBLE_CLICK, dialog.scope, dialog.collision,
                                                                     dialog.x, dialog.y);
    }
}
