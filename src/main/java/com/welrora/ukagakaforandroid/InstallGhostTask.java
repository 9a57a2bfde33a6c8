package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class InstallGhostTask extends AsyncTask {
    final UkagakaForAndroid activity;
    private String listener;
    private String name;

    /**
     * The second argument is listener and the third is name; installShell receives them as (name,
     * listener).
     */
    InstallGhostTask(UkagakaForAndroid ukagakaForAndroid, String str, String str2) {
        this.activity = ukagakaForAndroid;
        this.listener = str;
        this.name = str2;
    }

    protected String installGhostInBackground(String... strArr) {
        return this.activity.currentGhost.installShell(this.name, this.listener);
    }

    /**
     * A non-null result is passed to notifyShellChanged before name, which is the reverse of the
     * other install tasks. A null result raises OnInstallFailure when an engine exists.
     */
    public void onGhostInstalled(String str) {
        if (str != null) {
            this.activity.notifyShellChanged(str, this.name);
        } else if (this.activity.ghostEngine != null) {
            this.activity.ghostEngine.sendEvent("OnInstallFailure", null);
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return installGhostInBackground((String[]) objArr);
    }

    @Override
    public void onPostExecute(Object obj) {
        onGhostInstalled((String) obj);
    }
}
