/*
 * Install button of the nar selection dialog: it closes the dialog, then passes the name at the
 * recorded index to the host activity.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class NarInstallClickListener implements DialogInterface.OnClickListener {
    final NarSelectDialog owner;
    NarInstallClickListener(NarSelectDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ((InstallRequestListener)owner.getActivity()).onInstall(owner.narNames[owner.selected]);
    }
}
