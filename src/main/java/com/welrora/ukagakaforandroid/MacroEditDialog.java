package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * マクロ登録ダイアログ
 */
public class MacroEditDialog extends android.app.DialogFragment{

    AlertDialog dialog = null;
    View anchorView = null;
    String[] macros;
    EditText macroField1;
    EditText macroField2;
    EditText macroField3;
    EditText macroField4;
    EditText macroField5;

    /**
     * The argument bundle stays empty; anchor and keys live in fields, and the keys also in the
     * saved state. macroKeys needs at least five entries, and this same array is written on save.
     */
    public static MacroEditDialog newInstance(View anchor, String[] macroKeys) {
        MacroEditDialog f = new MacroEditDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        f.anchorView = anchor;
        f.macros = macroKeys;
        return f;
    }

    /**
     * Needs anchorView and macros set first; macros[0] to macros[4] fill fields 1 to 5.
     */
    private void bindFields(){
        macroField1 = (EditText)anchorView.findViewById(R.id.editText_Macro01);
        macroField2 = (EditText)anchorView.findViewById(R.id.editText_Macro02);
        macroField3 = (EditText)anchorView.findViewById(R.id.editText_Macro03);
        macroField4 = (EditText)anchorView.findViewById(R.id.editText_Macro04);
        macroField5 = (EditText)anchorView.findViewById(R.id.editText_Macro05);
        macroField1.setText(macros[0]);
        macroField2.setText(macros[1]);
        macroField3.setText(macros[2]);
        macroField4.setText(macros[3]);
        macroField5.setText(macros[4]);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (anchorView == null) {
            // Recreated by the system: the layout is inflated again and the keys are read back.
            anchorView = View.inflate(getActivity(), R.layout.setmacro, null);
            macros = savedInstanceState.getStringArray("macros");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_registermacro)
            .setPositiveButton(R.string.button_register, new MacroSaveListener(this))
            .setNegativeButton(android.R.string.cancel, new MacroCancelListener(this))
            .setView(anchorView);
        // Fields are bound from anchorView before the dialog exists, since they only need the
        // view.
        bindFields();
        this.dialog = builder.create();
        return this.dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("macros", macros);
        super.onSaveInstanceState(outState);
    }
}
