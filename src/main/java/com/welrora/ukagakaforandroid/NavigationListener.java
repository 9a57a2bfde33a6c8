package com.welrora.ukagakaforandroid;

/**
 * Implemented by the activity hosting NarPickDialog. narName is a file name in the nar folder.
 */
public interface NavigationListener {
    public void installNarByName(String narName);
}
