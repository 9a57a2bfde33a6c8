/*
 * Switches the main activity to selectedGhost, or to the bundled default when loading fails.
 * onPreExecute posts the progress message and shows progress. The background step loads the ghost,
 * binds surfaces and picks the first surface key. onShellLoaded lays the surfaces out, records the
 * last-run ghost and hands it to the engine.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class ShellLoadTask extends AsyncTask {
    final UkagakaForAndroid activity;

    ShellLoadTask(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    protected Void loadShellInBackground(Void... voidArr) {
        // Every surface id is reset to "-1" before any new ghost is bound.
        for (int i = 0; i < 4; i++) {
            this.activity.surfaces[i].surfaceId = "-1";
        }
        Ghost ghost;
        try {
            ghost = this.activity.ghostRepository.getGhost(this.activity.selectedGhost);
            // selectedGhost is cleared on success and on an exception. After an exception the task
            // falls back to the default ghost below.
            this.activity.selectedGhost = null;
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.selectedGhost = null;
            ghost = null;
        }
        // Fall back to the bundled default ghost when switching failed
        if (ghost == null) {
            // A fixed error sender name is set on the outgoing ghost before it is replaced.
            this.activity.currentGhost.setLastSender("\u30b4\u30fc\u30b9\u30c8\u5207\u308a\u66ff\u3048\u30a8\u30e9\u30fc");
            ghost = this.activity.ghostRepository.getGhost("andosan");
        }
        // From here the ghost's surface set goes to all four surfaces, but only surfaces 0 and 1 are
        // reset and bound.
        this.activity.currentGhost = ghost;
        for (int i = 0; i < 4; i++) {
            this.activity.surfaces[i].setSurfaceSet(ghost.surfaceSet);
        }
        this.activity.surfaces[0].clear();
        this.activity.surfaces[0].setSurfaceSet(this.activity.currentGhost.surfaceSet);
        this.activity.surfaces[1].clear();
        this.activity.surfaces[1].setSurfaceSet(this.activity.currentGhost.surfaceSet);
        // loadCurrentSurface must fill surfaceKeys with at least one key, or reading index 0
        // fails.
        this.activity.loadCurrentSurface(ghost);
        this.activity.surfaceIndex = 0;
        this.activity.currentSurfaceKey = (String) this.activity.surfaceKeys.get(this.activity.surfaceIndex);
        return null;
    }

    protected void onShellLoaded(Void voidR) {
        this.activity.hideStartupProgress();
        String shellSize = AppPreferences.getShellSize();
        // Size "3" uses the stored magnification, with 0 treated as 100 (so 150 gives 1.5f). Any
        // other value is passed to layoutWithMode.
        if (shellSize.equalsIgnoreCase("3")) {
            long j = PrefUtil.getLong2(this.activity.getApplicationContext(), "shell_magnification");
            long j2 = j == 0 ? 100 : j;
            this.activity.surfaceManager.layoutAll(((float) j2) / 100.0f, 1.0f);
        } else {
            this.activity.surfaceManager.layoutWithMode(shellSize);
        }
        this.activity.ghostRepository.setLastRunGhost(this.activity.currentGhost);
        this.activity.ghostEngine.setGhost(this.activity.currentGhost);
        this.activity.ghostEngine.onWindowShown();
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return loadShellInBackground((Void[]) objArr);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onShellLoaded((Void) obj);
    }

    @Override
    protected void onPreExecute() {
        // The progress text message is posted before the dialog is shown.
        this.activity.messageHandler.sendEmptyMessage(2021);
        this.activity.showStartupProgress();
    }
}
