package com.welrora.ukagakaforandroid;

/**
 * Implemented by the activity hosting ShellUrlDialog. The shell archive at the URL is downloaded
 * into the nar_shell folder.
 */
public interface ShellActionListener {
    public void downloadShellArchive(String shellUrl);
}
