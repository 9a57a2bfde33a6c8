/*
 * Runs the main-menu action chosen by index on the hosting UkagakaForAndroid activity, then
 * dismisses the menu.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class MenuItemListener implements DialogInterface.OnClickListener {

    final MenuDialogFragment fragment;

    MenuItemListener(MenuDialogFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		// The cast throws unless the host is a UkagakaForAndroid; an index outside 0 to 7 runs
		// nothing and only closes the menu.
		UkagakaForAndroid activity = (UkagakaForAndroid)fragment.getActivity();
		switch(which) {
		case 0:
			//転送メニュー
			activity.showForwardingDialog();
			break;
		case 1:
			//更新チェック
			activity.checkForUpdates();
			break;
		case 2:
			//ゴースト変更
			activity.showGhostList();
			break;
		case 3:
			//シェル変更
			activity.showShellList();
			break;
		case 4:
			//着せ替えメニュー
			activity.showDressDialog();
			break;
		case 5:
			//設定
			activity.openSettings();
			break;
		case 6:
			//情報
			activity.showAboutDialog();
			break;
		case 7:
			//終了
			activity.requestExit();
			break;
		}
		dialog.dismiss();
	}

}
