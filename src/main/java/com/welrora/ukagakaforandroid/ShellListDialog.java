/*
 * Dialog listing a ghost's shells, built from the name-to-path map the ghost returns. It fills
 * parallel arrays of names and paths that the row-tap listener reads by index. It also keeps the
 * created dialog so that listener can close it. The positive button opens further shells and the
 * negative one closes the list.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
/**
 * シェル一覧ダイアログ
 */
public class ShellListDialog extends android.app.DialogFragment{

    // Set only through newInstance, and null after system recreation.
    Ghost source = null;
    Map shells = null;
    String[] shellNames = null;
    String[] shellPaths = null;
    AlertDialog dialog = null;

    public static ShellListDialog newInstance(Ghost shellSource) {
        ShellListDialog f = new ShellListDialog();
        f.source = shellSource;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (source == null) {
            // Recreated by the system, the list has no ghost to read, so it closes.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        shells = source.getShellNames();
        // Both arrays share one index: entry k holds the k-th key and its value in the map's
        // iteration order.
        shellNames = new String[shells.size()];
        shellPaths = new String[shells.size()];
        int shellnum = 0;
        for(Iterator i = shells.keySet().iterator();i.hasNext();){
            String key = (String)i.next();
            shellNames[shellnum] = key;
            shellPaths[shellnum] = (String)shells.get(key);
            shellnum++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.list_shell_btn_text)
            .setPositiveButton(R.string.more_shells_btn_text, new MoreShellsClickListener(this))
            .setNegativeButton(android.R.string.cancel, new ShellCancelListener(this));
        ListView lv = new ListView(getActivity());
        // Rows display the paths, not the names.
        ListAdapter la = new TextArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, shellPaths);
        lv.setAdapter(la);
        lv.setOnItemClickListener(new ShellItemClickListener(this));
        builder.setView(lv);
        // Kept so the item listener can dismiss the list after opening a readme dialog.
        this.dialog = builder.create();
        return this.dialog;
    }
}
