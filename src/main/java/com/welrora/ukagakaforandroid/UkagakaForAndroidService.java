package com.welrora.ukagakaforandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Background service of the main activity.
 * <ul>
 * <li>android.intent.action.RUN (data: an archive URL from a browser link): DownloadNarTask; the
 * task stops the service when done, and the activity installs the archive by its type.</li>
 * <li>timer_start / timer_stop: while the activity is paused, bottle-log playback (ConvertTask)
 * is scheduled after BOTTLE_DELAY ms; resuming cancels it.</li>
 * <li>canstopsensing: the activity no longer needs the service; it stops unless a later start
 * is still pending.</li>
 * <li>update (createUpdateIntent): network update of a ghost (GhostUpdateTask).</li>
 * </ul>
 */
public class UkagakaForAndroidService extends Service {

	static final String ACTION_UPDATE = "com.welrora.ukagakaforandroid.UPDATE_GHOST";
	// 一時停止からボトルログ再生までの待ち時間.
	static final long BOTTLE_DELAY = 5 * 60 * 1000L;

	// ボトルログを流すスクリプトプレイヤー (ConvertTaskが作る).
	ScriptPlayer conversionRunner = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable bottleRunnable = new Runnable() {
		@Override
		public void run() {
			new ConvertTask(UkagakaForAndroidService.this).execute(new Context[] { UkagakaForAndroidService.this });
		}
	};

	public static Intent createUpdateIntent(Context context, String url, String ghostName, String ghostDir) {
		Intent intent = new Intent(context, UkagakaForAndroidService.class);
		intent.setAction(ACTION_UPDATE);
		intent.putExtra("url", url);
		intent.putExtra("ghostname", ghostName);
		intent.putExtra("ghostdir", ghostDir);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		AppPreferences.init(getApplicationContext());
		if (action.equals(Intent.ACTION_RUN)) {
			Uri uri = intent.getData();
			if (uri != null) {
				new DownloadNarTask(this, uri, startId).execute(new Context[] { this });
			}
		} else if (action.equals("timer_start")) {
			handler.removeCallbacks(bottleRunnable);
			handler.postDelayed(bottleRunnable, BOTTLE_DELAY);
		} else if (action.equals("timer_stop")) {
			handler.removeCallbacks(bottleRunnable);
		} else if (action.equals("canstopsensing")) {
			// 後から届いた開始要求があれば止まらない.
			stopSelf(startId);
		} else if (action.equals(ACTION_UPDATE)) {
			new GhostUpdateTask(this, intent.getStringExtra("url"), intent.getStringExtra("ghostname"),
					intent.getStringExtra("ghostdir")).execute(new Object[0]);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(bottleRunnable);
		super.onDestroy();
	}
}
