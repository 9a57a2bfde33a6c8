/*
 * Copies a directory tree from sourcePath into baseDir plus subPath on a background thread. The
 * result then comes back on the UI thread, where the ghost repository is reloaded and the engine
 * gets OnInstallComplete with installedFiles or OnInstallFailure. copyInBackground must set
 * targetDir before the recursive copyDirectory and per-file copyFile helpers run, because both
 * build their destination paths from it.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CopyDirectoryTask extends AsyncTask {
    final UkagakaForAndroid activity;
    private String[] installedFiles;
    private String subPath;
    /**
     * Assigned only in copyInBackground. It is null until that runs, so the copy helpers must not
     * be called before it.
     */
    private String targetDir;
    private String baseDir;
    private String sourcePath;

    /**
     * The copy is written under baseDir + subPath.
     */
    CopyDirectoryTask(UkagakaForAndroid ukagakaForAndroid, String subPath, String sourcePath, String baseDir, String[] installedFiles) {
        this.activity = ukagakaForAndroid;
        this.subPath = subPath;
        this.baseDir = baseDir;
        this.sourcePath = sourcePath;
        this.installedFiles = installedFiles;
    }

    /**
     * Writes to targetDir plus the relative path str, copying in 4096-byte chunks until read
     * returns -1. The nested finally blocks close the output stream first, then the input,
     * including on the early return and on any exception.
     */
    private void copyFile(File file, String str) throws IOException {
        File file2 = new File(this.targetDir + str);
        InputStream fileInputStream = new FileInputStream(file);
        try {
            OutputStream fileOutputStream = new FileOutputStream(file2);
            try {
                byte[] bArr = new byte[4096];
                while (true) {
                    int read = fileInputStream.read(bArr);
                    if (-1 == read) {
                        // The return still runs both finally blocks, so the two streams are closed
                        // when the copy ends normally.
                        return;
                    }
                    fileOutputStream.write(bArr, 0, read);
                }
            } finally {
                fileOutputStream.close();
            }
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Walks depth-first, creating each directory before descending into it. An unreadable listing
     * or any failed file copy returns false at that level; a failed nested call also returns
     * false.
     */
    private boolean copyDirectory(File file) {
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return false;
        }
        for (File file2 : listFiles) {
            // Entries that disappear between the listing and this check are skipped rather than
            // failing the walk.
            if (file2.exists()) {
                if (file2.isDirectory()) {
                    // The relative path is the absolute path with sourcePath removed (sourcePath
                    // is matched literally). For example, "/a/src/img/s.png" with source
                    // "/a/src" gives "/img/s.png" under targetDir.
                    File file3 = new File(this.targetDir + file2.getAbsolutePath().replace(this.sourcePath, ""));
                    if (!file3.exists()) {
                        file3.mkdirs();
                    }
                    if (!copyDirectory(file2)) {
                        return false;
                    }
                } else if (file2.isFile()) {
                    // The relative path is worked out the same way as for directories:
                    // "/a/src/img/s.png" becomes "/img/s.png".
                    String replaceAll = file2.getAbsolutePath().replace(this.sourcePath, "");
                    try {
                        copyFile(file2, replaceAll);
                    } catch (Exception e) {
                        // Any copy exception aborts this level and, through the callers, the whole
                        // walk. Files copied before it stay on disk.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected Boolean copyInBackground(Void... voidArr) {
        // The two parts are joined with no separator added, so one of them must supply it, for
        // example "/data/ghost" + "/foo".
        this.targetDir = this.baseDir + this.subPath;
        File file = new File(this.targetDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The result is false when the source root itself cannot be listed.
        return Boolean.valueOf(copyDirectory(new File(this.sourcePath)));
    }

    /**
     * The repository is reloaded whether the copy succeeded or not. Only success passes
     * installedFiles to the engine.
     */
    public void onCopyResult(Boolean bool) {
        if (this.activity.ghostRepository != null) {
            this.activity.ghostRepository.reload();
        }
        if (this.activity.ghostEngine != null) {
            if (bool.booleanValue()) {
                this.activity.ghostEngine.sendEvent("OnInstallComplete", this.installedFiles);
            } else {
                this.activity.ghostEngine.sendEvent("OnInstallFailure", null);
            }
        }
    }

    /**
     * Bridges the raw AsyncTask callback to the typed background method.
     */
    @Override
    protected Object doInBackground(Object[] objArr) {
        return copyInBackground((Void[]) objArr);
    }

    @Override
    public void onPostExecute(Object obj) {
        onCopyResult((Boolean) obj);
    }
}
