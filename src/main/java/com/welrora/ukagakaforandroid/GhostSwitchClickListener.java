/*
 * Positive-button handler for the shell readme dialog: it dismisses the dialog, then asks the
 * hosting activity to switch to the fragment's shellId.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.content.DialogInterface;

class GhostSwitchClickListener implements DialogInterface.OnClickListener {
    final ShellReadmeDialogFragment owner;

    GhostSwitchClickListener(ShellReadmeDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Activity activity = owner.getActivity();
        // getActivity() is null once the fragment is detached, so the switch is skipped then; the
        // cast expects the host to be UkagakaForAndroid.
        if (activity != null) {
            ((UkagakaForAndroid) activity).switchGhostTo(owner.shellId);
        }
    }
}
