/*
 * Actions the general menu calls on its hosting activity, which must implement this interface.
 */
package com.welrora.ukagakaforandroid;

public interface ShellCommandListener {
    public void showGhostSites();
    public void showUrlEntryDialog();
    public void pickNarFile(String dirPath);
    public void pickGhostFolder(String dirPath);
    public void installFromNarFolder();
}
