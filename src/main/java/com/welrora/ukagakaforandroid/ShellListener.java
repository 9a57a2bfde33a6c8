package com.welrora.ukagakaforandroid;

/**
 * Callbacks for shell install, load, save and dialog events. Load and save failures report the
 * path involved.
 */
public interface ShellListener {
    void onShellInstalled(String shellName, String path);

    void onShellsInstalled(String[] shellNames, String[] paths);

    void onLoadStart();

    void onLoadEnd();

    void onLoadFailed(String path);

    void onSaveStart();

    void onSaveFailed(String path);

    void onDelete();

    void onUpdate();

    void onChooseGhost();

    void onCancel();

    void onDismiss();
}
