package com.welrora.ukagakaforandroid;

/**
 * Implemented by the activity that hosts GeneralDialogFragment. Path arguments are absolute
 * directory paths.
 */
public interface ShellCommandListener {
    public void showGhostList();
    public void showSurfaceList();
    public void exportTo(String pathString);
    public void importFrom(String pathString);
    public void resetPosition();
}
