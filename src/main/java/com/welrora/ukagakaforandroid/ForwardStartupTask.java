/*
 * Starts the forward overlay. onPreExecute titles it with the last-run ghost. The background step
 * loads and applies the shell, binds surfaces 0 and 1, and bumps the stored launch counter.
 * onLoaded shows the window to the player, starts it and sets the title.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class ForwardStartupTask extends AsyncTask {
    final UkagakaForAndroidForward forward;

    ForwardStartupTask(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    protected Void loadInBackground(Void... voidArr) {
        this.forward.balloonViews[0].setText(this.forward.getString(R.string.prog_startup));
        this.forward.loadShell();
        this.forward.applyShell(this.forward.currentShell);
        this.forward.shellViews[0].setSurfaceSet(this.forward.currentShell.surfaceSet);
        this.forward.shellViews[1].setSurfaceSet(this.forward.currentShell.surfaceSet);
        // Reads the stored launch time, adds one and saves the result. For example, 5 is stored
        // back as 6.
        UkagakaForAndroidForward ukagakaForAndroidForward = this.forward;
        long keyLaunchTime = this.forward.getKeyLaunchTime();
        ukagakaForAndroidForward.lastKeyTime = keyLaunchTime;
        ukagakaForAndroidForward = this.forward;
        keyLaunchTime = this.forward.lastKeyTime + 1;
        ukagakaForAndroidForward.lastKeyTime = keyLaunchTime;
        this.forward.saveKeyLaunchTime(this.forward.lastKeyTime);
        return null;
    }

    protected void onLoaded(Void voidR) {
        // The player is told the window is shown before it starts running.
        this.forward.player.onWindowShown();
        this.forward.player.run();
        if (this.forward.currentShell != null) {
            this.forward.titleText.setText(" " + this.forward.currentShell.getDescriptName());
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

    @Override
    protected void onPreExecute() {
        // If no last-run ghost is recorded, an empty name is put into the title.
        String ghostName = this.forward.ghostRepository.getLastRunGhost();
        this.forward.titleText.setText(String.format(this.forward.getString(R.string.load_g_forward), new Object[]{ghostName != null ? this.forward.ghostRepository.getGhostDisplayName(ghostName) : ""}));
    }
}
