package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ListView;

public class GhostListDialog extends DialogFragment {
	public GhostListDialog() {
		super();
	}

	String[] ghostNames = null;
	String[] ghostIds = null;
	GhostManager catalog = null;
	AlertDialog dialog = null;

	/**
	 * The ghostNames argument is not stored. Labels and ids come from catalog each time the dialog
	 * is built.
	 */
	public static GhostListDialog create(final String[] ghostNames, GhostManager catalog) {
		final GhostListDialog frag = new GhostListDialog();
		final Bundle args = new Bundle();
		frag.setArguments(args);
		frag.catalog = catalog;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Labels are shown, and the id at the same index is used on a tap, so both arrays must
		// line up. Recreated by the system, the fragment has no catalog and reads the ghosts again.
		if (catalog == null) {
			catalog = new GhostManager(getActivity());
		}
		ghostNames = catalog.getGhostLabels();
		ghostIds = catalog.getGhostNames();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.list_ghost_dlg_title);
		builder.setPositiveButton(R.string.more_ghosts_btn_text, new GhostListMoreListener(this));
		builder.setNegativeButton(android.R.string.cancel, new GhostListCancelListener(this));
		final ListView lv = new ListView(getActivity());
		lv.setAdapter(new TextArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
				ghostNames));
		lv.setOnItemClickListener(new GhostListItemClickListener(this));

		builder.setView(lv);
		// Kept so the item listener can dismiss the list.
		dialog = builder.create();
		return dialog;
	}
}
