/*
 * The list's positive button asks the hosting UkagakaForAndroid activity to show its more-ghosts
 * dialog, passing 1; AlertDialog closes the list itself.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class GhostListMoreListener implements DialogInterface.OnClickListener {
    final GhostListDialog dialog;
    GhostListMoreListener(GhostListDialog paramGhostListDialog) {
        dialog = paramGhostListDialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((UkagakaForAndroid) this.dialog.getActivity()).showMoreGhostDialog(1);
    }
}
