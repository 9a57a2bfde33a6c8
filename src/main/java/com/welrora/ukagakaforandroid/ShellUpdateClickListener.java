/*
 * Button handler for a ReadmeDialog that dismisses the dialog and asks the hosting activity to
 * confirm deleting the ghost with the dialog's shellId.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.DialogInterface;

class ShellUpdateClickListener implements DialogInterface.OnClickListener {
    final ReadmeDialog owner;

    ShellUpdateClickListener(ReadmeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Activity activity = owner.getActivity();
        // Nothing happens if the dialog is no longer attached.
        if (activity != null) {
            ((UkagakaForAndroid) activity).confirmDeleteGhost(owner.shellId);
        }
    }
}
