/*
 * Three no-argument hooks for start, stop and refresh notifications.
 */
package com.welrora.ukagakaforandroid;

public interface LifecycleCallback {
    void onStart();

    void onStop();

    void onRefresh();
}
