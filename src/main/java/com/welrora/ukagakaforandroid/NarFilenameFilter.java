package com.welrora.ukagakaforandroid;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Passes the archives of the nar folders: files ending in .nar or .zip, any case.
 */
class NarFilenameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        String lower = name.toLowerCase();
        return (lower.endsWith(".nar") || lower.endsWith(".zip")) && new File(dir, name).isFile();
    }
}
