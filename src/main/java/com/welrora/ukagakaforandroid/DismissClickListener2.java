/*
 * Button handler that dismisses the clicked dialog, holding a reference to the ReadmeDialog that
 * created it.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {
    final ReadmeDialog owner;

    DismissClickListener2(ReadmeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
