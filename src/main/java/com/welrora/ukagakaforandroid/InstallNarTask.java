/*
 * Updates an existing ghost from an archive through the repository's updateGhost method on a
 * background thread. A non-null result goes to onGhostInstalled with the name. A null result sends
 * OnInstallFailure if an engine exists.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class InstallNarTask extends AsyncTask {
    final UkagakaForAndroid activity;
    private String narPath;
    private String name;

    public InstallNarTask(UkagakaForAndroid ukagakaForAndroid, String narPath, String ghostName) {
        this.activity = ukagakaForAndroid;
        this.narPath = narPath;
        this.name = ghostName;
    }

    protected String installNarInBackground(String... strArr) {
        // The varargs are ignored; the name and path come from the constructor.
        return this.activity.ghostRepository.updateGhost(this.name, this.narPath);
    }

    public void onInstallResult(String str) {
        if (str != null) {
            this.activity.onGhostInstalled(this.name, str);
        } else if (this.activity.ghostEngine != null) {
            this.activity.ghostEngine.sendEvent("OnInstallFailure", null);
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return installNarInBackground((String[]) objArr);
    }

    @Override
    public void onPostExecute(Object obj) {
        onInstallResult((String) obj);
    }
}
