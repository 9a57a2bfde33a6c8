/*
 * Keeps a cached list of installed ghost entries, loaded from the app's data folder by
 * GhostListLoader, and answers lookups by ghost ID against it. IDs are matched ignoring case, and
 * the list position found by indexOf is the key that getPathAt and the other getters read from.
 * The list is read once at construction and only changes on reload, which the install and update
 * paths call after a successful install. Installing, updating and deleting ghosts work on folders
 * under the data folder's "ghost" directory. The last-run ghost ID is kept in preferences rather
 * than in the list.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GhostManager {
    
    /**
     * Raw list of GhostEntry items; null or empty both count as "no ghosts" in the getters below.
     */
    List ghosts = null;
    
    Context context;

    public GhostManager(Context context){
        // Keeps the application context, which outlives any activity passed in, because the
        // manager holds on to it for preference access and ghost construction.
        this.context = context.getApplicationContext();
        ghosts = GhostListLoader.loadGhosts(this.context);
    }
    
    /**
     * 指定したファイル、またはフォルダを中身ごと再帰的に削除します。
     * @param f
     */
    private void deleteRecursively(File f){
        if(f.exists()){
            if(f.isFile()){
                f.delete();
            }else if(f.isDirectory()){
                // Children are deleted first because File.delete fails on a directory that still
                // has contents.
                File[] files = f.listFiles();
                for(int i=0;i<files.length;i++){

                    deleteRecursively(files[i]);
                }

                f.delete();
            }else{
                return;
            }
        }else{
            return;
        }
    }
    
    /**
     * ゴーストIDが内部で管理するゴーストリストの何番目のインデックスかを返します。
     * @param ghostId
     * @return
     */
    public int indexOf(String ghostId){
        if(ghosts != null){
            int i=0;
            // Example: with IDs [a, B, c], indexOf("b") returns 1; a null ID matches nothing,
            // since equalsIgnoreCase(null) is false, and gives -1.
            for(GhostEntry g:(List<GhostEntry>)ghosts){
                if(g.getGhostId().equalsIgnoreCase(ghostId)){ return i; }
                i = i+1;
            }
            return -1;
        }else{
            return -1;
        }
    }
    /**
     * 最後に実行されたゴーストIDをプリファレンスから返します。保存されていない場合、nullを返します。
     * @return
     */
    public String getLastRunGhost(){
        // The contains check makes an unsaved value come back as null.
        if(PrefUtil.contains(context, "lastrunghost")){
            return PrefUtil.getString2(context, "lastrunghost");
        }else{
            return null;
        }
    }
    /**
     * ゴーストリストの指定した位置のゴーストのパスを返します。
     * @param position
     * @return
     */
    public String getPathAt(int position){
        // Expects a valid position; -1 from a failed indexOf makes List.get throw
        // IndexOutOfBoundsException.
        return ((GhostEntry)ghosts.get(position)).getPath();
    }
    /**
     * nar形式のゴーストアーカイブをインストールし、それの所在パスを返します。
     * @param ghostId
     * @param archievePath
     * @return
     */
    public String install(String ghostId,String archievePath){
        return install(ghostId,archievePath,true);
    }
    /**
     * nar形式のゴーストアーカイブをインストールし、それの所在パスを返します。
     * ghostIdがnullな場合、ゴーストパスの確認ができないため、nullを返します。
     * @param ghostId
     * @param archievePath
     * @param doCleanup
     * @return
     */
    public String install(String ghostId,String archievePath,boolean doCleanup){
        String path = null;
        String dataFolder = AppPreferences.getDataFolderPath();
        File ghostFolder = new File(dataFolder + File.separator + "ghost");
        // With doCleanup false, installNar gets null instead of the ID.
        if(NarUtil.installNar(context, archievePath, ghostFolder.getAbsolutePath()
                , (doCleanup ? ghostId : null) )==false){//もし失敗したと思われるなら、クリーンアップする
            try{
                // Only an ID longer than one character is removed. An empty ID would make ghostPath the
                // ghost folder itself.
                if(ghostId!=null && ghostId.length() > 1){
                    String ghostPath = ghostFolder.getAbsolutePath() + File.separator + ghostId;
                    // An ID read from install.txt such as "../x" names a folder outside the ghost folder;
                    // checkInsideFolder throws for it, so that one stays.
                    NarUtil.checkInsideFolder(ghostFolder.getAbsolutePath(), new File(ghostPath));
                    deleteRecursively(new File(ghostPath));//インストールに失敗した際は、変にこわれたゆーれいがつくられているといけない
                }
            }catch(Exception e){
                //クリーンアップ中の例外は無視する
            }
        }else{
            // The cached list predates the install, so it must be reloaded before indexOf can find
            // the new ghost; a null or unknown ID then leaves path as null.
            reload();
            int i = indexOf(ghostId);
            if(i!=-1){
                // Clearing these per-ghost keys makes a reinstalled ghost start from defaults, for
                // example ShellGhost falls back to the "master" shell when no shell ID is stored.
                PrefUtil.remove2(context, "createcount_ghost"+ghostId);
                PrefUtil.remove2(context, "currentshellid"+ghostId);
                path = getPathAt(i);
            }
        }
        return path;
    }
    /**
     * nar形式のゴーストアーカイブを、ゴーストIDを展開処理に渡さずにインストールし、それの所在パスを返します。
     * ghostIdがnullな場合、ゴーストパスの確認ができないため、nullを返します。
     * @param ghostId
     * @param sourceFolderPath
     * @return
     */
    public String installWithoutCleanup(String ghostId,String sourceFolderPath){
        return install(ghostId,sourceFolderPath,false);
    }
    /**
     * 内部リストを更新します。
     */
    public void reload(){
        ghosts = GhostListLoader.loadGhosts(context);
    }
    /**
     * 現在のリストに指定されIDを持つゴーストが存在するかを調べます。
     * @param ghostId
     * @return
     */
    public boolean contains(String ghostId){
        return ghosts!=null && ghosts.size()!=0 && indexOf(ghostId)!=-1;
    }
    /**
     * ゴーストIDに対応するゴーストのモデルオブジェクトを返します。
     * 見つからない場合、nullを返します。
     * @param ghostId
     * @return
     */
    public Ghost getGhost(String ghostId){
        int i = indexOf(ghostId);
        if(i==-1){
            return null;
        }else{
            return new Ghost(getPathAt(i),context);
        }
    }
    /**
     * 指定したghostIdのゴーストを既存のアーカイブファイルで上書きします。
     * @param ghostId
     * @param narPath
     * @return
     */
    public String updateGhost(String ghostId,String narPath){
        String path = null;
        String dataFolder = AppPreferences.getDataFolderPath();
        // Unlike install, the target is the ghost's own folder, dataFolder/ghost/ghostId, and the
        // result is null when the package install reports failure or the ID is not in the reloaded
        // list.
        File ghostFolder = new File(dataFolder + File.separator + "ghost" + File.separator + ghostId);
        if(NarUtil.installNarPackage(context, ghostId, ghostFolder.getAbsolutePath(), narPath)){
            reload();
            int i = indexOf(ghostId);
            if(i!=-1){
                path = getPathAt(i);
            }
        }
        return path;
    }
    /**
     * ゴーストIDの一覧を配列で返します。リストが空の場合、nullを返します。
     * @return
     */
    public String[] getGhostNames(){
        // Returns null rather than an empty array when there is nothing to list.
        if(ghosts==null || ghosts.size()==0){
            return null;
        }else{
            String[] names = new String[ghosts.size()];
            Iterator ite = ghosts.iterator();
            int i=0;
            while(ite.hasNext()){
                // Names come out in list order, so names[i] belongs to the same ghost as
                // getPathAt(i).
                names[i] = ((GhostEntry)ite.next()).getGhostId();
                i = i+1;
            }
            return names;
        }
    }
    /**
     * 現在のリストに所有されたゴーストの数を返します。
     * @return
     */
    public int getCount(){
        return (ghosts==null)? 0 : ghosts.size();
    }
    /**
     * シェルゴーストを取得します。見つからない場合、nullを返します。
     * @param ghostId
     * @return
     */
    public ShellGhost getShellGhost(String ghostId){
        int i = indexOf(ghostId);
        if(i==-1){
            return null;
        }else{
            return new ShellGhost(getPathAt(i),context);
        }
    }
    /**
     * 最後に実行されたゴーストIDをプリファレンスに保存します。
     * @param g
     */
    public void setLastRunGhost(Ghost g){
        String gid = g.getGhostId();
        PrefUtil.putString2(context, "lastrunghost", gid);
    }
    /**
     * 最後に実行されたゴーストIDをプリファレンスに保存します。
     * @param ghostId
     */
    public void setLastRunGhost(String ghostId){
        PrefUtil.putString2(context, "lastrunghost", ghostId);
    }
    /**
     * 各ゴーストの表示名の一覧を返します。リストが空の場合、nullを返します。
     * @return
     */
    public String[] getGhostLabels(){
        if(ghosts==null || ghosts.size()==0){
            return null;
        }
        String[] labels = new String[ghosts.size()];
        for(int i=0;i<ghosts.size();i++){
            // Same order as getGhostNames, so labels[i] and names[i] describe one ghost.
            labels[i] = ((GhostEntry)ghosts.get(i)).getDisplayName();
        }
        return  labels;
    }
    /**
     * 指定したゴーストIDを持つゴーストのreadme.txtオブジェクトを返します。
     * @param ghostId
     * @return
     */
    public File getReadme(String ghostId){
        // Assumes the ID is present; an unknown ID reaches getPathAt(-1), which throws.
        String folderPath = getPathAt(indexOf(ghostId));
        return new File(folderPath,"readme.txt");
    }
    /**
     * 該当するゴーストIDを持つゴーストのAboutテキストを返します。該当ゴーストが見つからない場合、nullを返します。
     * @param ghostId
     * @return
     */
    public String getGhostDescript(String ghostId){
        int i = indexOf(ghostId);
        if(i==-1){
            return null;
        }else{
            return ((GhostEntry)ghosts.get(i)).getDescript();
        }
    }
    /**
     * 該当するゴーストIDを持つゴーストの表示名を返します。
     * もし見つからない場合はnullを返します。
     * @param ghostId
     * @return
     */
    public String getGhostDisplayName(String ghostId) {
        int i = indexOf(ghostId);
        if(i==-1){
            return null;
        }else{
            return ((GhostEntry)ghosts.get(i)).getDisplayName();
        }
    }
    /**
     * 該当するゴーストIDを持つゴーストの所在パスを文字列形式で返します。
     * @param ghostId
     * @return
     */
    public String getPathOf(String ghostId){
        // Same precondition as getReadme: the ID must be in the current list.
        return getPathAt(indexOf(ghostId));
    }

    /**
     * 指定したghostIDに対応するゴーストを消去します。
     * @param ghostId
     * @return 成功した時、true を返します。
     */
    public boolean deleteGhost(String ghostId){
        // The path comes from the cached list, which is not reloaded after deletion, so call
        // reload before relying on the list again.
        String p = getPathOf(ghostId);
        File ghost = new File(p);
        String ghostName = ghost.getName();
        if(ghost!=null){
            deleteRecursively(ghost);//削除を実行
        }
        // Success is judged by checking whether the folder still exists, because deleteRecursively
        // reports nothing.
        return new File(p).exists()==false;
    }
    /**
     * 現在のリストから、引数ghostId以外とされたゴーストIDをランダムに出力します。
     * 1つしかゴーストがない場合はそのゴーストのIDをそのままreturnします。
     * リストが無い場合はnullを返します。
     * @return
     */
    public String getRandomOtherGhost(String ghostId){
        String name = null;
        if(ghosts==null || ghosts.size()==0){
            return null;
        }
        int count = getCount();
        // With a single ghost its ID is returned even when it equals the ghostId argument.
        if(count == 1){return ((GhostEntry)ghosts.get(0)).getGhostId(); }
        Random rnd = new Random();
        int r = rnd.nextInt(count);
        name = ((GhostEntry)ghosts.get(r)).getGhostId();
        // Redraws until the pick differs from ghostId ignoring case; for example with [a, b, c]
        // and "b", any draw of index 1 is repeated, so a and c each end up with probability 1/2.
        while(name.equalsIgnoreCase(ghostId) ){
            int r2 = rnd.nextInt(count);
            name = ((GhostEntry)ghosts.get(r2)).getGhostId();
        }
        return name;
    }

}
