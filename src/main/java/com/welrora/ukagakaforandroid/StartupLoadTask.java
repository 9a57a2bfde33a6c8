/*
 * Performs the main activity's first launch. The background step sets up managers, extracts the
 * default ghost if missing, links native libraries, launches and attaches the ghost, binds
 * surfaces 0 and 1, bumps the launch counter and ensures the archive folders exist. onLoaded
 * handles the launch intent, loads surface keys, hides progress, starts the engine, enables
 * magnification and reloads the repository.
 */
package com.welrora.ukagakaforandroid;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

class StartupLoadTask extends AsyncTask {
    final UkagakaForAndroid activity;

    StartupLoadTask(UkagakaForAndroid ukagakaForAndroid) {
        this.activity = ukagakaForAndroid;
    }

    protected Void loadInBackground(Void... voidArr) {
        this.activity.initManagers();
        // App-specific external storage is the root for the ghost folder checked below.
        String absolutePath = this.activity.getExternalFilesDir(null).getAbsolutePath();
        // The bundled default ghost is extracted only when it is not installed yet
        File file = new File(absolutePath + File.separator + "ghost" + File.separator + "andosan");
        if (!file.exists()) {
            this.activity.extractDefaultGhost();
        }
        // Native libraries are linked before the ghost is launched and attached.
        this.activity.linkNativeLibraries();
        this.activity.launchGhost();
        this.activity.attachGhost(this.activity.currentGhost);
        this.activity.surfaces[0].setSurfaceSet(this.activity.currentGhost.surfaceSet);
        this.activity.surfaces[1].setSurfaceSet(this.activity.currentGhost.surfaceSet);
        // The stored launch time is incremented by one and saved. For example, 7 becomes 8.
        UkagakaForAndroid ukagakaForAndroid = this.activity;
        long keyLaunchTime = this.activity.getKeyLaunchTime();
        ukagakaForAndroid.keyLaunchTime = keyLaunchTime;
        ukagakaForAndroid = this.activity;
        keyLaunchTime = this.activity.keyLaunchTime;
        ukagakaForAndroid.keyLaunchTime = keyLaunchTime + 1;
        this.activity.setKeyLaunchTime(this.activity.keyLaunchTime);
        NarUtil.ensureNarDir(this.activity);
        NarUtil.ensureNarShellDir(this.activity);
        return null;
    }

    protected void onLoaded(Void voidR) {
        Intent intent = this.activity.getIntent();
        this.activity.handleIntent(intent);
        // Surface keys are loaded for the ghost attached during the background step.
        this.activity.loadSurfaceKeys(this.activity.currentGhost);
        this.activity.hideStartupProgress();
        this.activity.ghostEngine.onWindowShown();
        this.activity.ghostEngine.run();
        // Magnification is enabled only after the engine is running.
        this.activity.magnifyEnabled = true;
        if (this.activity.ghostRepository != null) {
            this.activity.ghostRepository.reload();
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return loadInBackground((Void[]) objArr);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onLoaded((Void) obj);
    }
}
