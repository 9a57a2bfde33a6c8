package com.welrora.ukagakaforandroid;

/**
 * Callbacks for shell install, load, save and dialog events. Load and save failures report the
 * path involved.
 */
public interface ShellListener {
    void onVanished(String ghostName, String descriptName);

    void onChoices(String[] labels, String[] ids);

    void onOpenCommunicateBox();

    void onChangeGhostRandom();

    void onOpenInputBox(String id);

    void onUpdateReady();

    void onChangeShell(String shellId);

    void onQuitRequested();

    void onUpdate();

    void onChooseGhost();

    void onCancel();

    void onPackageReady();
}
