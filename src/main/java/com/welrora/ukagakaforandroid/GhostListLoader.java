/*
 * Builds GhostEntry objects from the data folder's ghost directory, one for each sub-folder that
 * holds ghost/master/descript.txt, in sorted order. The name and sakura.name values come from that
 * file. When the file can't be read or a value is missing, the folder name stands in for name, and
 * name stands in for sakura.name.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Scans the data folder's "ghost" folder. Every sub folder holding ghost/master/descript.txt is a
 * ghost; the list is sorted by folder name.
 */
public class GhostListLoader {

    public static List loadGhosts(Context context) {
        List ghosts = new ArrayList();
        File ghostRoot = new File(AppPreferences.getDataFolderPath() + File.separator + "ghost");
        File[] dirs = ghostRoot.listFiles();
        // A missing or unreadable ghost folder yields an empty list, not null.
        if (dirs == null) {
            return ghosts;
        }
        // Files compare by path, and all of them share one parent, so the order follows folder
        // names.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File descript = new File(dir, "ghost" + File.separator + "master" + File.separator + "descript.txt");
            if (!dir.isDirectory() || !descript.isFile()) {
                continue;
            }
            String name = null;
            String sakuraName = null;
            try {
                DescriptParser parser = new DescriptParser(descript.getAbsolutePath());
                Map values = parser.parse(parser.read());
                name = (String) values.get("name");
                sakuraName = (String) values.get("sakura.name");
            } catch (Exception e) {
                // 読めないdescript.txtはフォルダ名で代用する.
            }
            if (name == null) {
                name = dir.getName();
            }
            if (sakuraName == null) {
                sakuraName = name;
            }
            ghosts.add(new GhostEntry(dir.getName(), dir.getAbsolutePath(), name, sakuraName));
        }
        return ghosts;
    }
}
