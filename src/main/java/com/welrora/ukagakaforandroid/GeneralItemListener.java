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
		// The host activity must implement ShellCommandListener, or this cast throws.
		ShellCommandListener listener = (ShellCommandListener)fragment.getActivity();
		switch(which) {
		case 0:
			//ゴースト一覧
			listener.showGhostList();
			break;
		case 1:
			//着せ替え
			listener.showSurfaceList();
			break;
		case 2:
			//位置に戻す
			listener.resetPosition();
			break;
		case 3:
			//データ書き出し
			listener.exportTo(Environment.getExternalStorageDirectory().getAbsolutePath());
			break;
		case 4:
			//インポート
			listener.importFrom(Environment.getExternalStorageDirectory().getAbsolutePath());
			break;
		default:
			//未実装ダイアログ
			NotImplementedDialogFragment dialog2 = new NotImplementedDialogFragment();
			dialog2.show(fragment.getFragmentManager(), "notimplementedmsg");
			break;
		}
		dialog.dismiss();
	}

}
