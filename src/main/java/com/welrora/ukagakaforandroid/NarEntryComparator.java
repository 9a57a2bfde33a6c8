package com.welrora.ukagakaforandroid;

import java.util.Comparator;
import java.util.zip.ZipEntry;

/**
 * Orders archive entries shallow first ('/' and '\' both count as folder separators), then by
 * name, so the top-most install.txt of an archive comes first.
 */
class NarEntryComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        String n1 = ((ZipEntry) o1).getName().replace('\\', '/');
        String n2 = ((ZipEntry) o2).getName().replace('\\', '/');
        int d = depth(n1) - depth(n2);
        if (d != 0) {
            return d;
        }
        return n1.compareTo(n2);
    }

    private static int depth(String name) {
        int n = 0;
        // 末尾の区切り(フォルダ項目)は数えない.
        for (int i = 0; i < name.length() - 1; i++) {
            if (name.charAt(i) == '/') {
                n++;
            }
        }
        return n;
    }
}
