/*
 * Callback the host activity implements to receive the chosen nar name for installation.
 */
package com.welrora.ukagakaforandroid;

public interface InstallRequestListener {
    public void onInstall(String narName);
}
