/*
 * Maps a tap in the general menu to an action on the hosting activity, cast to
 * ShellCommandListener. Entries 0 to 4 call its methods in order, and any other index opens a
 * not-implemented notice. The menu is dismissed afterwards in every case.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;
import android.os.Environment;

class GeneralItemListener implements DialogInterface.OnClickListener {

    final GeneralDialogFragment fragment;

    GeneralItemListener(GeneralDialogFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		// The cast throws ClassCastException unless the hosting activity implements
		// ShellCommandListener.
		ShellCommandListener listener = (ShellCommandListener)fragment.getActivity();
		switch(which) {
		case 0:
			//ゴースト配布サイト
			listener.showGhostSites();
			break;
		case 1:
			//URLからダウンロード
			listener.showUrlEntryDialog();
			break;
		case 2:
			//narフォルダからインストール
			listener.installFromNarFolder();
			break;
		case 3:
			//narファイルを選択
			listener.pickNarFile(Environment.getExternalStorageDirectory().getAbsolutePath());
			break;
		case 4:
			//ゴーストフォルダをインストール
			listener.pickGhostFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
			break;
		default:
			//未実装ダイアログ
			NotImplementedDialogFragment dialog2 = new NotImplementedDialogFragment();
			// Shown before dialog.dismiss() runs, while this fragment is still attached to its
			// manager.
			dialog2.show(fragment.getFragmentManager(), "notimplementedmsg");
			break;
		}
		dialog.dismiss();
	}

}
