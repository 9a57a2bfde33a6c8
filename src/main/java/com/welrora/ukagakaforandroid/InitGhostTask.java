/*
 * Prepares the wallpaper's ghost off the UI thread: initialises the store, extracts the default
 * archive when the andosan ghost folder is missing, links the library, loads the ghost, binds its
 * surface set to the first two surfaces and ensures both nar folders. Back on the UI thread it
 * resets and runs the engine if one exists and applies the scale to three surfaces.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

import java.io.File;

class InitGhostTask extends AsyncTask {
	final GhostWallpaperEngine owner;

	InitGhostTask(GhostWallpaperEngine owner) {
		this.owner = owner;
	}

	protected Void initInBackground(Void... params) {
		owner.initStore();
		// もし初回起動ならデフォルトのゴーストを展開
		String packageFolderPath = owner.wallpaper.getExternalFilesDir(null).getAbsolutePath();
		File uiDir = new File(packageFolderPath + File.separator + "ghost" + File.separator + "andosan");
		if (!uiDir.exists()) {
			owner.extractDefaultNar();
		}

		owner.linkSaoriLibrary();

		owner.loadGhost();
		owner.extractShortcutMap(owner.ghost);
		owner.surfaces[0].setSurfaceSet(owner.ghost.surfaceSet);
		owner.surfaces[1].setSurfaceSet(owner.ghost.surfaceSet);
		NarUtil.ensureNarDir(owner.wallpaper);
		NarUtil.ensureNarShellDir(owner.wallpaper);

		return null;
	}

	protected void onInitDone(Void result) {
		if (owner.engine != null) {
			owner.engine.reset();
			owner.engine.run();
			for (int i =0; i < 3; i++) {
				owner.surfaces[i].setScale(owner.scale);
			}
		}
		// These two fields are set even when no engine exists.
		owner.reloadPending = true;
		owner.wakeDelay = 200;

	}


	@Override
	protected Object doInBackground(Object... params) {
		return initInBackground((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onInitDone((Void)result);
	}

}
