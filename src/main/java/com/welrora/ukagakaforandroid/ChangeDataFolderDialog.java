/*
 * Asks the user to confirm changing the data folder and, on yes, opens DataPathDialog with the
 * current folder. The folder is kept in a field and also in the fragment arguments. When the field
 * is empty after the fragment is recreated, onCreateDialog reloads it from the arguments.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import java.io.File;

public class ChangeDataFolderDialog extends DialogFragment {

	Context context = null;
	File dataFolder = null;

	/**
	 * インスタンス初期化を行う。
	 */
	public static ChangeDataFolderDialog newInstance(Context context, File dataFolder) {

		ChangeDataFolderDialog dialog = new ChangeDataFolderDialog();
		dialog.context = context;
		dialog.dataFolder = dataFolder;
		Bundle args = new Bundle();
		// File is Serializable, so the folder can be stored in the arguments bundle.
		args.putSerializable("dataFolder", dataFolder);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * ダイアログ生成を行う。
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The builder uses the current activity, so it also works after the fragment is recreated.
		context = getActivity();
		if (dataFolder == null && getArguments() != null) {
			dataFolder = (File) getArguments().getSerializable("dataFolder");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.pref_title_confirmation);
		builder.setMessage(R.string.pref_message_confirm_changedatafolder);
		builder.setNegativeButton(android.R.string.no, new ChangeDataFolderNoListener(this));
		builder.setPositiveButton(android.R.string.yes, new ChangeDataFolderYesListener(this));
		return builder.create();
	}

}
