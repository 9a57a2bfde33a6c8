/*
 * Picks the surface definition files of a shell folder for Ghost.loadConfig, matching names
 * without case. A name passes if it starts with "surfaces" or "alias" and ends in ".txt", or
 * starts with "surface" and ends in "a.txt" or "s.txt", so "Surfaces2.txt" and "alias.txt" pass
 * but "surface0.txt" does not.
 */
package com.welrora.ukagakaforandroid;

import java.io.File;
import java.io.FileFilter;

class SurfaceFileFilter implements FileFilter {
    final Ghost share;
    SurfaceFileFilter(Ghost paramGhost) {
        this.share = paramGhost;
    }

    @Override
    public boolean accept(final File f) {
        return f.getName().toLowerCase().startsWith("surfaces")
                && f.getName().toLowerCase().endsWith(".txt")
                || f.getName().toLowerCase().startsWith("alias")
                && f.getName().toLowerCase().endsWith(".txt")
                || f.getName().toLowerCase().startsWith("surface")
                && f.getName().toLowerCase().endsWith("a.txt")
                || f.getName().toLowerCase().startsWith("surface")
                && f.getName().toLowerCase().endsWith("s.txt");
    }
}
