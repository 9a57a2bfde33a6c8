/*
 * Runs a home-screen widget that shows a ghost's shells. Taps on the widget send broadcasts back
 * to this provider, which starts or stops the nested service, opens the app, changes the stored
 * shell scale, or shows or hides the button bar. While running, the provider sets a one-shot alarm
 * about every second; its broadcast comes back here, is forwarded to a receiver the service
 * registers, and sets the next alarm. The service runs a 200 ms timer task, composes up to three
 * shells into one bitmap at the stored scale, and sends battery changes to the ghost as events.
 */
package com.welrora.ukagakaforandroid;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;

public class UkagakaForAndroidWidget extends AppWidgetProvider {
	/**
	 * Binary name of the nested service class, with `$` as the separator. isServiceRunning
	 * prefixes it with the package name to match the class names in the running-service list.
	 */
	private final String serviceClassName = ".UkagakaForAndroidWidget$UkagakaForAndroidWidgetService";
	
	/**
	 * Alarm period in milliseconds; scheduleUpdate also rounds each alarm time up to a multiple of
	 * this value.
	 */
	private final int updateIntervalMs = 1000;
	
	/**
	 * Holds the ghost player, four shell and balloon slots, and the widget's RemoteViews. It is
	 * started by the START_WIDGET broadcast and torn down through stopUpdateService.
	 */
	public static class UkagakaForAndroidWidgetService extends Service {
		private final int slotCount = 4;
		GhostManager resourceStore = null;
		ScriptPlayer ghostManager = null;
		Ghost currentGhost = null;
		ShellView[] shells = null;
		BalloonView[] balloons = null;
		AppWidgetManager widgetManager = null;
		ComponentName widgetName = null;
		RemoteViews widgetViews = null;
		Timer refreshTimer = null;
		Handler uiHandler = new Handler();
		/**
		 * Last surface id seen in each of the first three slots; "-1" is written at start as the
		 * "nothing shown yet" value.
		 */
		String[] shellNames = new String[3];
		BroadcastReceiver screenReceiver = null;
		IntentFilter	screenOnFilter = null;
		IntentFilter	screenOffFilter = null;
		BroadcastReceiver updateReceiver = null;
		IntentFilter	updateFilter = null;
		boolean destroyed = false;
		int shellScale = 30;
		
		/**
		 * Previous battery status and level, seeded in onCreate and compared with each new reading
		 * in handleBatteryStatus to detect transitions.
		 */
		private int batteryStatus = -1;
		private int batteryLevel = 0;
		
		private LifecycleCallback ghostListener = new WidgetListener(this);
		private BroadcastReceiver batteryReceiver = new WidgetBatteryReceiver(this);
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			
			screenOnFilter  = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenReceiver(this);
			// One receiver is registered twice, once per filter, so it gets both screen-on and
			// screen-off.
			getApplicationContext().registerReceiver(screenReceiver, screenOnFilter);
			getApplicationContext().registerReceiver(screenReceiver, screenOffFilter);
			
			// 電池の残量をチェック
	        IntentFilter batteryFilter = new IntentFilter();
	        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	        // ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery intent
	        // at once. That lets the fields start from real values rather than treating the first
	        // broadcast as a change.
	        Intent batteryStatus = getApplicationContext().registerReceiver(batteryReceiver, batteryFilter);
	        
	        this.batteryStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
	        this.batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		}

		@Override
		public void onDestroy() {
			destroyed = true;
			
			// Cancelling the timer first stops further update ticks from touching the player and
			// views during teardown.
			if(refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
			
			try {
				if(ghostManager != null) {
					ghostManager.reset();
					ghostManager.cancelTimer();
					ghostManager.setStateListener(ghostListener);
					ghostManager.requestClose();
					ghostManager.finishPending();
				}
			} catch(Exception e) {
			}

			// Both receivers registered by onCreate and onStartCommand are removed; the battery
			// receiver's removal is wrapped so a failure there does not stop the widget from being
			// reset below.
			getApplicationContext().unregisterReceiver(screenReceiver);
			getApplicationContext().unregisterReceiver(updateReceiver);
			
			try {
				getApplicationContext().unregisterReceiver(batteryReceiver);
			}catch(Exception e){
			}
			
			// Switches the widget to the "service stopped" text and hides the shell image, using a
			// partial update so the click handlers set in onUpdate are kept.
			if((widgetViews != null) && (widgetManager != null) && (widgetName != null)) {
				widgetViews.setViewVisibility(R.id.widget_text01, View.VISIBLE);
				widgetViews.setTextViewText(R.id.widget_text01, getApplicationContext().getText(R.string.widget_servicestop));
				widgetViews.setViewVisibility(R.id.widget_text02, View.GONE);
				widgetViews.setViewVisibility(R.id.widget_text03, View.GONE);
				widgetViews.setImageViewBitmap(R.id.widget_shell01, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
				widgetViews.setViewVisibility(R.id.widget_shell01, View.GONE);
				widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widgetName), widgetViews);
			}

			try	{
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			super.onDestroy();
		}

		@Override
		public final int onStartCommand(android.content.Intent intent, int flags, int startId) {
			updateReceiver = new UpdateReceiver(this);
			updateFilter = new IntentFilter();
			updateFilter.addAction("com.welrora.ukagakaforandroid.UPDATE_WIDGET");
			// A receiver for the app's own action must say whether it is exported (target SDK 34).
			if (Build.VERSION.SDK_INT >= 26)
				getApplicationContext().registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				getApplicationContext().registerReceiver(updateReceiver, updateFilter);
			AppPreferences.init(getApplicationContext());
			// The player and all four shell and balloon slots are built before the load task
			// starts, since applyLoadedGhost hands these arrays to the player.
			ghostManager = new ScriptPlayer(getApplicationContext());
			shells = new ShellView[slotCount];
			balloons = new BalloonView[slotCount];
			for (int i = 0; i < slotCount; i++) {
				shells[i] = new ShellView(getApplicationContext(), i);
				balloons[i] = new BalloonView(getApplicationContext(), i);
			}
			
			reloadShellsAsync();
			
			widgetManager = AppWidgetManager.getInstance(this);
			// Identifies this provider so getAppWidgetIds returns every placed instance of the
			// widget.
			widgetName = new ComponentName("com.welrora.ukagakaforandroid", "com.welrora.ukagakaforandroid.UkagakaForAndroidWidget");
			widgetViews = new RemoteViews(getPackageName(), R.layout.main_widget);
			
			shellNames[0] = "-1";
			shellNames[1] = "-1";
			shellNames[2] = "-1";
			
			widgetViews.setViewVisibility(R.id.widget_text01, View.VISIBLE);
			widgetViews.setTextViewText(R.id.widget_text01, getApplicationContext().getText(R.string.widget_loadghost));
			widgetViews.setViewVisibility(R.id.widget_text02, View.GONE);
			widgetViews.setViewVisibility(R.id.widget_text03, View.GONE);
			widgetViews.setImageViewBitmap(R.id.widget_shell01, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			widgetViews.setViewVisibility(R.id.widget_shell01, View.GONE);
			// Shows the "loading ghost" text until the first composed image replaces it.
			widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widgetName), widgetViews);
			
			refreshTimer = new Timer(true);
			// Daemon timer: its first tick comes after 3000 ms, then one every 200 ms.
			refreshTimer.scheduleAtFixedRate(new WidgetUpdateTimer(this), 3000, 200);
			
			// START_STICKY asks the system to recreate the service if it is killed.
			return START_STICKY;
		}
		
		private void reloadShellsAsync() {
			WidgetLoadTask reloadShellsTask = new WidgetLoadTask(this);
			reloadShellsTask.execute(new Void[0]);
		}
		
		/** 複数のシェルを合成して1つのBitmapにまとめる */
		Bitmap composeShells(ShellView[] shellViews) {
			// Draws each of the first three slots at the stored scale percent and places them side
			// by side on one transparent bitmap. Returns null when there is no array or nothing
			// drawable, so callers must handle null.
			if(shellViews == null)
				return null;
			
			int maxHeight = 0, totalWidth = 0;
			Bitmap[] bitmaps = new Bitmap[3];
			// The scale is a percentage of the shell canvas size; a missing or non-positive stored
			// value is reset to 30 and saved.
			int rate = (int)PrefUtil.getLong2(getApplicationContext(), "widget_shellscale");
			
			if ( rate <= 0 ) {
				rate = 30;
				PrefUtil.putLong2(getApplicationContext(), "widget_shellscale", rate);
			}
			
			for (int i = 0; i < 3; i++) {
				if(shellViews[i].surfaceId != null) {
					if (shellViews[i].surfaceId.equalsIgnoreCase("-1") == false
						&& shellViews[i].surface != null
						&& shellViews[i].surface.canvasWidth > 0
						&& shellViews[i].surface.canvasHeight > 0) {
						
						// For example, a 400×600 canvas at rate 30 gives 120×180; a size that
						// rounds down to 0 skips the slot.
						int w = shellViews[i].surface.canvasWidth * rate / 100;
						int h = shellViews[i].surface.canvasHeight * rate / 100;
						if (w <= 0 || h <= 0)
							continue;
						
						Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(tmp);

						shellViews[i].layout(0, 0, w, h);
						shellViews[i].draw(c);
						// 描画済みのシェル画像を複製して保持
						BitmapDrawable resized = new BitmapDrawable(getResources(), Bitmap.createBitmap(tmp));
						// The drawable holds a copy, so the temporary bitmap can be recycled right
						// away.
						if(tmp != null)
							tmp.recycle();
						
						if (maxHeight < h)
							maxHeight = h;
						totalWidth += w;
						bitmaps[i] = resized.getBitmap();
					}
					
					// The id is recorded for any slot with a non-null id, even one that was
					// skipped, including "-1".
					shellNames[i] = shellViews[i].surfaceId;
				}
			}
			// Frees the per-slot copies before returning null, because none of them is drawn.
			if (maxHeight <= 0 || totalWidth <= 0) {
				// 表示可能なシェルが1つも無い場合
				for (int i = 0; i < 3; i++) {
					if(bitmaps[i] != null)
						bitmaps[i].recycle();
				}
				return null;
			}

			// 合成描写用ビットマップ
			
			// シェルの分だけ横に長い背景を作る
			Bitmap dstBmp = Bitmap.createBitmap(totalWidth,
					maxHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dstBmp);
			c.drawColor(Color.TRANSPARENT);
			Paint p = new Paint();
			p.setAntiAlias(true);

			int w = 0;
			int h = 0;
			// シェルを描く
			int wt = 0;
			for (int i = 0; i < 3; i++) {
				if (bitmaps[i] == null)
					continue;

				w = bitmaps[i].getWidth();
				h = bitmaps[i].getHeight();
				// 右端から順に並べる
				int dx = totalWidth - w - wt;
				// 下辺を合わせる
				int dy = maxHeight - h;

				// Slot 0 sits at the right edge. With widths 120 and 90 and a maximum height of
				// 180, slot 0 goes at x=90 and slot 1 at x=0. A 150-high bitmap gets y=30, so all
				// bottoms line up.
				c.drawBitmap(bitmaps[i], dx, dy, p);
				wt += w;

				// Each copy is recycled once drawn; only the composed bitmap is returned.
				bitmaps[i].recycle();
			}

			return dstBmp;
		}
		
		/** 電池状態をSHIORIに通知（ACTION_BATTERY_CHANGEDに反応） */
		void handleBatteryStatus(Intent batteryStatus) {
	        // Event arguments: level, a fixed -1, "online" or "offline", and a detail string such
	        // as "low,charging".
	        String[] arg = new String[4];

			if(batteryStatus != null) {
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				
				StringBuffer detail = new StringBuffer();
				arg[0] = String.valueOf(level);
				arg[1] = String.valueOf(-1);
				
				// Bands: 70–100 high, 31–69 mid, 6–30 low, 5 or less critical, above 100 unknown.
				// For example, level 25 while charging gives "low,charging".
				if(level <= 100 && level >= 70)
				{
					detail.append("high");
				}else if(level < 70 && level > 30){
					detail.append("mid");
				}else if(level <= 30 && level > 5) {
					detail.append("low");
				}else if(level <= 5) {
					detail.append("critical");
				}else{
					detail.append("unknown");
				}
				
				switch(status){
				case BatteryManager.BATTERY_STATUS_CHARGING:
					arg[2] = "online";
					detail.append(",charging");
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					arg[2] = "offline";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					arg[2] = "online";
					detail.append(",charging");
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					arg[2] = "offline";
					break;
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
				default:
					arg[2] = "offline";
					break;
				}
				
				arg[3] = detail.toString();
				
				// The notify event is sent on every update. Start and stop events are sent only
				// when the status moves between charging or full and discharging or not-charging.
				// Because of the else-if, a drop from 40 to 3 sends only OnBatteryLow.
				if(ghostManager != null) {
					
					ghostManager.sendEvent("OnBatteryNotify", arg);
					
					//状態の変化に応じてSHIORIに通知
					if(this.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
						|| this.batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
					{
						if(status == BatteryManager.BATTERY_STATUS_DISCHARGING
							|| status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
						{
							//充電終了
							ghostManager.sendEvent("OnBatteryChargingStop", arg);
						}
					}else if(this.batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING
							|| this.batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
					{
						if(status == BatteryManager.BATTERY_STATUS_CHARGING
							|| status == BatteryManager.BATTERY_STATUS_FULL)
						{
							ghostManager.sendEvent("OnBatteryChargingStart", arg);
						}
					}
					
					//電池残量に応じてSHIORIに通知
					if(batteryLevel > 30
						&& level <= 30)
					{
						//low
						ghostManager.sendEvent("OnBatteryLow", arg);
					}else if(batteryLevel > 5
						&& level <= 5)
					{
						//critical
						ghostManager.sendEvent("OnBatteryCritical", arg);
					}
				}
				
				// The stored state advances even when there is no player, so a later update does
				// not report an old transition.
				this.batteryStatus = status;
				batteryLevel = level;
			}
		}

		void applyLoadedGhost(Ghost result) {
			// Expects a non-null loaded ghost; every slot gets its surface set after the player is
			// given the views.
			ghostManager.setViews(shells, balloons);

			for (int i = 0; i < slotCount; i++) {
				shells[i].setSurfaceSet(result.surfaceSet);
			}
		}

		final void initResourceStore() {
			resourceStore = new GhostManager(getApplicationContext());
		}

		final void extractBundledNar() {
			AssetManager assetManager = this.getAssets();
			InputStream zipData = null;
			FileOutputStream ns = null;
			try {
				zipData = assetManager.open("andosan.zip");
				File outDir = this.getExternalFilesDir(null);
				String outPath = "andosan";
				File zipPath = new File(outDir, outPath + ".nar");
				ns = new FileOutputStream(zipPath);

				NarUtil.copyAndMd5(zipData, ns);
				// Copies the bundled archive to the app's external files directory as andosan.nar
				// and installs it under the name "andosan". It needs initResourceStore to have run
				// first; an IOException skips the install silently.
				resourceStore.install(outPath, zipPath.getPath());
			} catch (IOException e1) {
			}
		}

		final void linkSaoriLibrary() {
			File saoriPath = new File(getFilesDir(), "saori");
			// The library is exposed under a .dll name inside the saori directory by a symlink.
			// The link is made only if nothing exists at that path, and waitFor blocks until ln
			// ends.
			if ((saoriPath.exists() && saoriPath.isDirectory()) || saoriPath.mkdirs()) {
				Runtime runtime = Runtime.getRuntime();
				String ssuLib = getFilesDir().getParent() + "/lib/libssu.so";
				String ssuLink = saoriPath.getAbsolutePath() + "/ssu.dll";
				if (!new File(ssuLink).exists()) {
					try {
						runtime.exec("ln -s " + ssuLib + " " + ssuLink).waitFor();
					} catch (IOException e) {
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		/**
		 * 選択されているゴーストを読み込む
		 */
		final void loadSelectedGhost() {
			String ghostName = AppPreferences.getGhostOnWidget();
			// A null preference means "andosan". "AtTheApplication" means the ghost last run in
			// the app, and falls back to "andosan" if there is none.
			if (ghostName == null) {
				ghostName = "andosan";
			} else if (ghostName.equalsIgnoreCase("AtTheApplication")) {
				ghostName = resourceStore.getLastRunGhost();
				if (ghostName == null) {
					ghostName = "andosan";
				}
			}

			Ghost loadedGhost = null;

			try {
				// If loading the chosen ghost throws or returns null, "andosan" is loaded instead.
				// It needs initResourceStore to have run first.
				loadedGhost = resourceStore.getShellGhost(ghostName);
			} catch (Exception e) {
				loadedGhost = resourceStore.getShellGhost("andosan");
			}
			if (loadedGhost == null)
				loadedGhost = resourceStore.getShellGhost("andosan");

			ghostManager.setGhost(loadedGhost);
			currentGhost = loadedGhost;
		}
	}
	
	private void stopUpdateService(Context context)
	{
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(getUpdatePendingIntent(context));
        
        Intent widgetService = new Intent(context.getApplicationContext(), UkagakaForAndroidWidgetService.class);
        
        // The service is stopped only if it is found running; the pending alarm is cancelled
        // either way.
        if(isServiceRunning(context.getApplicationContext(), serviceClassName)) {
        	context.getApplicationContext().stopService(widgetService);
        }
	}
	
	private boolean isServiceRunning(Context context, String className) {
	    // 現在起動しているサービスの一覧から、自分のサービスが稼働しているかをチェック
	    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for the whole list so the match is not cut short.
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

	    int serviceNum = serviceList.size();
	    for (int index = 0; index < serviceNum; index++) {
	        if (serviceList.get(index).service.getClassName().equals(context.getPackageName() + className)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * The same action, target and request code 0 give the same PendingIntent identity each time,
	 * so the cancel in stopUpdateService matches the alarm set in scheduleUpdate.
	 */
	private PendingIntent getUpdatePendingIntent(Context context) {
        Intent intent = new Intent(context, com.welrora.ukagakaforandroid.UkagakaForAndroidWidget.class);

        intent.setAction("com.welrora.ukagakaforandroid.UPDATE_WIDGET");
        // ウィジェット更新
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
	
	private void scheduleUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = getUpdatePendingIntent(context);
        long startTime = System.currentTimeMillis() + 1;
        // Rounds up to the next whole interval. For example, now = 12345 becomes 12346, then 12346
        // + 1000 − 346 = 13000. The added 1 ms means a time already on a boundary still moves to
        // the next one.
        startTime = startTime + updateIntervalMs - (startTime % updateIntervalMs);  // 次の1秒の区切りに合わせる
        alarmManager.set(AlarmManager.RTC, startTime, pending);
    }
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Resets the button bar to visible so a widget added later shows its buttons.
		long flag = View.VISIBLE;
		PrefUtil.putLong2(context, "widgetbutton_viewflag", flag);

		//リソースが削除された時に呼び出される
		stopUpdateService(context);
        super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
        super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super handles the standard widget broadcasts, which reach onUpdate and the other
		// callbacks. A null intent leaves the action empty, so none of the branches below match.
		super.onReceive(context, intent);
		
		String action = "";
		
		if(intent != null)
		{
			action = intent.getAction();
			if(action == null)
				return;
		}
		
		
		// The service is stopped before it is started, so a reload always begins from a fresh
		// onStartCommand. The alarm loop then starts or restarts.
		if(action.equals("com.welrora.ukagakaforandroid.START_WIDGET")){
			Intent service = null;
	        service = new Intent(context.getApplicationContext(), UkagakaForAndroidWidgetService.class);
	        
			//ウィジェットの更新サービス停止
	        stopUpdateService(context);
			//スタート
	        
	        context.getApplicationContext().startService(service);
			//次の更新を予約
	        scheduleUpdate(context.getApplicationContext());
		}else if(action.equals("com.welrora.ukagakaforandroid.UPDATE_WIDGET"))
		{
			Intent service = null;
	        service = new Intent();
	        //UPDATE_WIDGETを送信する
	        service.setAction("com.welrora.ukagakaforandroid.UPDATE_WIDGET");
	        // Forwarded to the receiver the service registers at runtime for this action. It stays
	        // implicit: a registered receiver gets no broadcast aimed at a component, and the
	        // manifest receiver (target SDK 26+) gets no implicit one, so it does not come back here.
	        context.getApplicationContext().sendBroadcast(service);
			//次の更新を予約
	        scheduleUpdate(context.getApplicationContext());
		}else if(action.equals("com.welrora.ukagakaforandroid.STOP_WIDGET"))
		{
			//ウィジェットの更新サービス停止
			stopUpdateService(context);
		}else if(action.equals("com.welrora.ukagakaforandroid.START_APP"))
		{
			//ウィジェットの更新サービス停止
			stopUpdateService(context);

			Intent newIntent = new Intent(context.getApplicationContext(), UkagakaForAndroid.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(newIntent);
		}else if(action.equals("com.welrora.ukagakaforandroid.CHANGESCALE_PLUS")){
			// Adds 10 percent per tap, so 990 becomes 1000. Values above 1000 are written back as
			// 1000 instead of being raised, and a non-positive value resets to 30.
			int rate = (int)PrefUtil.getLong2(context, "widget_shellscale");
			
			if ( rate <= 0 ) {
				rate = 30;
				PrefUtil.putLong2(context, "widget_shellscale", rate);
			}else if ( rate > 1000 ){
				PrefUtil.putLong2(context, "widget_shellscale", 1000);
			}else{
				rate = rate + 10;
				PrefUtil.putLong2(context, "widget_shellscale", rate);
			}
		}else if(action.equals("com.welrora.ukagakaforandroid.CHANGESCALE_MINUS")){
			// Subtracts 10 percent per tap with a floor of 10, so 15 becomes 10 rather than 5.
			int rate = (int)PrefUtil.getLong2(context, "widget_shellscale");
			
			if ( rate <= 0 ) {
				rate = 30;
				PrefUtil.putLong2(context, "widget_shellscale", rate);
			}else{
				rate = rate - 10;
				if (rate <= 0 )
					rate = 10;
				PrefUtil.putLong2(context, "widget_shellscale", rate);
			}
		}else if(action.equals("com.welrora.ukagakaforandroid.CHANGE_BUTTON_VISIBLE"))
		{
			Integer flag = 0;
			flag = (int)PrefUtil.getLong2(context, "widgetbutton_viewflag");
			// Toggles between VISIBLE and GONE; any other stored value becomes VISIBLE.
			if(flag == View.VISIBLE){
				flag = View.GONE;
				PrefUtil.putLong2(context, "widgetbutton_viewflag", flag);
			}else {
				flag = View.VISIBLE;
				PrefUtil.putLong2(context, "widgetbutton_viewflag", flag);
			}
			// A partial update changes only the button bar, leaving the image, texts and click
			// intents as they are.
			RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
			widgetViews.setViewVisibility(R.id.layout_buttons, flag);	// ボタンの表示/非表示
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName cName = new ComponentName("com.welrora.ukagakaforandroid", "com.welrora.ukagakaforandroid.UkagakaForAndroidWidget");
			
			if(manager != null && cName != null)
				manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(cName), widgetViews);
		}
	}

	@Override

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// RemoteViewsを使ってViewを更新
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
        
        // witgetがクリックされたときのイベントハンドラとしてPendingIntentを設定
        //アプリ立ち上げ
        Intent intentStart = new Intent("com.welrora.ukagakaforandroid.START_APP", null, context, UkagakaForAndroidWidget.class);
        // All the click intents use request code 0 but differ by action, so each gets its own
        // PendingIntent and none overwrites another.
        PendingIntent pendingStart = PendingIntent.getBroadcast(context, 0, intentStart, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.button_widget_startapp, pendingStart);
        //Service 起動
        Intent intentReload = new Intent("com.welrora.ukagakaforandroid.START_WIDGET", null, context, UkagakaForAndroidWidget.class);
        PendingIntent pendingReload = PendingIntent.getBroadcast(context, 0, intentReload, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.button_widget_reload, pendingReload);
        //Service 停止
        Intent intentStop = new Intent("com.welrora.ukagakaforandroid.STOP_WIDGET", null, context, UkagakaForAndroidWidget.class);
        PendingIntent pendingStop = PendingIntent.getBroadcast(context, 0, intentStop, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.button_widget_stop, pendingStop);
        //拡大率+
        Intent intentPlus = new Intent("com.welrora.ukagakaforandroid.CHANGESCALE_PLUS", null, context, UkagakaForAndroidWidget.class);
        PendingIntent pendingPlus = PendingIntent.getBroadcast(context, 0, intentPlus, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.button_widget_scaleplus, pendingPlus);
        //拡大率-
        Intent intentMinus = new Intent("com.welrora.ukagakaforandroid.CHANGESCALE_MINUS", null, context, UkagakaForAndroidWidget.class);
        PendingIntent pendingMinus = PendingIntent.getBroadcast(context, 0, intentMinus, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.button_widget_scaleminus, pendingMinus);
        //ボタンビューの表示／非表示を切り替え
        Intent intentVisibleChange = new Intent("com.welrora.ukagakaforandroid.CHANGE_BUTTON_VISIBLE", null, context, UkagakaForAndroidWidget.class);
        PendingIntent pendingVisibleChange = PendingIntent.getBroadcast(context, 0, intentVisibleChange, PendingIntent.FLAG_IMMUTABLE);
        
        // Tapping the shell image or any text line shows or hides the button bar.
        widgetViews.setOnClickPendingIntent(R.id.widget_shell01, pendingVisibleChange);
        widgetViews.setOnClickPendingIntent(R.id.widget_text01, pendingVisibleChange);
        widgetViews.setOnClickPendingIntent(R.id.widget_text02, pendingVisibleChange);
        widgetViews.setOnClickPendingIntent(R.id.widget_text03, pendingVisibleChange);
        widgetViews.setTextViewText(R.id.widget_text01, context.getApplicationContext().getText(R.string.widget_servicestop));
        // The saved button-bar visibility is reapplied, so a full update does not undo the user's
        // choice.
        long flag = PrefUtil.getLong2(context, "widgetbutton_viewflag");

        widgetViews.setViewVisibility(R.id.layout_buttons, (int)flag);	// ボタンの表示/非表示
        
        // Witgetを更新
        appWidgetManager.updateAppWidget(appWidgetIds, widgetViews);
    }
}
