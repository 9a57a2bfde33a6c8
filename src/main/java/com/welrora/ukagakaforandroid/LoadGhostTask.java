/*
 * Switches the wallpaper to the ghost named by ghostName: the background step fetches it from
 * narStore, clears the name and binds its surface set to the three surfaces, then the UI-thread
 * step passes it to the engine and resets it. reloadPending is cleared first and set again at the
 * end.
 */
package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

class LoadGhostTask extends AsyncTask {
	final GhostWallpaperEngine owner;

	LoadGhostTask(GhostWallpaperEngine owner) {
		this.owner = owner;
	}

	protected Void loadGhost(Void... params) {
		owner.reloadPending = false;

		ShellGhost lastGhost = null;
		try {
			lastGhost = owner.narStore.getShellGhost(owner.ghostName);
			owner.ghostName = null;

		} catch (final Exception e) {
			// On failure the name is still cleared and the previous ghost stays, but onGhostLoaded
			// still runs.
			owner.ghostName = null;
			return null;
		}

		owner.ghost = lastGhost;
		for (int i = 0; i < 3; i++) {
			owner.surfaces[i].setSurfaceSet(owner.ghost.surfaceSet);
		}

		owner.surfaces[0].clear();
		owner.surfaces[0].setSurfaceSet(owner.ghost.surfaceSet);

		owner.surfaces[1].clear();
		owner.surfaces[1].setSurfaceSet(owner.ghost.surfaceSet);

		return null;
	}

	protected void onGhostLoaded(Void result) {
		owner.engine.setGhost(owner.ghost);
		owner.engine.reset();
		owner.reloadPending = true;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadGhost((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onGhostLoaded((Void)result);
	}
}
