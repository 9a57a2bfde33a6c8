/*
 * Accepts only file names ending in .png in any letter case; neither the directory nor the stored
 * SurfaceLoader is consulted.
 */
package com.welrora.ukagakaforandroid;

import java.io.File;
import java.io.FilenameFilter;

class PngFilter implements FilenameFilter {
    final SurfaceLoader owner;

    PngFilter (SurfaceLoader target) {
        owner = target;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return (filename.toLowerCase().endsWith(".png"))? true : false;
    }
}
