package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class InstallGhostTask extends AsyncTask {
    final UkagakaForAndroid activity;
    private String narPath;
    private String shellDir;

    InstallGhostTask(UkagakaForAndroid ukagakaForAndroid, String narPath, String shellDir) {
        this.activity = ukagakaForAndroid;
        this.narPath = narPath;
        this.shellDir = shellDir;
    }

    protected String installShellInBackground(String... strArr) {
        return this.activity.currentGhost.installShell(this.shellDir, this.narPath);
    }

    /**
     * A non-null result is passed to notifyShellChanged before shellDir, which is the reverse of the
     * other install tasks. A null result raises OnInstallFailure when an engine exists.
     */
    public void onShellInstalled(String str) {
        if (str != null) {
            this.activity.notifyShellChanged(str, this.shellDir);
        } else if (this.activity.ghostEngine != null) {
            this.activity.ghostEngine.sendEvent("OnInstallFailure", null);
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return installShellInBackground((String[]) objArr);
    }

    @Override
    public void onPostExecute(Object obj) {
        onShellInstalled((String) obj);
    }
}
