/*
 * Positive button of the macro dialog: it copies the five text fields into the dialog's key array
 * in order, hands that array to the host activity to persist, then closes the dialog.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class MacroSaveListener implements DialogInterface.OnClickListener {
    final MacroEditDialog owner;
    MacroSaveListener(MacroEditDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.macros[0] = owner.macroField1.getText().toString();
        owner.macros[1] = owner.macroField2.getText().toString();
        owner.macros[2] = owner.macroField3.getText().toString();
        owner.macros[3] = owner.macroField4.getText().toString();
        owner.macros[4] = owner.macroField5.getText().toString();
        ((UkagakaForAndroid) owner.getActivity()).saveMacroKeys(owner.macros);
        dialog.dismiss();
    }
}
