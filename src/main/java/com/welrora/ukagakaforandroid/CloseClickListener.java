/*
 * Button handler for the shell readme dialog that only dismisses the clicked dialog, keeping a
 * reference to its fragment.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
    final ShellReadmeDialogFragment owner;

    CloseClickListener(ShellReadmeDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
