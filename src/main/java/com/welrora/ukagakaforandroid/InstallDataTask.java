/*
 * Installs a ghost archive through the repository's install method on a background thread. A
 * non-null result goes to onGhostInstalled with the ghost name. A null result sends
 * OnInstallFailure when an engine exists.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class InstallDataTask extends AsyncTask {
    final UkagakaForAndroid activity;
    private String narPath;
    private String name;

    InstallDataTask(UkagakaForAndroid ukagakaForAndroid, String narPath, String ghostName) {
        this.activity = ukagakaForAndroid;
        this.narPath = narPath;
        this.name = ghostName;
    }

    protected String installDataInBackground(String... strArr) {
        // The varargs are ignored; the name and path come from the constructor.
        return this.activity.ghostRepository.install(this.name, this.narPath);
    }

    public void onDataInstalled(String str) {
        if (str != null) {
            this.activity.onGhostInstalled(this.name, str);
        } else if (this.activity.ghostEngine != null) {
            this.activity.ghostEngine.sendEvent("OnInstallFailure", null);
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return installDataInBackground((String[]) objArr);
    }

    @Override
    public void onPostExecute(Object obj) {
        onDataInstalled((String) obj);
    }
}
