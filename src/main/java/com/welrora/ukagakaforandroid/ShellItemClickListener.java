/*
 * Handles a tap on a row of the shell list. When the readme file exists it opens the shell's
 * readme dialog, otherwise a dialog with the shell's name and path, and it closes the list either
 * way.
 */
package com.welrora.ukagakaforandroid;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class ShellItemClickListener implements AdapterView.OnItemClickListener {
    final ShellListDialog owner;
    ShellItemClickListener(ShellListDialog parent) {
        owner = parent;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int whichItem, long id) {
        // Ignores positions past the shell map's size.
        if (whichItem < owner.shells.size()) {
            // The row shows a path, but the readme is looked up by the name at the same index,
            // since both arrays are filled in the same order.
            File readmeFile = owner.source.getReadmeFile(owner.shellNames[whichItem]);
            if (readmeFile.exists()) {
                ShellReadmeDialogFragment dialog = ShellReadmeDialogFragment.newInstance(readmeFile, owner.shellNames[whichItem]);
                dialog.show(owner.getFragmentManager(), "readmedialogshell");
                // The list dialog is closed only after the new dialog is shown, and only if it was
                // created.
                if(owner.dialog != null) {
                    owner.dialog.dismiss();
                }
            }else {
                NoReadmeDialog dialog = NoReadmeDialog.newInstance(owner.shellNames[whichItem],owner.shellPaths[whichItem]);
                dialog.show(owner.getFragmentManager(), "noreadmeshell");
                if(owner.dialog != null) {
                    owner.dialog.dismiss();
                }
            }
        }
    }
}
