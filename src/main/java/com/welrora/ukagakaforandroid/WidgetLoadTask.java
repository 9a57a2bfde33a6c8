package com.welrora.ukagakaforandroid;

import android.os.AsyncTask;

import java.io.File;

class WidgetLoadTask extends AsyncTask {
	final UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service;

	WidgetLoadTask(UkagakaForAndroidWidget.UkagakaForAndroidWidgetService service) {
		super();
		this.service = service;
	}

	/**
	 * Same first-launch check and load order as the wallpaper init: store, default archive,
	 * library, ghost, then the views bound to it and the shells.
	 */
	protected Void loadInBackground(Void... params) {
		service.initResourceStore();
		// もし初回起動ならデフォルトのゴーストを展開
		String packageFolderPath = service.getExternalFilesDir(null).getAbsolutePath();
		File uiDir = new File(packageFolderPath + File.separator + "ghost" + File.separator + "andosan");
		if (!uiDir.exists()) {
			service.extractBundledNar();
		}

		service.linkSaoriLibrary();

		service.loadSelectedGhost();
		service.applyLoadedGhost(service.currentGhost);
		service.shells[0].setSurfaceSet(service.currentGhost.surfaceSet);
		service.shells[1].setSurfaceSet(service.currentGhost.surfaceSet);
		NarUtil.ensureNarDir(service);
		NarUtil.ensureNarShellDir(service);

		return null;
	}

	/**
	 * Runs on the UI thread after loading. It starts the ghost manager (clock and boot event) and
	 * runs it, then reloads the ghost list of the resource store if there is one.
	 */
	protected void onLoaded(Void arg0) {
		service.ghostManager.onWindowShown();
		service.ghostManager.run();
		if (service.resourceStore != null) {
			service.resourceStore.reload();
		}

	}


	@Override
	protected Object doInBackground(Object... params) {
		return loadInBackground((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onLoaded((Void)result);
	}

}
