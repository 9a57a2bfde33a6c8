/*
 * Handles a tap on a row of GhostListDialog: the ghost id at the same index finds its readme
 * through the catalog. An existing readme opens in ReadmeDialog, otherwise NoReadmeDialog2 gets
 * the id and label; either way the list dialog is closed afterwards.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class GhostListItemClickListener implements AdapterView.OnItemClickListener {
    final GhostListDialog dialog;
    GhostListItemClickListener(GhostListDialog paramGhostListDialog) {
        dialog = paramGhostListDialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        // A position past the labels array is ignored, and nothing is shown or closed.
        if(position < dialog.ghostNames.length) {
            final File f = dialog.catalog.getReadme(dialog.ghostIds[position]);
            if(f.exists()) {
                ReadmeDialog.create(f, dialog.ghostIds[position]).show(dialog.getFragmentManager(),
                        "readmedialog");
                if(dialog.dialog != null) {
                    dialog.dialog.dismiss();
                }
            } else {
                NoReadmeDialog2.create(dialog.ghostIds[position], dialog.ghostNames[position])
                        .show(dialog.getFragmentManager(), "noreadme");
                if(dialog.dialog != null) {
                    dialog.dialog.dismiss();
                }
            }
        }
    }
}
