/*
 * Single-choice dialog listing nar names, with install and cancel buttons. Row taps store an index
 * in selected, and the install listener reads that index to pick the name.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListAdapter;

/**
 * nar選択ダイアログ
 */
public class NarSelectDialog extends android.app.DialogFragment{

    String[] narNames = null;
    ListAdapter adapter = null;
    /**
     * Index into narNames, which stays 0 until a row is tapped.
     */
    int selected = 0;

    public NarSelectDialog() {
    }

    public NarSelectDialog(String[] names) {
        narNames = names;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the array constructor sets the names, so when the system recreates the fragment
        // with the empty constructor, they come from the saved state.
        if (narNames == null) {
            narNames = savedInstanceState.getStringArray("narnames");
        }
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dlg_sel_nar_title)
            .setSingleChoiceItems(narNames, -1, new NarChoiceListener(this))
            .setPositiveButton(R.string.dlg_sel_nar_install_text, new NarInstallClickListener(this))
            .setNegativeButton(android.R.string.cancel, new NarCancelListener(this))
            .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("narnames", narNames);
        super.onSaveInstanceState(outState);
    }
}
