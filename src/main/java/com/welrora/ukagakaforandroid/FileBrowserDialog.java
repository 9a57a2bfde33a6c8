/*
 * Shows a dialog listing one folder's entries, filtered by FileBrowserFilter and sorted by
 * FileEntry, with a ".." row for the parent on top. Tapping a folder opens a new dialog for it,
 * while tapping a file in ghost or shell mode hands it to the activity's installNarFile or
 * installShellFile; every tap dismisses the current dialog. Settings go both into fields and into
 * the argument bundle so that a fragment rebuilt by the system can restore them in onCreateDialog.
 * In directory-only mode an OK button lets FileBrowserOkListener install from currentDir.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class FileBrowserDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	public FileBrowserDialog() {
		super();
	}

	String[] extensions;
	boolean directoriesOnly;
	File currentDir;
	private FileListAdapter adapter;
	private Context context;
	private String mode;

	/**
	 * Splits t on semicolons and spaces into extensions, e.g. "nar; zip" gives {"nar", "zip"}; a
	 * first pass counts tokens to size the array and a second pass fills it. A null or blank t
	 * leaves extensions null, which the filter treats as accepting every file.
	 */
	public static FileBrowserDialog create(Context c, File d, String t, boolean b, String mode) {
		final FileBrowserDialog frag = new FileBrowserDialog();
		frag.context = c;
		frag.currentDir = d;
		frag.directoriesOnly = b;
		frag.mode = mode;

		if(t != null) {
			final StringTokenizer tk = new StringTokenizer(t, "; ");
			int cnt = 0;
			while(tk.hasMoreTokens()) {
				tk.nextToken();
				cnt++;
			}
			if(cnt == 0) {
				//ignore extensions
			} else {
				frag.extensions = new String[cnt];
				int i = 0;
				final StringTokenizer tk2 = new StringTokenizer(t, "; ");
				while(tk2.hasMoreTokens()) {
					final String ext = tk2.nextToken();
					frag.extensions[i] = ext;
					i++;
				}
			}
		}
		final Bundle args = new Bundle();
		args.putSerializable("dir", d);
		args.putStringArray("extensions", frag.extensions);
		args.putBoolean("directoriesOnly", b);
		args.putString("mode", mode);
		frag.setArguments(args);
		return frag;
	}

	private FileFilter createFilter() {
		return new FileBrowserFilter(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// Fields are empty after the system recreates the fragment, so the values come back from
		// the arguments; a fragment built by create already has them set.
		if(currentDir == null && args != null) {
			currentDir = (File) args.getSerializable("dir");
			extensions = args.getStringArray("extensions");
			directoriesOnly = args.getBoolean("directoriesOnly");
			mode = args.getString("mode");
		}
		if(context == null) {
			context = getActivity();
		}
		final String title = currentDir.getAbsolutePath();
		final ListView lv = new ListView(context);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(this);
		// listFiles returns null when the folder can't be read, and then only the parent row is
		// shown.
		final File[] fs = currentDir.listFiles(createFilter());
		final List fs2 = new ArrayList();
		if(fs != null) {
			for(File f : fs) {
				final FileEntry fe = new FileEntry(f.getName(), f);
				fs2.add(fe);
			}
			Collections.sort(fs2);
		}

		// The parent row is inserted after sorting so it stays at index 0, above the sorted
		// folders and files; a root folder has no parent and gets no such row.
		if(currentDir.getParent() != null) {
			// going up
			final File f = new File(currentDir.getParent());
			final FileEntry fe = new FileEntry("..", f);
			fs2.add(0, fe);
		}

		adapter = new FileListAdapter(context, fs2);
		lv.setAdapter(adapter);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		if(directoriesOnly) {
			builder.setPositiveButton(android.R.string.ok, new FileBrowserOkListener(this));
		}

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setView(lv);

		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, final long id) {
		final FileEntry fe = adapter.getFileEntry(position);
		// Mode is compared without case, and any mode other than ghost or shell only dismisses. A
		// subfolder always reopens with the "nar; zip" filter, whatever extensions this dialog
		// had.
		if(mode.equalsIgnoreCase("ghost")) {
			if(fe.getFile().isDirectory()) {
				create(context, fe.getFile(), "nar; zip", directoriesOnly, mode).show(
						getFragmentManager(), "selectfile");
			} else {
				final UkagakaForAndroid act = (UkagakaForAndroid) getActivity();
				act.installNarFile(fe.getFile());
			}
		} else if(mode.equalsIgnoreCase("shell")) {
			if(fe.getFile().isDirectory()) {
				create(context, fe.getFile(), "nar; zip", directoriesOnly, mode).show(
						getFragmentManager(), "selectfile");
			} else {
				final UkagakaForAndroid act = (UkagakaForAndroid) getActivity();
				act.installShellFile(fe.getFile());
			}
		}
		dismiss();
	}
}
