/*
 * Closes the long-press dialog without dispatching any mouse event.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;

class LongPressCancelListener implements View.OnClickListener {
    final LongPressDialog dialog;

    LongPressCancelListener(LongPressDialog longPressDialog) {
        this.dialog = longPressDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
