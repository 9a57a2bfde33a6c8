/*
 * Button handler for a ReadmeDialog that dismisses the dialog and then calls selectGhost on the
 * hosting activity with the dialog's shellId.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.DialogInterface;

class ShellInstallClickListener implements DialogInterface.OnClickListener {
    final ReadmeDialog owner;

    ShellInstallClickListener(ReadmeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Activity activity = owner.getActivity();
        // Skipped when the dialog is detached and has no activity.
        if (activity != null) {
            ((UkagakaForAndroid) activity).selectGhost(owner.shellId);
        }
    }
}
