/*
 * Negative button of the nar selection dialog: it just closes the dialog without installing
 * anything.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class NarCancelListener implements DialogInterface.OnClickListener {
    final NarSelectDialog owner;
    NarCancelListener(NarSelectDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
