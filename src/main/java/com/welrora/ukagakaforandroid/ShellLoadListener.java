/*
 * Lifecycle callback for the main activity. Stop detaches the engine's listener, optionally starts
 * the forward overlay service, then finishes. Refresh detaches the listener and queues
 * refreshRunnable on the UI thread.
 */
package com.welrora.ukagakaforandroid;

import android.content.Intent;

class ShellLoadListener implements LifecycleCallback {
    final UkagakaForAndroid activity;

    ShellLoadListener(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        this.activity.ghostEngine.setStateListener(null);
        // The service is started with the extra "forwardIntent" = "start" only when an overlay is
        // pending. The activity finishes either way.
        if (this.activity.overlayPending) {
            Intent intent = new Intent(this.activity.getApplicationContext(), UkagakaForAndroidForward.class);
            intent.putExtra("forwardIntent", "start");
            this.activity.startService(intent);
        }
        this.activity.finish();
    }

    @Override
    public void onRefresh() {
        // Detaches before posting refreshRunnable to the UI thread.
        this.activity.ghostEngine.setStateListener(null);
        this.activity.runOnUiThread(this.activity.refreshRunnable);
    }
}
