package com.welrora.ukagakaforandroid;

/**
 * Implemented by the activity hosting SpecialDialogFragment (the shell menu); positions follow
 * R.array.more_s_items. The path argument is an absolute directory path.
 */
public interface SpecialCommandListener {
    public void showShellUrlDialog();
    public void pickShellNar();
    public void selectShellArchive(String path);
}
