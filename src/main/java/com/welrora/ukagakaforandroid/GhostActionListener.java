package com.welrora.ukagakaforandroid;

/**
 * Implemented by the activity hosting AddSupplementDialog: the three ways to get an archive
 * (ghost or supplement .nar) installed.
 */
public interface GhostActionListener {
    /** Opens the URL entry dialog; the archive is downloaded into the nar folder. */
    public void enterUrl();
    /** Installs from the nar folder of the data folder. */
    public void addFromNarFolder();
    /** Opens a file browser on the given directory path to pick a .nar/.zip. */
    public void addFromNarFile(String path);
}
