/*
 * Pairs a display name with a file and orders entries for FileBrowserDialog's sort: folders before
 * files, then by the file's own name compared without case, so "b.nar" follows "A.zip". The
 * display name plays no part in the order, which is why the ".." row is added after sorting.
 */
package com.welrora.ukagakaforandroid;

import java.io.File;

public class FileEntry implements Comparable {
    private String name = null;
    private File file = null;
    public FileEntry(String s, File f) {
        this.name = s;
        this.file = f;
    }
    public int compareFiles(FileEntry file2) {
        if(file.isDirectory() && !file2.getFile().isDirectory()) {
            return -1;
        }
        if(!file.isDirectory() && file2.getFile().isDirectory()) {
            return 1;
        }
        return file.getName().toLowerCase().compareTo(file2.getFile().getName().toLowerCase());
    }
    public String getName2() {
        return name;
    }
    public File getFile() {
        return file;
    }
    @Override
    public int compareTo(Object another) {
        return compareFiles((FileEntry) another);
    }
}
