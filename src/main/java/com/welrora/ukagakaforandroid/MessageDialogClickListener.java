/*
 * Handles OK in MessageDialogFragment: it closes the dialog and, if a callback was set, passes it
 * the fragment's selectedIndex. Fragments made by create have no callback, so nothing is reported
 * for them.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class MessageDialogClickListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;
    MessageDialogClickListener(MessageDialogFragment paramFragment) {
        dialog = paramFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(MessageDialogClickListener.this.dialog.callback != null) {
            MessageDialogClickListener.this.dialog.callback.onIndexSelected(MessageDialogClickListener.this.dialog.selectedIndex);
        }
    }
}
