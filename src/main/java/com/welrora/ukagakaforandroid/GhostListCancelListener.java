/*
 * Closes the ghost list when its cancel button is pressed; it dismisses the DialogInterface passed
 * in, not the stored fragment.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class GhostListCancelListener implements DialogInterface.OnClickListener {
    final GhostListDialog dialog;
    GhostListCancelListener(GhostListDialog paramGhostListDialog) {
        dialog = paramGhostListDialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
