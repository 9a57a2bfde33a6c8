/*
 * Decides which entries FileBrowserDialog lists, reading the dialog's directoriesOnly and
 * extensions fields on each call. Directory-only mode keeps just folders; otherwise folders always
 * pass, and files pass when extensions is null or the lower-cased name ends in a dot plus one of
 * them, e.g. "Foo.NAR" matches "nar".
 */
package com.welrora.ukagakaforandroid;

import java.io.File;
import java.io.FileFilter;

class FileBrowserFilter implements FileFilter {
    final FileBrowserDialog browser;
    FileBrowserFilter(FileBrowserDialog paramFileBrowserDialog) {
        this.browser = paramFileBrowserDialog;
    }
    @Override
    public boolean accept(final File f) {
        boolean rc = true;
        if(!browser.directoriesOnly) {
            if(browser.extensions == null) return rc;
            if(f.isDirectory()) return rc;
            rc = false;
            for(String x : browser.extensions) {
            	if(f.getName().toLowerCase().endsWith("." + x)) {
            		rc = true;
            		break;
            	}
            }
        } else {
        	rc = f.isDirectory();
        }
        return rc;
    }
}
