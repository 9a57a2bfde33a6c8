/*
 * Lets the user browse folders one level at a time. Each dialog lists the current folder's parent
 * and its sub-folders, and picking one dismisses it and opens a new instance on that folder. OK
 * passes the folder on display to the Preferences host.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker for the data folder. Tapping a folder (or "..") opens the picker there; OK hands
 * the folder shown to the Preferences activity.
 */
public class DataPathDialog extends DialogFragment implements DialogInterface.OnClickListener {

	Context context = null;
	File currentDir = null;
	File[] entries = null;

	public static DataPathDialog newInstance(Context context, File dir) {
		DataPathDialog dialog = new DataPathDialog();
		dialog.context = context;
		// The folder is kept in a field and also in the arguments, so a fragment the system
		// recreates can restore it.
		dialog.currentDir = dir;
		Bundle args = new Bundle();
		args.putSerializable("dir", dir);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreated by the system (e.g. on rotation), the fragment has only its arguments.
		if (currentDir == null) {
			context = getActivity();
			currentDir = (File) getArguments().getSerializable("dir");
		}
		// Both lists grow in step, so a clicked list position in onClick indexes entries directly.
		List dirs = new ArrayList();
		List labels = new ArrayList();
		if (currentDir.getParentFile() != null) {
			dirs.add(currentDir.getParentFile());
			labels.add("..");
		}
		// listFiles returns null for an unreadable path, which leaves only the ".." entry, or no
		// entries at a root.
		File[] children = currentDir.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File f : children) {
				if (f.isDirectory()) {
					dirs.add(f);
					labels.add(f.getName() + "/");
				}
			}
		}
		entries = (File[]) dirs.toArray(new File[0]);
		return new AlertDialog.Builder(context)
			.setTitle(currentDir.getAbsolutePath())
			.setItems((String[]) labels.toArray(new String[0]), this)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Dialog button constants are negative, so which >= 0 below means a list item was tapped.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((Preferences) context).setDataFolder(currentDir);
		} else if (which >= 0) {
			newInstance(context, entries[which]).show(getFragmentManager(), "selectdatapath");
		}
	}
}
