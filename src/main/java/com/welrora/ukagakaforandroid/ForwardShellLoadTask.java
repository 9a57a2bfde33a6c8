/*
 * Switches the forward overlay to the ghost named by currentGhostName. onPreExecute stops and
 * resets the player and shows a loading title. The background step loads the ghost and binds its
 * surface set to the shell views. onLoaded then lays the views out at the stored magnification,
 * records the last-run ghost, gives it to the player and updates the title. onPreExecute reads
 * currentGhostName before the background step clears it, so the two must keep that order.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class ForwardShellLoadTask extends AsyncTask {
    final UkagakaForAndroidForward forward;

    ForwardShellLoadTask(UkagakaForAndroidForward ukagakaForAndroidForward) {
        this.forward = ukagakaForAndroidForward;
    }

    protected Void loadInBackground(Void... voidArr) {
        Ghost ghost;
        try {
            ghost = this.forward.ghostRepository.getGhost(this.forward.currentGhostName);
            // The name is cleared on success and on failure, so each load uses it once.
            this.forward.currentGhostName = null;
        } catch (Exception e) {
            this.forward.currentGhostName = null;
            // On failure currentShell keeps the previous ghost, and onLoaded still runs with it.
            return null;
        }
        this.forward.currentShell = ghost;
        for (int i = 0; i < 4; i++) {
            this.forward.shellViews[i].setSurfaceSet(ghost.surfaceSet);
        }
        this.forward.shellViews[0].clear();
        this.forward.shellViews[0].setSurfaceSet(this.forward.currentShell.surfaceSet);
        this.forward.shellViews[1].clear();
        this.forward.shellViews[1].setSurfaceSet(this.forward.currentShell.surfaceSet);
        return null;
    }

    protected void onLoaded(Void voidR) {
        // A stored value of 0 is treated as 100. For example, 150 gives a scale of 1.5f.
        long j = PrefUtil.getLong2(this.forward.getApplicationContext(), "shell_magnification");
        if (j == 0) {
            j = 100;
        }
        this.forward.forwardManager.layoutAll(((float) j) / 100.0f, 1.0f);
        this.forward.ghostRepository.setLastRunGhost(this.forward.currentShell);
        this.forward.player.setGhost(this.forward.currentShell);
        this.forward.player.onWindowShown();
        // The title is changed only when a shell is loaded.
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
        this.forward.player.cancelTimer();
        this.forward.player.reset();
        this.forward.titleText.setText(String.format(this.forward.getString(R.string.load_g_forward), new Object[]{this.forward.ghostRepository.getGhostDisplayName(this.forward.currentGhostName)}));
    }
}
