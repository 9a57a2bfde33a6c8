/*
 * Dispatches a tap in the special menu to the hosting activity, cast to SpecialCommandListener,
 * then dismisses the menu.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;
import android.os.Environment;

class SpecialItemListener implements DialogInterface.OnClickListener {

    final SpecialDialogFragment fragment;

    SpecialItemListener(SpecialDialogFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		SpecialCommandListener listener = (SpecialCommandListener)fragment.getActivity();
		switch(which) {
		case  0: listener.showShellUrlDialog(); break;
		case  1: listener.pickShellNar(); break;
		// Indexes 0 to 2 map to listener calls, with the archive picker starting at the external
		// storage root; any other index opens the not-implemented notice.
		case  2: listener.selectShellArchive(Environment.getExternalStorageDirectory().getAbsolutePath()); break;
		default:
			//未実装ダイアログ
			NotImplementedDialogFragment dialog2 = new NotImplementedDialogFragment();
			dialog2.show(fragment.getFragmentManager(), "notimplementedmsg");
			break;
		}
		dialog.dismiss();
	}

}
