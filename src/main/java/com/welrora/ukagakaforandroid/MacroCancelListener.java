/*
 * Negative button of the macro dialog: it only closes the dialog, so edited text is not copied
 * into the macro keys.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class MacroCancelListener implements DialogInterface.OnClickListener {
    final MacroEditDialog owner;
    MacroCancelListener(MacroEditDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
