package com.welrora.ukagakaforandroid;

/**
 * One installed ghost as GhostListLoader finds it: the folder name is the ghost ID.
 */
public class GhostEntry {

    private final String ghostId;
    private final String path;
    private final String displayName;
    private final String descript;

    GhostEntry(String ghostId, String path, String displayName, String descript) {
        this.ghostId = ghostId;
        this.path = path;
        this.displayName = displayName;
        this.descript = descript;
    }

    public String getGhostId() {
        return ghostId;
    }

    /**
     * ゴーストのフォルダ(ghost/masterの2つ上)のパス.
     */
    public String getPath() {
        return path;
    }

    /**
     * descript.txtのname.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * descript.txtのsakura.name (ゴースト切り替えで相手に渡す名前).
     */
    public String getDescript() {
        return descript;
    }
}
