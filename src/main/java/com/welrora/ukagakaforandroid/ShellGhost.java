/*
 * Builds a ghost together with its current shell: the constructor sets the folder, name, empty
 * surface set and context, then loadConfig does the loading. loadConfig parses the ghost's master
 * descript, takes the shell ID saved in preferences under the folder name (storing "master" when
 * none is saved), parses that shell's descript, loads surfaces from the shell folder into
 * surfaceSet, and selects a SHIORI loader. A ghost descript that cannot be read sets loadError and
 * stops before surfaces and SHIORI are set up. A surface load failure also sets loadError.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * シェルを含めてゴーストを読み込み、管理する
 */
public class ShellGhost extends Ghost{

    /**
     * The fields are set before loadConfig, which reads ghostDir, ghostName, surfaceSet and context.
     */
    public ShellGhost(String gpath, Context context) {
        this.ghostDir = gpath;
        this.ghostName = new File(gpath).getName();
        surfaceSet = new SurfaceSet();
        this.context = context;
        this.loadShellNames();
        loadConfig();
        recordCreateCount();
    }
    /**
     * descript解析と、サーフェスセット構築を行う。
     * descript解析エラーの場合、loadErrorにtrueとする。
     */
    @Override
    protected void loadConfig(){
        deleteListedFiles();
        String ghostDescriptDir = ghostDir + "/ghost/master/";
        String ghostDescriptPath = ghostDescriptDir + "descript.txt";
        DescriptParser ghostParser = new DescriptParser(ghostDescriptPath);


        //現在のゴーストから、前回、何のシェルが選択されてたかを取得
        currentShellId = PrefUtil.getString2(context, "currentshellid"+this.ghostName);
        // The key uses the folder name, so a missing value on first load is replaced by "master"
        // and saved for later loads.
        if(currentShellId==null){
            //未設定ならmasterとする
            currentShellId = "master";
            PrefUtil.putString2(context, "currentshellid"+this.ghostName,currentShellId);
        }

        String shellPath = ghostDir + "/shell/" + currentShellId + "/";
        String shellDescPath = shellPath + "descript.txt";
        DescriptParser shellParser = new DescriptParser(shellDescPath);
        // Only the ghost descript is fatal; returning here skips the shell descript, surfaces and
        // SHIORI selection.
        try{
            this.descript = ghostParser.parse();
        }catch(Exception e){
            //ゴーストのdescriptが読み込めない場合は呼び出し側がloadErrorで判断する
            this.loadError = true;
            return;
        }
        try{
            this.shellDescript = shellParser.parse();
        }catch(Exception e){
            //シェルのdescriptが読み込めなくても続行する
        }

        File sdir = new File(shellPath);//文字列形式のフルパスからFileオブジェクト作成

        ArrayList<String> fl = new ArrayList<String>();
        
        // When the shell folder is missing or no file passes the surface filter, fl stays empty
        // and the two-argument SurfaceLoader is used instead.
        if(sdir.exists()){
            for(File f : sdir.listFiles(createSurfaceFilter())){

                if(f.exists()) fl.add(f.getAbsolutePath());
                
            }
        }
        // Passed only for typing; toArray allocates a correctly sized array when this one is too
        // small.
        String[] pngpaths = new String[0];
        if(fl.size()>=1){
            SurfaceLoader sl = new SurfaceLoader(surfaceSet,shellPath,fl.toArray(pngpaths));
            // loadError only changes from false to true here, so an error already recorded is
            // never cleared by a successful surface load.
            if(this.loadError==false){
                this.loadError = sl.loadFailed;
            }
        }else{
            SurfaceLoader sl = new SurfaceLoader(surfaceSet,shellPath);
            if(this.loadError==false){
                this.loadError = sl.loadFailed;
            }
        }
        // The SHIORI loader is chosen from the master folder and the parsed ghost descript.
        this.shioriLoader = WidgetShioriFactory.getInstance().selectShiori(ghostDescriptDir, this.descript, this.context);

    }

}
