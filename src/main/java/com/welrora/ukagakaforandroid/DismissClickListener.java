/*
 * Dialog button handler that closes the dialog on any press, whichever button index it receives.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener{

    final GhostSiteDialogFragment fragment;

    DismissClickListener(GhostSiteDialogFragment frag){
        this.fragment = frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
