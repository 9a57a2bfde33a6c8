/*
 * A second interface with the same start, stop and refresh hooks.
 */
package com.welrora.ukagakaforandroid;

public interface SecondaryLifecycleCallback {
    void onStart();

    void onStop();

    void onRefresh();
}
