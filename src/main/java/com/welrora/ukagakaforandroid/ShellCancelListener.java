/*
 * Negative button of the shell list dialog: it only closes the dialog.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class ShellCancelListener implements DialogInterface.OnClickListener {
    final ShellListDialog owner;
    ShellCancelListener(ShellListDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
