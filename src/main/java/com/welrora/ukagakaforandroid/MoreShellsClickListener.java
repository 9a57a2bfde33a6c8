/*
 * Positive button of the shell list: it asks the host activity, which must be UkagakaForAndroid,
 * to show its further-shells dialog with argument 1.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class MoreShellsClickListener implements DialogInterface.OnClickListener {
    final ShellListDialog owner;
    MoreShellsClickListener(ShellListDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((UkagakaForAndroid) owner.getActivity()).showMoreShellDialog(1);
    }
}
