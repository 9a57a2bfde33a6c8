/*
 * Handles the OK button shown in directory-only mode: it closes the browser dialog and asks the
 * hosting UkagakaForAndroid activity to install from the folder the dialog was showing.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class FileBrowserOkListener implements android.content.DialogInterface.OnClickListener {
    final FileBrowserDialog dialog;
    FileBrowserOkListener(FileBrowserDialog paramFileBrowserDialog) {
        dialog = paramFileBrowserDialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
        final UkagakaForAndroid act = (UkagakaForAndroid) FileBrowserOkListener.this.dialog
                .getActivity();
        act.installGhostFile(FileBrowserOkListener.this.dialog.currentDir);
    }
}
