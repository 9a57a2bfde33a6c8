package com.welrora.ukagakaforandroid;

/**
 * Callbacks from the script player: script commands (open a box, change ghost or shell, quit,
 * choices), a vanished ghost, a ready update or package, and the progress of the talk.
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

    void onScriptQueued();

    void onTextAppended();

    void onBalloonClosed();

    void onPackageReady();
}
