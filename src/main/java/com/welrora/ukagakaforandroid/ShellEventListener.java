/*
 * Three argument-less notifications: pause, play and refresh.
 */
package com.welrora.ukagakaforandroid;

public interface ShellEventListener {
    public void onPause();

    public void onPlay();

    public void onRefresh();
}
