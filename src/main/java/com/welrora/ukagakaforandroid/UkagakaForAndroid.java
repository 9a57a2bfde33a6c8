/*
 * Main activity hosting a ghost: it builds four shell and balloon view pairs, starts the
 * ScriptPlayer engine, and turns taps, macros, battery broadcasts and intents into named engine
 * events. Startup work runs in a background task after onCreate. launchGhost picks the ghost,
 * falling back to a safe-mode ghost after an unclean exit and to the bundled default when loading
 * fails. Archives are sorted by their install fields into ghost, shell or supplement installs run
 * by tasks or dialogs. Ghost and shell switches reset the engine and register ghostEventCallback
 * first. The persisted isrunning flag is set at launch and cleared by finish and onDestroy.
 */
package com.welrora.ukagakaforandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * 伺か for Android
 * 
 * メインクラス.
 * 
 */
public class UkagakaForAndroid extends ActionBarActivity implements UserInputCallback, GhostActionListener,
		StringCallback, UrlOpener, ShellCommandListener, SpecialCommandListener, NavigationListener, ShellActionListener,
		ShellListener, InstallRequestListener, UserInputListener, SelectionListener {

	// 表示用アダプタ
	static ArrayAdapter ghostListAdapter = null;

	// ダウンロードしたnarのパス
	static LongSparseArray downloadPaths = null;

	// Navigation Drawer
	private DrawerLayout drawerLayout;
	private View navigationDrawer;
	private ActionBarDrawerToggle drawerToggle;
	private Menu optionsMenu;

	/**
	 * Four views, one per screen index 0 to 3, created in setupViews; applySurfaceState sets index
	 * 0 to currentSurfaceKey and index 1 to surface 10.
	 */
	ShellView[] surfaces = null;
	private BalloonView[] balloons = null;
	FrameLayout surfaceLayout = null;
	private View emptyView = null;
	private View spareView = null;
	ProgressDialog progressDialog = null;
	MascotView surfaceManager = null;// サーフェスの配置・拡大.
	ScriptPlayer ghostEngine = null;// ゴーストエンジン.
	GhostManager ghostRepository = null;// ゴースト一覧の管理.
	private List pendingItems = null;
	private SurfaceLoader surfaceLoader = null;
	// loadSurfaceKeysで作るサーフェス番号の一覧.
	TreeMap surfaceKeys = null;
	// サーフェス一覧で現在選択している位置.
	int surfaceIndex = 0;
	// 現在のサーフェス番号.
	String currentSurfaceKey = null;
	// 表示中のサーフェス.
	private Surface currentSurface = null;
	// 現在有効なゴースト.
	Ghost currentGhost = null;
	/**
	 * When true, onResume restarts the engine and onWindowFocusChanged reapplies the shell layout.
	 */
	boolean magnifyEnabled = false;

	long lastKeyTime = -1;
	// 起動回数 (StartupLoadTaskが読み出して1増やす).
	long keyLaunchTime = 0;

	// 切り替え先として選ばれたゴースト名.
	String selectedGhost = null;
	private int unusedCounter = 0;

	/**
	 * Found in initCommunicateBox; onButtonClick_communicatebox checks it for null before reading
	 * it.
	 */
	private EditText communicateBox = null;
	// キーボードの表示・非表示を制御するオブジェクト.
	InputMethodManager inputMethodManager = null;

	// ユーザーの音声を認識するためのレシーバ
	private VoiceRecognizer sensingListener = null;

	// バッテリのステータス
	private int batteryStatus = -1;
	// バッテリー残量(%)
	private int batteryLevel = 0;
	// オーバーレイ処理への移行フラグ.
	boolean overlayPending = false;

	/**
	 * Each helper is given this activity. ghostEventCallback becomes the engine's state listener
	 * before every ghost change, shell change and close request. batteryReceiver is registered in
	 * onResume and unregistered in onPause.
	 */
	Handler messageHandler = new LoadProgressHandler(this);
	private LifecycleCallback ghostEventCallback = new ShellLoadListener(this);
	Runnable refreshRunnable = new ShellRefreshRunnable(this);
	IndexCallback errorCallback = new FinishOnCodeListener(this);
	private EventListener longPressCallback = new LongPressDialogListener(this);
	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

	public void showAboutDialog() {
		new AboutDialog().show(getFragmentManager(), "aboutdialog");
	}

	public void showForwardingDialog() {
		new OptionDialog().show(getFragmentManager(), "confirmforwarding");
    }

    /**
     * With the permission, this sets overlayPending and closes the ghost session; without it, it
     * opens the settings screen, and onActivityResult calls this method again once the user
     * returns with the permission granted.
     */
    public void checkOverlayPermission() {
        if(hasOverlayPermission()) {
            overlayPending = true;
            // プロセスを終了
            shutdownSession();
        } else {
            requestOverlayPermission();
        }
    }

    /**
     * 他アプリケーション上への表示権限があるかどうかを確認する
     * MarshmallowのAPI的に、6.0以上でのみ使用可能
     * @return 他アプリケーション上への表示権限があるかどうか
     */
    @SuppressLint("NewApi")
    public boolean hasOverlayPermission() {
        // Before Android 6.0 the permission is granted at install time, so no runtime check is
        // made.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(getApplicationContext());
    }

    /**
     * 他アプリ上への表示権限の設定画面を開く
     * MarshmallowのAPI的に、6.0以上でのみ使用可能
     */
    @SuppressLint("InlinedApi")
    public void requestOverlayPermission() {
        // The package: URI opens the settings page for this app only; the result comes back to
        // onActivityResult under REQUEST_CODE_OVERLAY_PERMISSION.
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
        startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
    }

    @Override
    public void onCancel2() {
    	ghostEngine.reset();
    }
    
	public void showMoreGhostDialog(int sakuraSurface) {
		new GeneralDialogFragment().show(getFragmentManager(), "moreghostdlg");
	}

	/**
	 * Translates a gesture code into mouse events for the engine. Each event's arguments are x, y,
	 * wheel delta, screen id, hit-area name, button and device type. Nothing happens before the
	 * engine exists.
	 */
	public void dispatchMouseEvent(int eventType, int screenId, String areaName, int x, int y) {
		if (null == ghostEngine) return;
		switch (eventType) {
			case MOUSE_DOUBLE_CLICK:
				ghostEngine.onMouseDoubleClick(screenId, x, y, areaName, 0);
				break;
			case MOUSE_CLICK:
				ghostEngine.onMouseDown(screenId, x, y, areaName, 0);
				break;
			case MOUSE_ENTER:
				ghostEngine.sendEvent("OnMouseEnter", new String[] { x + "", y + "", "0", screenId + "", areaName, "0", "mouse" });
				break;
			case MOUSE_STROKE:
				// A stroke is reported as 70 identical OnMouseMove events at one point.
				for (int i = 0; i < 70; i++) {
					ghostEngine.sendEvent("OnMouseMove", new String[] { x + "", y + "", "0", screenId + "", areaName, "",
							"mouse" });
				}
				break;
			case MOUSE_DRAG:
				// A drag is a start event at x and an end event at x + 200 on the same y.
				ghostEngine.sendEvent("OnMouseDragStart", new String[] { x + "", y + "", "0", screenId + "", areaName, "0", "mouse" });
				ghostEngine.sendEvent("OnMouseDragEnd", new String[] { (x + 200) + "", y + "", "0", screenId + "", areaName, "0",
						"mouse" });
				break;
			case MOUSE_MIDDLE_CLICK:
				// sendEvent's result decides the fallback: when OnMouseDown with button 2 is not
				// accepted, the Ex form with "middle" is sent instead.
				if (!ghostEngine.sendEvent("OnMouseDown", new String[] { x + "", y + "", "0", screenId + "", areaName, "2", "mouse" })) {
					ghostEngine.sendEvent("OnMouseDownEx", new String[] { x + "", y + "", "0", screenId + "", areaName, "middle",
							"mouse" });
				}
				boolean catched = ghostEngine.sendEvent("OnMouseUp", new String[] { x + "", y + "", "0", screenId + "", areaName, "2",
						"mouse" });
				if (!catched) {
					catched = ghostEngine.sendEvent("OnMouseUpEx", new String[] { x + "", y + "", "0", screenId + "", areaName,
							"middle", "mouse" });
				}
				// Click events go out only when neither up event was accepted. With catched true
				// the condition is false and nothing is sent; otherwise OnMouseClick is tried, and
				// OnMouseClickEx follows if that also returns false.
				if (!(catched ? true : ghostEngine.sendEvent("OnMouseClick", new String[] { x + "", y + "", "0", screenId + "",
						areaName, "2", "mouse" }))) {
					ghostEngine.sendEvent("OnMouseClickEx", new String[] { x + "", y + "", "0", screenId + "", areaName, "middle",
							"mouse" });
				}
				break;
			case MOUSE_WHEEL_UP:
				// One wheel notch is a delta of 120, and downward notches use -120.
				ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "120", screenId + "", areaName, "", "mouse" });
				break;
			case MOUSE_WHEEL_DOWN:
				ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "-120", screenId + "", areaName, "", "mouse" });
				break;
			case MOUSE_WHEEL_UP_2X:
				// The 2X to 5X codes repeat the single-notch event that many times rather than
				// sending a larger delta, so MOUSE_WHEEL_UP_3X sends three events of 120.
				for (int i = 0; i < 2; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "120", screenId + "", areaName, "", "mouse" });
				}
				break;
			case MOUSE_WHEEL_UP_3X:
				for (int i = 0; i < 3; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "120", screenId + "", areaName, "", "mouse" });
				}
				break;
			case MOUSE_WHEEL_UP_4X:
				for (int i = 0; i < 4; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "120", screenId + "", areaName, "", "mouse" });
				}
				break;
			case MOUSE_WHEEL_UP_5X:
				for (int i = 0; i < 5; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "120", screenId + "", areaName, "", "mouse" });
				}
				break;
			case MOUSE_WHEEL_DOWN_2X:
				for (int i = 0; i < 2; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "-120", screenId + "", areaName, "",
							"mouse" });
				}
				break;
			case MOUSE_WHEEL_DOWN_3X:
				for (int i = 0; i < 3; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "-120", screenId + "", areaName, "",
							"mouse" });
				}
				break;
			case MOUSE_WHEEL_DOWN_4X:
				for (int i = 0; i < 4; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "-120", screenId + "", areaName, "",
							"mouse" });
				}
				break;
			case MOUSE_WHEEL_DOWN_5X:
				for (int i = 0; i < 5; i++) {
					ghostEngine.sendEvent("OnMouseWheel", new String[] { x + "", y + "", "-120", screenId + "", areaName, "",
							"mouse" });
				}
				break;
			default:
				break;
		}
	}

	public void installNarFile(File pickedFile) {
		installNarFromPath(pickedFile.getAbsolutePath());
	}

	@Override
	public void onSubmit(String message) {
		// 対象系のモーションを止める.
		ghostEngine.reset();
		// 入力値を渡す.
		ghostEngine.onCommunicate(message);
	}

	/**
	 * ゴーストを削除し、結果を表示する.
	 */
	@Override
	public void onVanished(String ghostName, String descriptName) {
		if (ghostRepository.deleteGhost(ghostName)) {
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.delete_ghost_success), descriptName),
					Toast.LENGTH_LONG).show();
			// ゴースト一覧のデータを再取得.
			ghostRepository.reload();
		} else {
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.delete_ghost_failed), descriptName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * isDirMissing picks between the no-folder and the empty-folder message; both callers pass
	 * list == null.
	 */
	public void showNarError(boolean isDirMissing) {
		MessageDialogFragment.create(R.string.err_nar_title,
				isDirMissing ? R.string.err_no_nar_folder : R.string.err_no_nar_file).show(getFragmentManager(),
				"errormsgdlg");
	}

	public void showNarPicker(String[] list) {
		new NarPickDialog(list).show(getFragmentManager(), "narpickdlg");
	}

	/**
	 * ホームスクリーンの壁紙を取得し背景に設定.
	 */
	private void applyWallpaper() {
		// Any failure while reading the wallpaper leaves the background unchanged.
		View decorView = findViewById(android.R.id.content);
		try {
			WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
			decorView.setBackgroundDrawable(wm.getFastDrawable());
		} catch (Exception e) {
		}
	}

	/**
	 * アプリ立ち上げ時のプログレスダイアログ表示.
	 */
	final void showStartupProgress() {
		// The surfaces stay hidden behind the spinner until hideStartupProgress makes them visible
		// again.
		surfaceLayout.setVisibility(View.INVISIBLE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.prog_startup));
		progressDialog.show();
	}

	/**
	 * アプリ立ち上げ完了時のプログレスダイアログクローズ.
	 */
	final void hideStartupProgress() {
		// Must follow showStartupProgress, which creates the dialog this dismisses.
		progressDialog.dismiss();
		surfaceLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 起動処理をバックグラウンドで開始する.
	 */
	private void startBackgroundInit() {
		// AppPreferences.init must already have run, since onCreate calls it just before this
		// method.
		StartupLoadTask startupTask = new StartupLoadTask(this);
		startupTask.execute(new Void[0]);
	}

	/**
	 * サーフェス配置・ゴースト管理のクラスを生成する.
	 */
	final void initManagers() {
		surfaceManager = MascotView.getInstance(getApplicationContext());
		surfaceManager.setCompactMode(false);

		ghostRepository = new GhostManager(getApplicationContext());
	}

	/**
	 * デフォルトのゴーストを展開する.
	 */
	final void extractDefaultGhost() {
		// The bundled asset is copied to the app's external files dir as andosan.nar and then
		// installed under the name andosan. An IOException at any step skips the install.
		// launchGhost calls this only when the default ghost cannot be loaded.
		AssetManager manager = getAssets();
		try {
			// andosan.zipを開く.
			InputStream stream = manager.open("andosan.zip");
			// 出力先ファイル
			File outputDir = getExternalFilesDir(null);
			File ghostNar = new File(outputDir, "andosan.nar");

			NarUtil.copyAndMd5(stream, new FileOutputStream(ghostNar));

			// ゴーストを展開＆インストール
			ghostRepository.install("andosan", ghostNar.getPath());

		} catch (IOException ex) {
		}
	}

	/**
	 * データディレクトリにsaoriディレクトリを作り，そこにネイティブライブラリへのリンクを貼る.
	 */
	final void linkNativeLibraries() {
		// 必要に応じてディレクトリを作る.
		File saoriDir = new File(getFilesDir(), "saori");
		// Continues when the directory exists or was just created; if it cannot be created, no
		// links are attempted.
		if (!(saoriDir.exists() && saoriDir.isDirectory()) && !saoriDir.mkdirs()) {
			// saoriディレクトリの作成に失敗.
			return;
		}

		// Each link points a .dll name inside saori at the matching .so in the lib directory
		// beside the files dir, using the shell's ln -s. A .dll name that already exists is left
		// alone, and exec failures are ignored.
		Runtime runtime = Runtime.getRuntime();

		// ssu.dllのシンボリックリンクを作る.
		String ssuLinkPath = getFilesDir().getParent() + "/lib/libssu.so";
		String ssuDllPath = saoriDir.getAbsolutePath() + "/ssu.dll";
		if (!(new File(ssuDllPath).exists())) {
			try {
				Process proc = runtime.exec("ln -s " + ssuLinkPath + " " + ssuDllPath);
				// waitFor blocks until ln exits, so the link exists before the next one is made;
				// an interrupt only skips the wait.
				proc.waitFor();
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}

		// kanade_core.dllのシンボリックリンクを作る.
		String kanadeLinkPath = getFilesDir().getParent() + "/lib/libkanade_core.so";
		String kanadeDllPath = saoriDir.getAbsolutePath() + "/kanade_core.dll";
		if (!(new File(kanadeDllPath).exists())) {
			try {
				Process proc = runtime.exec("ln -s " + kanadeLinkPath + " " + kanadeDllPath);
				proc.waitFor();
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}

		// yaya.dllのシンボリックリンクを作る.
		String yayaSoPath = getFilesDir().getParent() + "/lib/libyaya.so";
		String yayaDllPath = saoriDir.getAbsolutePath() + "/yaya.dll";
		if (!(new File(yayaDllPath).exists())) {
			try {
				Process proc = runtime.exec("ln -s " + yayaSoPath + " " + yayaDllPath);
				proc.waitFor();
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * ゴーストを立ち上げる．
	 */
	final void launchGhost() {
		String ghostName = null;
		// "NotSetting" means no startup ghost was chosen, so the last-run ghost is used; a chosen
		// startup ghost is also recorded as last run.
		if (AppPreferences.getGhostOnStartup().equals("NotSetting")) {
			ghostName = ghostRepository.getLastRunGhost();
		} else {
			ghostName = AppPreferences.getGhostOnStartup();
			ghostRepository.setLastRunGhost(ghostName);
		}
		// With no ghost name known at all, the safe-mode ghost is used directly.
		if (null == ghostName) {
			ghostName = AppPreferences.getGhostOnSafeMode();
		} else if (PrefUtil.getBoolean2(getApplicationContext(), "isrunning")) {
			// 前回正常に終了していない場合はシェルを戻し、セーフモード用のゴーストで起動.
			resetShellId(ghostName);
			ghostName = AppPreferences.getGhostOnSafeMode();
		}
		messageHandler.sendEmptyMessage(2020);
		// isrunning is set here and cleared in finish and onDestroy, so finding it still true on
		// the next launch marks an unclean exit in the branch above.
		PrefUtil.putBoolean2(getApplicationContext(), "isrunning", true);
		Ghost ghost = null;
		// If loading throws, the requested ghost's shell choice is reset to master and the default
		// ghost is loaded instead.
		try {
            ghost = ghostRepository.getGhost(ghostName);
        } catch (Exception e) {
            resetShellId(ghostName);
            ghost = ghostRepository.getGhost(ANDOSUKE);
            ghostName = ANDOSUKE;
        }
		// ファイルが無い場合はアンドーさんを起動.
		if (null == ghost) {
			resetShellId(ghostName);
			ghost = ghostRepository.getGhost(ANDOSUKE);
			if (null == ghost) {
				extractDefaultGhost();
				ghost = ghostRepository.getGhost(ANDOSUKE);
			}
		}
		// The engine and the last-run record both receive the ghost that actually loaded, which
		// may differ from the one requested.
		ghostEngine.setGhost(ghost);
		ghostRepository.setLastRunGhost(ghost);
		// 表示中のゴーストを保管.
		currentGhost = ghost;
	}
	
	/**
	 * Reads the persisted launch counter stored under keylaunchtime; setKeyLaunchTime writes it
	 * back.
	 */
	final long getKeyLaunchTime() {
		return PrefUtil.getLong2(getApplicationContext(), "keylaunchtime");
	}

	/**
	 * Sends the canstopsensing action to the service instead of stopping the service itself.
	 */
	private void stopSensingService() {
		Intent serviceIntent = new Intent(getApplicationContext(), UkagakaForAndroidService.class);
		serviceIntent.setAction("canstopsensing");
		startService(serviceIntent);
	}

	/**
	 * Request code 0; onActivityResult acts only on REQUEST_CODE_OVERLAY_PERMISSION, so nothing is
	 * done with this result there.
	 */
	private void openPreferences() {
		Intent preferenceIntent = new Intent(UkagakaForAndroid.this, Preferences.class);
		startActivityForResult(preferenceIntent, 0);
	}

	private void applySurfaceState() {

		// サーフェスを設定.
		surfaces[0].setSurface(currentSurfaceKey);
		// Screen 1 is always set to surface 10 here.
		surfaces[1].setSurface("10");


		// サーフェスの配置を変更する.
		String displayMode = AppPreferences.getShellSize();
		// Shell size mode 3 uses a stored percentage: 150 becomes a scale of 1.5, and an unset
		// value read as 0 is treated as 100, a scale of 1.0. Other modes are passed by name to
		// layoutWithMode.
		if (displayMode.equalsIgnoreCase("3")) {
			long mag = PrefUtil.getLong2(getApplicationContext(), "shell_magnification");
			if (mag == 0) {
				mag = 100;
			}
			surfaceManager.layoutAll(((float) mag) / 100f, 1f);
		} else {
			surfaceManager.layoutWithMode(displayMode);
		}
		// btn2 is enabled only while screen 0 has a surface to show.
		if (surfaces[0].hasSurface() == false) {
			findViewById(R.id.btn2).setEnabled(false);
		} else {
			findViewById(R.id.btn2).setEnabled(true);
		}
	}

	/**
	 * Calls drawHitAreas on the two main screens; onAnimate is its caller here.
	 */
	private void clearSurfaces() {
		surfaces[0].drawHitAreas();
		surfaces[1].drawHitAreas();
	}

	/**
	 * Each of the five macro buttons shows its label followed by the text stored under macro01 to
	 * macro05, or by the unregistered label when nothing is stored.
	 */
	private void updateMacroButtons() {
		Button button01 = (Button) findViewById(R.id.button_Macro01);
		Button button02 = (Button) findViewById(R.id.button_Macro02);
		Button button03 = (Button) findViewById(R.id.button_Macro03);
		Button button04 = (Button) findViewById(R.id.button_Macro04);
		Button button05 = (Button) findViewById(R.id.button_Macro05);
		// 文字の大文字表示を無効化.
		button01.setAllCaps(false);
		button02.setAllCaps(false);
		button03.setAllCaps(false);
		button04.setAllCaps(false);
		button05.setAllCaps(false);
		String macro01 = PrefUtil.getString2(getApplicationContext(), "macro01");
		String macro02 = PrefUtil.getString2(getApplicationContext(), "macro02");
		String macro03 = PrefUtil.getString2(getApplicationContext(), "macro03");
		String macro04 = PrefUtil.getString2(getApplicationContext(), "macro04");
		String macro05 = PrefUtil.getString2(getApplicationContext(), "macro05");
		if (macro01 == null) {
			button01.setText(getString(R.string.text_macro01) + getString(R.string.text_unregistered));
		} else {
			button01.setText(getString(R.string.text_macro01) + macro01);
		}
		if (macro02 == null) {
			button02.setText(getString(R.string.text_macro02) + getString(R.string.text_unregistered));
		} else {
			button02.setText(getString(R.string.text_macro02) + macro02);
		}
		if (macro03 == null) {
			button03.setText(getString(R.string.text_macro03) + getString(R.string.text_unregistered));
		} else {
			button03.setText(getString(R.string.text_macro03) + macro03);
		}
		if (macro04 == null) {
			button04.setText(getString(R.string.text_macro04) + getString(R.string.text_unregistered));
		} else {
			button04.setText(getString(R.string.text_macro04) + macro04);
		}
		if (macro05 == null) {
			button05.setText(getString(R.string.text_macro05) + getString(R.string.text_unregistered));
		} else {
			button05.setText(getString(R.string.text_macro05) + macro05);
		}

	}

	private void initCommunicateBox() {
		communicateBox = (EditText) findViewById(R.id.text_communicatebox);
	}

	/**
	 * The map is static and shared with the download receiver, so it is created once and reused by
	 * later activity instances in the same process. Both download methods call this before
	 * appending.
	 */
	private void initDownloadMap() {
		if (downloadPaths == null) {
			downloadPaths = new LongSparseArray();
		}
	}

	private void showAddSupplementDialog() {
		new AddSupplementDialog().show(getFragmentManager(), "moresupplementdlg");
	}

	void setKeyLaunchTime(long launchTime) {
		PrefUtil.putLong2(getApplicationContext(), "keylaunchtime", launchTime);
	}

	/**
	 * Routes an incoming intent by its extras in a fixed order, so an intent with DL_PKG is never
	 * treated as a VIEW. Paths from download notifications are installed only when they lie inside
	 * the matching data subfolder.
	 */
	void handleIntent(Intent intent) {
		try {
			// ACTION を取り出す.
			String _action = intent.getAction();
			// DL_PKG and DL_SHELL_PKG are the extras that the download receiver puts on its
			// notification intent.
			if (intent.hasExtra("DL_PKG")) {
				String narPath = intent.getData().getPath();
				if (isInsideDataFolder(narPath, "nar")) {
					installNarFromPath(narPath);
				}
			} else if (intent.hasExtra("DL_SHELL_PKG")) {
				String shellNarPath = intent.getData().getPath();
				if (isInsideDataFolder(shellNarPath, "nar_shell")) {
					installShellNar(shellNarPath);
				}
			} else if (_action != null && _action.equalsIgnoreCase("android.intent.action.VIEW")) {
				Uri uri = intent.getData();
				if (uri != null) {
					startRunService(uri);
				}
			} else if (intent.hasExtra("STOP_LISTENING")) {
				if (sensingListener != null) {
					sensingListener.stopRecognition();
				}
			} else if (intent.getStringExtra("forwardIntent").equals("stop")) {
				stopService(new Intent(this, UkagakaForAndroidForward.class));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before the comparison. The added
	 * separator rejects the folder itself and look-alike siblings: with base /d/nar, the path
	 * /d/nar_shell/a.nar fails because it does not start with /d/nar/.
	 */
	private boolean isInsideDataFolder(String path, String folderName) {
		if (path == null) {
			return false;
		}
		try {
			File base = new File(AppPreferences.getDataFolderPath(), folderName).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void startRunService(Uri uri) {
		Intent serviceIntent = new Intent(getApplicationContext(), UkagakaForAndroidService.class);
		serviceIntent.setAction(Intent.ACTION_RUN);
		serviceIntent.setData(uri);
		startService(serviceIntent);
	}

	/**
	 * Relies on setupViews having created all four view pairs. Every screen shares the ghost's one
	 * surface set, and this activity becomes the engine's script listener.
	 */
	void attachGhost(Ghost ghost) {
		// 表示に必要なオブジェクトを指定.
        ghostEngine.setViews(surfaces, balloons);

		// ゴーストのマネージャをサーフェスビューに適応.
		for (int screen = 0; screen < 4; screen++) {
			surfaces[screen].setSurfaceSet(ghost.surfaceSet);
		}

		// サーフェスの配置を設定.
		surfaceManager.setViews(surfaceLayout, surfaces, balloons);

		// サーフェス描画に使うレイアウトマネージャを登録.
		ghostEngine.setMascotView(surfaceManager);
		// ゴーストからのイベントを受け取るリスナを登録.
		ghostEngine.setScriptListener(this);
	}

	private void showReadmeDialog(File readmeFile, String narName) {
		ReadmeDialog.create(readmeFile, narName).show(getFragmentManager(), "readmedialog");
	}

	/**
	 * Sorts an archive by its install fields: a supplement is checked against the running ghost, a
	 * shell goes to installShellNar, and anything else is treated as a ghost. currentGhost must be
	 * set, because its sakura name is read first.
	 */
	private void installNar(String fileName, boolean allowUpdate) {
		String ghostName = NarUtil.readDirectory(getApplicationContext(), fileName);
		String targetSakuraName = NarUtil.readInstallField(getApplicationContext(), fileName, "accept");
		String category = NarUtil.readInstallField(getApplicationContext(), fileName, "type");
		// The type supplement is matched case-sensitively and also needs an accept field; a
		// supplement without accept falls through to the ghost branch below.
		String ghostSakuraName = currentGhost.getSakuraName();
		// 着せ替えパックの場合、着せ替え対象のゴーストとnarファイルのターゲット名が一致するかチェック。
		if (category != null && category.equals("supplement") && targetSakuraName != null) {
			// accept matches when it is a substring of the current sakura name; otherwise the
			// engine gets OnInstallRefuse with the target name.
			if (ghostSakuraName != null && ghostSakuraName.contains(targetSakuraName)) {
				if (ghostEngine != null) {
					String partsName = NarUtil.readInstallField(getApplicationContext(), fileName, "name");
					if (partsName != null) {
						ghostEngine.beginSupplementInstall(partsName);
					}
					// setPackageInfo runs even when the name field is null, while
					// beginSupplementInstall is called only with a name.
					ghostEngine.setPackageInfo(partsName, fileName);
				}
			} else if (ghostEngine != null) {
				// 本体と着せ替えが一致しない場合、インストールしない。
				ghostEngine.sendEvent("OnInstallRefuse", new String[] { targetSakuraName });
			}
		} else if (category != null && category.equalsIgnoreCase("shell")) {
			// シェルの場合、現在のゴーストに追加する。
			installShellNar(fileName);
		} else {
			// A ghost archive needs a directory field, which serves as the ghost's install name;
			// without it the engine gets OnInstallFailure.
			if (ghostName == null) {
				// エラー。OnInstallFailureを送信
				if (ghostEngine != null) {
					ghostEngine.sendEvent("OnInstallFailure", null);
				}
				return;
			} else if (ghostRepository.contains(ghostName) && !allowUpdate) {
				// An already installed ghost with updates not allowed gets a confirmation dialog
				// carrying its display name, or "" when there is none, instead of an install.
				if (ghostRepository.contains(ghostName)) {
					String ghostDisplayName = ghostRepository.getGhostDisplayName(ghostName);
					if (ghostDisplayName == null) {
						ghostDisplayName = "";
					}
					// アップデート選択ダイアログを表示。
					ArchiveUpdateDialog newDlg = ArchiveUpdateDialog.newInstance(ghostName, ghostDisplayName,
							fileName);
					newDlg.show(getFragmentManager(), "confirmarchiveupdate");
				} else {
					if (ghostEngine != null) {
						ghostEngine.sendEvent("OnInstallRefuse", null);
					}
				}
				return;
			} else {
				if (ghostEngine != null) {
					ghostEngine.beginGhostInstall(ghostName);
				}
				// The engine is told first, and then InstallDataTask processes the archive in the
				// background.
				InstallDataTask task = new InstallDataTask(this, fileName, ghostName);
				task.execute(new String[] { fileName });
			}
		}
	}

	/**
	 * Compares each running service's class name with the package name plus the given suffix, so
	 * the suffix must begin with a dot, as in .UkagakaForAndroidForward.
	 */
	private boolean isServiceRunning(Context context, String serviceClassName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		int check = 0;
		for (int i = 0, max = serviceList.size(); i < max; i++) {
			if (serviceList.get(i).service.getClassName().equals(context.getPackageName() + serviceClassName)) {
				check = 1;
				break;
			}
		}
		return check == 1 ? true : false;
	}

	void onBatteryChanged(Intent batteryIntent) {
		// Compares each reading with the status and level saved by the previous call or by
		// onResume.
		if (null == batteryIntent) {
			return;
		}
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		StringBuffer batteryParam = new StringBuffer();
		// param holds the level, a fixed -1, online or offline, and the band plus charging; level
		// 45 while charging gives 45, -1, online, mid,charging.
		String[] param = new String[4];
		param[0] = String.valueOf(level);
		param[1] = String.valueOf(-1);
		// バッテリー残量を文字列に変換
		if (level <= 100 && level >= 70) {
			// Bands: 70 to 100 high, 31 to 69 mid, 6 to 30 low, 5 and below critical; a level
			// above 100 is unknown.
			batteryParam.append("high");
		} else if (level < 70 && level > 30) {
			batteryParam.append("mid");
		} else if (level <= 30 && level > 5) {
			batteryParam.append("low");
		} else if (level <= 5) {
			batteryParam.append("critical");
		} else {
			batteryParam.append("unknown");
		}

		// バッテリー充電状態を文字列に変換
		switch (status) {
			// 充電中
			case BatteryManager.BATTERY_STATUS_CHARGING:
				param[2] = "online";
				batteryParam.append(",charging");
				break;
			// 充電完了
			case BatteryManager.BATTERY_STATUS_FULL:
				// A full battery counts as charging, so it also reports online and ,charging.
				param[2] = "online";
				batteryParam.append(",charging");
				break;
			// 未充電
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				param[2] = "offline";
				break;
			// 放電中
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				param[2] = "offline";
				break;
			default:
				param[2] = "offline";
				break;
		}
		param[3] = batteryParam.toString();
		if (ghostEngine != null) {
			// OnBatteryNotify goes out on every update. The charging events after it fire only on
			// a change between the charging group (charging, full) and the not-charging group
			// (discharging, not charging), so a change from an unknown status raises neither.
			ghostEngine.sendEvent("OnBatteryNotify", param);
			// 充電開始・充電停止する場合にイベント呼び出しを行う。
			if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
					|| batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
				if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
						|| status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					ghostEngine.sendEvent("OnBatteryChargingStop", param);
				}
			} else if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING
					|| batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				if (status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL) {
					ghostEngine.sendEvent("OnBatteryChargingStart", param);
				}
			}
			// バッテリー残量のレベルが下がった場合イベント呼び出しを行う
			if (batteryLevel > 30 && level <= 30) {
				// Fires on the reading that drops from above 30 to 30 or below.
				ghostEngine.sendEvent("OnBatteryLow", param);
			} else if (batteryLevel > 5 && level <= 5) {
				// Critical is checked only when low did not fire, so a drop from 40 straight to 3
				// sends OnBatteryLow alone.
				ghostEngine.sendEvent("OnBatteryCritical", param);
			}
		}
		// Saved even without an engine, so the next comparison uses the latest reading.
		batteryStatus = status;
		batteryLevel = level;
	}

	void loadSurfaceKeys(Ghost ghost) {
		// Keys are stored by integer value, so the TreeMap orders them numerically: ids 10, 2 and
		// 0 become 0, 2, 10. Ids that are not numbers are skipped. A ghost with no surfaces leaves
		// the previous map in place.
		if (ghost.surfaceSet.getSurfaceCount() > 0) {
			surfaceKeys = new TreeMap<Integer, String>();
			for (String key : (Set<String>) ghost.surfaceSet.getSurfaceIds()) {
				try {
					int keyNumber = Integer.parseInt(key);
					surfaceKeys.put(keyNumber, key);
				} catch (Exception ex) {
					// 数値でないキーは無視する.
				}
			}
		}
	}

	/**
	 * Builds four surface and balloon pairs with indices 0 to 3. Each balloon is added after its
	 * surface, so it draws above it in the FrameLayout.
	 */
	private void setupViews(boolean singleTouchMode) {
		// サーフェス描画エリアを構築.
		surfaces = new ShellView[4];
		balloons = new BalloonView[4];
		surfaceLayout = (FrameLayout) findViewById(R.id.fl);

		for (int i = 0; i < 4; i++) {
			surfaces[i] = new ShellView(getApplicationContext(),i);
			surfaces[i].setOnLongPressCallback(longPressCallback);
			balloons[i] = new BalloonView(getApplicationContext(),i);
			surfaceLayout.addView(surfaces[i]);
			surfaceLayout.addView(balloons[i]);
		}

		// ツールバー設定.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        // キーボードを表示・非表示にするオブジェクトを取得.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationDrawer = findViewById(R.id.navigation_drawer);

		// ACTION BARをトグル化。
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		// The toggle links the toolbar indicator to the drawer; onPostCreate syncs its state, and
		// onConfigurationChanged and onOptionsItemSelected forward to it.
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.setDrawerIndicatorEnabled(true);

		// マクロボタンの表示を設定.
		updateMacroButtons();
		initCommunicateBox();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Called last, after surfaceLayout has been found, because it hides that layout.
		showStartupProgress();
	}

	private void runMacro(int targetMacro) {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		String macro = null;
		// Numbers outside 1 to 5 leave macro null, so nothing is sent.
		switch (targetMacro) {
			case 1:
				macro = PrefUtil.getString2(getApplicationContext(), "macro01");
				break;
			case 2:
				macro = PrefUtil.getString2(getApplicationContext(), "macro02");
				break;
			case 3:
				macro = PrefUtil.getString2(getApplicationContext(), "macro03");
				break;
			case 4:
				macro = PrefUtil.getString2(getApplicationContext(), "macro04");
				break;
			case 5:
				macro = PrefUtil.getString2(getApplicationContext(), "macro05");
				break;
			default:
				break;
		}
		// The macro is split on single spaces, and empty tokens from repeated spaces are skipped.
		// Each token is sent as OnKeyPress with the token and its first code point, so "a  bc"
		// sends (a, 97) and (bc, 98).
		if (macro != null) {
			// 空白区切りの各キーをキー入力として送る.
			String[] macros = macro.trim().split(" ");
			for (int i = 0; i < macros.length; i++) {
				if (macros[i].length() == 0) {
					continue;
				}
				ghostEngine.sendEvent("OnKeyPress", new String[] { macros[i], macros[i].codePointAt(0) + "" });
			}
		}
	}

	/**
	 * surfaceKeys must be non-null afterwards, which needs this ghost or an earlier one to have
	 * had surfaces.
	 */
	void loadCurrentSurface(Ghost currentGhost) {
		// ゴースト画像データからサーフェス番号を取得.
		loadSurfaceKeys(currentGhost);

		// get(0) looks up surface number 0, not the lowest entry, so the key is null when the
		// ghost has no surface 0.
		currentSurfaceKey = (String) surfaceKeys.get(0);
		currentSurface = currentGhost.surfaceSet.getSurface(currentSurfaceKey);

	}

	/**
	 * The engine learns the install is complete before any dialog appears.
	 */
	final void onGhostInstalled(String installedNarName, String installedGhostName) {
		if (ghostEngine != null) {
			ghostEngine.completeGhostInstall(installedNarName);
		}
		// installedGhostName is used as a directory; a readme.txt inside it is shown, otherwise
		// the no-readme dialog.
		File readme = new File(installedGhostName, "readme.txt");
		if (readme.exists()) {
			showReadmeDialog(readme, installedNarName);
		} else {
			showNoReadmeDialog(installedNarName);
		}
	}

	final void notifyShellChanged(String previous, String next) {
		if (ghostEngine != null) {
			ghostEngine.completeShellInstall(previous, next);
		}
	}

	private void installNarFromPath(String fullPath) {
		installNar(fullPath, false);
	}

	private void showNoReadmeDialog(String shellName) {
		String displayName = ghostRepository.getGhostDisplayName(shellName);
		NoReadmeDialog2.create(shellName, displayName).show(getFragmentManager(), "noreadme");
	}

	/**
	 * Requires a directory field and a type of shell in any case. An accept field that the current
	 * sakura name does not contain refuses the install, while a null sakura name lets it through.
	 * currentGhost must be set when accept is present.
	 */
	private void installShellNar(String fileName) {
		String narPath = NarUtil.readInstallField(getApplicationContext(), fileName, "directory");
		if (narPath == null) {
			if (ghostEngine != null) {
				ghostEngine.sendEvent("OnInstallFailure", null);
			}
			return;
		} else {
			String category = NarUtil.readInstallField(getApplicationContext(), fileName, "type");
			// 区分がshellでない場合はエラー。
			if (category == null || !category.equalsIgnoreCase("shell")) {
				if (ghostEngine != null) {
					ghostEngine.sendEvent("OnInstallFailure", null);
				}
				return;
			} else {
				String target = NarUtil.readInstallField(getApplicationContext(), fileName, "accept");
				if (target != null) {
					String ghostSakuraName = currentGhost.getSakuraName();
					// インストールターゲットと現在のゴースト基本情報の一致チェック。
					if (ghostSakuraName != null && !ghostSakuraName.contains(target)) {
						if (ghostEngine != null) {
							ghostEngine.sendEvent("OnInstallRefuse", new String[] { target });
						}
						return;
					}
				}
				if (ghostEngine != null) {
					String name = NarUtil.readInstallField(getApplicationContext(), fileName, "name");
					if (name == null) {
						name = "";
					}
					ghostEngine.beginShellInstall(name, narPath);
				}
				// The task starts even without an engine; only the engine notifications are
				// skipped.
				InstallGhostTask task = new InstallGhostTask(this, fileName, narPath);
				task.execute(new String[] { fileName });
			}
		}
	}

	/**
	 * Stores master under currentshellid followed by the ghost name, so that ghost's stored shell
	 * choice becomes master.
	 */
	private void resetShellId(String fullShellPath) {
		PrefUtil.putString2(getApplicationContext(), "currentshellid" + fullShellPath, "master");
	}

	/**
	 * A folder passes only with install.txt, ghost/master/descript.txt, shell/master/descript.txt,
	 * a directory field in install.txt, and no installed ghost of that name. Each failure shows a
	 * toast, except a parse exception, which returns false silently.
	 */
	private boolean validateGhostInstall(String selectedPath) {
		File installFile = new File(selectedPath + "/install.txt");
		if (installFile.exists() == false) {
			Toast.makeText(getApplicationContext(), R.string.error_ghost_install_failure, Toast.LENGTH_LONG).show();
			return false;
		}
		File masterGhostFile = new File(selectedPath + "/ghost/master/descript.txt");
		if (masterGhostFile.exists() == false) {
			Toast.makeText(getApplicationContext(), R.string.error_ghost_install_failure, Toast.LENGTH_LONG).show();
			return false;
		}
		File masterShellFile = new File(selectedPath + "/shell/master/descript.txt");
		if (masterShellFile.exists() == false) {
			Toast.makeText(getApplicationContext(), R.string.error_ghost_install_failure, Toast.LENGTH_LONG).show();
			return false;
		}
		String ghostName = null;
		try {
			DescriptParser parser = new DescriptParser(installFile.getAbsolutePath());
			parser.parse(parser.read());
			Object dirField = parser.getValues().get("directory");
			if (dirField == null) {
				Toast.makeText(getApplicationContext(), R.string.error_ghost_install_failure, Toast.LENGTH_LONG).show();
				return false;
			}
			ghostName = (String) dirField;
			if (ghostRepository.contains(ghostName)) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_ghost_install_already, ghostName),
						Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public void showMoreShellDialog(int sakuraSurface) {
		new SpecialDialogFragment().show(getFragmentManager(), "moreshelldlg");
	}

	public void installShellFile(File pickedFile) {
		installShellNar(pickedFile.getAbsolutePath());
	}

	@Override
	public void downloadShellArchive(String shellUrl) {
		// Saves into the data folder's nar_shell subfolder under the URL's last path segment, so a
		// URL ending in x.nar lands at nar_shell/x.nar, and a file already there is deleted first.
		// The id-to-path entry lets the download receiver find the file, and the nar_shell path
		// makes it flag a shell install.
		Uri location = Uri.parse(shellUrl);
		initDownloadMap();
		String lastSegment = location.getLastPathSegment();
		String targetPath = AppPreferences.getDataFolderPath() + File.separator + "nar_shell" + File.separator
				+ lastSegment;
		File target = new File(targetPath);
		if (target.exists()) {
			target.delete();
		}
		DownloadManager.Request requestDLInfo = new DownloadManager.Request(location);
		requestDLInfo.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		requestDLInfo.setDestinationUri(Uri.fromFile(target));
		// ダウンローダにダウンロードを依頼
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = manager.enqueue(requestDLInfo);
		downloadPaths.append(downloadId, targetPath);
	}

	@Override
	public void onUserInput(String id, String input) {
		ghostEngine.reset();
		ghostEngine.onUserInput(id, input);
	}

	public void showShellNarPicker(String[] list) {
		new NarSelectDialog(list).show(getFragmentManager(), "shellnarpickdlg");
	}

	@Override
	public void showUrlEntryDialog() {
		new UrlEntryDialog().show(getFragmentManager(), "enterurldialog");
	}

	/**
	 * install.txt is parsed again after validation to get the directory name. That name becomes
	 * the destination folder under the data folder's ghost directory. phase carries the ghost type
	 * and that name to OnInstallBegin and CopyDirectoryTask.
	 */
	public void installGhostFile(File selectedDir) {
		if (validateGhostInstall(selectedDir.getAbsolutePath())) {
			String installDescript = selectedDir.getAbsolutePath() + "/install.txt";
			DescriptParser parser = new DescriptParser(installDescript);
			try {
                parser.parse(parser.read());
            } catch (Exception ex) {
				if (ghostEngine != null) {
					ghostEngine.sendEvent("OnInstallFailure", null);
				}
				return;
			}
			// フォルダ名を取得.
			String folderName = (String) parser.getValues().get("directory");
			String[] phase = new String[] { "ghost", folderName, "" };
			if (ghostEngine != null) {
				ghostEngine.sendEvent("OnInstallBegin", phase);
			}
			String narPath = selectedDir.getAbsolutePath();
			String dataRoot = AppPreferences.getDataFolderPath();
			String installedPath = dataRoot + "/ghost/";
			CopyDirectoryTask task = new CopyDirectoryTask(this, folderName, narPath, installedPath, phase);
			task.execute(new Void[0]);
		}
	}

	@Override
	public void onStringReceived(String shellUrl) {
		// Works like downloadShellArchive but saves into the nar subfolder, so the receiver flags
		// a ghost install.
		Uri location = Uri.parse(shellUrl);
		initDownloadMap();
		String lastSegment = location.getLastPathSegment();
		String targetPath = AppPreferences.getDataFolderPath() + File.separator + "nar" + File.separator + lastSegment;
		File target = new File(targetPath);
		if (target.exists()) {
			target.delete();
		}
		DownloadManager.Request requestDLInfo = new DownloadManager.Request(location);
		requestDLInfo.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		requestDLInfo.setDestinationUri(Uri.fromFile(target));
		// ダウンローダにダウンロードを依頼
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = manager.enqueue(requestDLInfo);
		downloadPaths.append(downloadId, targetPath);
	}

	/**
	 * Unlike installNar, this skips the installed-ghost check and runs InstallNarTask directly.
	 */
	public void installArchiveUpdate(String narPath, String ghostName) {
		if (ghostEngine != null) {
			ghostEngine.beginGhostInstall(ghostName);
		}
		new InstallNarTask(this, narPath, ghostName).execute(new String[] { narPath });
	}

	/**
	 * Expects at least five entries. An empty string removes the stored macro, so its button shows
	 * the unregistered label again.
	 */
	public void saveMacroKeys(String[] macros) {
		if (macros[0].length() <= 0) {
			PrefUtil.remove2(getApplicationContext(), "macro01");
		} else {
			PrefUtil.putString2(getApplicationContext(), "macro01", macros[0]);
		}
		if (macros[1].length() <= 0) {
			PrefUtil.remove2(getApplicationContext(), "macro02");
		} else {
			PrefUtil.putString2(getApplicationContext(), "macro02", macros[1]);
		}
		if (macros[2].length() <= 0) {
			PrefUtil.remove2(getApplicationContext(), "macro03");
		} else {
			PrefUtil.putString2(getApplicationContext(), "macro03", macros[2]);
		}
		if (macros[3].length() <= 0) {
			PrefUtil.remove2(getApplicationContext(), "macro04");
		} else {
			PrefUtil.putString2(getApplicationContext(), "macro04", macros[3]);
		}
		if (macros[4].length() <= 0) {
			PrefUtil.remove2(getApplicationContext(), "macro05");
		} else {
			PrefUtil.putString2(getApplicationContext(), "macro05", macros[4]);
		}
		updateMacroButtons();
	}

	@Override
	public void showGhostSites() {
		new GhostSiteDialogFragment().show(getFragmentManager(), "ghostportaldialog");
	}

	/**
	 * Open a URL using Intent.
	 *
	 * @param url URL to be opened.
	 */
	@Override
	public void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Deleting the running ghost is not done here: loadSelectedGhost switches to another ghost
	 * instead.
	 */
	public void onGhostDeleted(String shellName, String fullPath) {
		if (shellName.equalsIgnoreCase(currentGhost.getGhostName())) {
			// 現在のゴーストの場合は別のゴーストに切り替える。
			loadSelectedGhost();
		} else {
			if (ghostRepository.deleteGhost(shellName)) {
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.delete_ghost_success), fullPath),
						Toast.LENGTH_LONG).show();
				// ゴースト一覧のデータを再取得.
				ghostRepository.reload();
			} else {
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.delete_ghost_failed), fullPath),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void pickShellNar() {
		String[] list = NarUtil.listNarShellDirs(getApplicationContext());
		if (list == null || list.length == 0) {
			// ディレクトリが見つからないか、ディレクトリに中身が無い場合はエラー.
			showNarError(list == null);
			return;
		}
		showShellNarPicker(list);
	}

	/**
	 * ゴーストのnarファイルを選択するダイアログを開く.
	 */
	@Override
	public void pickNarFile(String dirPath) {
		// On Android 6.0 and later the browser opens only with storage permission; otherwise the
		// permission is requested with code 100, and this call opens nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				FileBrowserDialog dialog = FileBrowserDialog.create(UkagakaForAndroid.this,
						new File(dirPath), "nar; zip", false, "ghost");
				dialog.show(getFragmentManager(), "selectfile");
			} else {
				ActivityCompat.requestPermissions(UkagakaForAndroid.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			}
		} else {
			FileBrowserDialog dialog = FileBrowserDialog.create(UkagakaForAndroid.this,
					new File(dirPath), "nar; zip", false, "ghost");
			dialog.show(getFragmentManager(), "selectfile");
		}
	}

	@Override
	public void showShellUrlDialog() {
		new ShellUrlDialog().show(getFragmentManager(), "entershellurldialog");
	}

	/**
	 * ゴーストのフォルダを選択するダイアログを開く.
	 */
	@Override
	public void pickGhostFolder(String dirPath) {
		// Folder mode, with no extension filter, selects an unpacked ghost directory rather than
		// an archive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				FileBrowserDialog dialog = FileBrowserDialog.create(UkagakaForAndroid.this,
						new File(dirPath), null, true, "ghost");
				dialog.show(getFragmentManager(), "selectfile");
			} else {
				ActivityCompat.requestPermissions(UkagakaForAndroid.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			}
		} else {
			FileBrowserDialog dialog = FileBrowserDialog.create(UkagakaForAndroid.this,
					new File(dirPath), null, true, "ghost");
			dialog.show(getFragmentManager(), "selectfile");
		}
	}

	@Override
	public void finish() {
		// Clearing isrunning on a normal exit keeps launchGhost from choosing the safe-mode ghost
		// next time.
		PrefUtil.putBoolean2(getApplicationContext(), "isrunning", false);
		if (ghostEngine != null) {
			ghostEngine.cancelTimer();
		}
		super.finish();
	}

	@Override
	public void enterUrl() {
		showUrlEntryDialog();
	}

	@Override
	public void selectShellArchive(String shellPath) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				FileBrowserDialog dialog = FileBrowserDialog.create(this, new File(shellPath), "nar; zip", false,
						"shell");
				dialog.show(getFragmentManager(), "selectfile");
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			}
		} else {
			FileBrowserDialog dialog = FileBrowserDialog.create(this, new File(shellPath), "nar; zip", false, "shell");
			dialog.show(getFragmentManager(), "selectfile");
		}
	}

	@Override
	public void addFromNarFolder() {
		installFromNarFolder();
	}

	@Override
	public void addFromNarFile(String path) {
		pickNarFile(path);
	}

	@Override
	public void onOpenCommunicateBox() {
		(new UserInputDialog()).show(getFragmentManager(), "dlgcommunicate");
	}

	@Override
	public void installNarByName(String narName) {
		installNarFromPath(AppPreferences.getDataFolderPath() + "/nar/" + narName);
	}

	@Override
	public void onChangeGhostRandom() {
		// Picks a random ghost other than the current one; nothing happens if none exists or it
		// has no descript path.
		String selectRandom = ghostRepository.getRandomOtherGhost(currentGhost.getGhostName());
		if (null != selectRandom) {
			String ghostDir = ghostRepository.getGhostDescript(selectRandom);
			if (ghostDir != null) {
				selectedGhost = selectRandom;
				String path = ghostRepository.getPathOf(selectRandom);
				ghostEngine.reset();
				ghostEngine.setStateListener(ghostEventCallback);
				// As in selectGhost, which passes manual instead of random, the engine is reset
				// and given ghostEventCallback before the change starts.
				ghostEngine.beginGhostChange(ghostDir, "random", path);
			}
		}
	}

	@Override
	public void onOpenInputBox(String id) {
		(new UserInputDialog2(id)).show(getFragmentManager(), "dlguserinput");
	}

	@Override
	public void onUpdateReady() {
		// Records the current ghost as the selection and hands the update request to the engine
		// with ghostEventCallback listening.
		if (currentGhost != null) {
			selectedGhost = currentGhost.getGhostName();
			ghostEngine.setStateListener(ghostEventCallback);
			ghostEngine.onUpdateRequested();
		}
	}

	@Override
	public void onChangeShell(String shellId) {
		// Stores the new shell id and only marks the engine as changing, whereas switchGhostTo
		// starts beginShellChange with the shell name.
		currentGhost.setCurrentShellId(shellId);
		selectedGhost = currentGhost.getGhostName();
		ghostEngine.reset();
		ghostEngine.setStateListener(ghostEventCallback);
		ghostEngine.markChanging();
	}

	@Override
	public void onQuitRequested() {
		// The timer is cancelled, the listener set and the engine reset before requestClose;
		// shutdownSession uses the same order but ends with onClose.
		if (ghostEngine != null) {
			ghostEngine.cancelTimer();
			ghostEngine.setStateListener(ghostEventCallback);
			ghostEngine.reset();
			ghostEngine.requestClose();
		}
	}

	@Override
	public void onInstall(String itemName) {
		installShellNar(AppPreferences.getDataFolderPath() + "/nar_shell/" + itemName);
	}

	@Override
	public void onScriptQueued() {
	}

	@Override
	public void onSelected(String selectedGhost) {
		ghostEngine.onChoiceSelect(selectedGhost);
	}

	@Override
	public void onTextAppended() {

	}

	public void selectGhost(String ghostName) {
		String ghostDir = ghostRepository.getGhostDescript(ghostName);
		if (ghostDir != null) {
			selectedGhost = ghostName;
			String path = ghostRepository.getPathOf(ghostName);
			ghostEngine.reset();
			ghostEngine.setStateListener(ghostEventCallback);
			ghostEngine.beginGhostChange(ghostDir, "manual", path);
		}
	}

	public void narTest(View view) {
		// Queues a fixed sample script and runs it at once.
		ghostEngine.enqueueAll(new String[]{"\\h\\s[0]\\w4なんやユーザさん？\\n\\n" +
				"\\q[なにか話して,Manzai]\n" +
				"\\q[モードチェンジ,ChangeMode]\\n\\q[各種設定,OpenSetup]\\n\\n" +
				"\\q[取り消し,Cancel]\\e\\e"});
		ghostEngine.run();
	}

	@Override
	public void onBalloonClosed() {

	}

	public void confirmDeleteGhost(String ghostName) {
		// The default-ghost guard and the OnVanishSelecting event apply only while a ghost is
		// loaded; in every other case the confirmation dialog opens.
		if (currentGhost != null) {
			// デフォルトのゴーストは削除できない.
			if (ghostName.equalsIgnoreCase("andosan")) {
				Toast.makeText(getApplicationContext(), R.string.err_delete_default_ghost, Toast.LENGTH_LONG).show();
				return;
			}
			if (ghostName.equalsIgnoreCase(currentGhost.getGhostName())) {
				ghostEngine.sendEvent("OnVanishSelecting", null);
			}
		}
		DeleteGhostDialog.newInstance(ghostName, ghostRepository.getGhostDisplayName(ghostName))
				.show(getFragmentManager(), "deleteghostdialog");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CODE_OVERLAY_PERMISSION == requestCode) {
			// The overlay settings screen returns no result, so the permission itself is checked.
			if (!hasOverlayPermission()) {
				Toast.makeText(this, R.string.error_screen_overlay_permission_denied, Toast.LENGTH_SHORT).show();
			} else {
				checkOverlayPermission();
			}
		}
	}

	public void loadSelectedGhost() {
		// Picks a random other ghost as the replacement and triggers onVanishSelected; with no
		// other ghost it returns without doing anything.
		String loadGhost = ghostRepository.getRandomOtherGhost(currentGhost.getGhostName());
		if (null == loadGhost) {
			return;
		}
		String ghostDir = ghostRepository.getGhostDescript(loadGhost);
		if (ghostDir != null) {
			selectedGhost = loadGhost;
			ghostEngine.reset();
			ghostEngine.setStateListener(ghostEventCallback);
			ghostEngine.onVanishSelected();
		}
	}

	public void runClick(View v) {
		ghostEngine.enqueueAll(new String[]{"\\![open,inputbox,lalala]"});
		ghostEngine.run();
	}

	public void startGhostScan() {
		ShellLoadTask ghostListUpdater = new ShellLoadTask(this);
		ghostListUpdater.execute(new Void[0]);
	}

	/**
	 * Also replaces the static adapter; no dialog appears when the repository returns null names.
	 */
	public void showGhostList() {
		String[] ghostNames = ghostRepository.getGhostNames();
		if (null != ghostNames) {
			ghostListAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, ghostNames);
			GhostListDialog.create(ghostNames, ghostRepository).show(getFragmentManager(), "ghostlistdialog");
		}
	}

	public void showShellList() {
		ShellListDialog.newInstance(currentGhost).show(getFragmentManager(), "shelllistdialog");
	}

	public void checkForUpdates() {
		// The engine's homeurl variable takes priority over the ghost's home URL, and with neither
		// nothing happens. The engine gets OnUpdateBegin before the service starts the check.
		String descriptUrl = ghostEngine.getVariable("homeurl");
		if (descriptUrl == null) {
			descriptUrl = currentGhost.getHomeUrl();
		}
		if (descriptUrl != null) {
			ghostEngine.reset();
			ghostEngine.sendEvent("OnUpdateBegin", new String[] { currentGhost.getDescriptName(), currentGhost.getGhostDir() });
			startService(UkagakaForAndroidService.createUpdateIntent(getApplicationContext(), descriptUrl,
					currentGhost.getGhostName(), currentGhost.getGhostDir()));
		}
	}

	public void showDressDialog() {
		DressDialog.create(this, currentGhost, surfaces[0], surfaces[1], null, null, null)
				.show(getFragmentManager(), "dressdialog");
	}

	public void openSettings() {
		openPreferences();
	}

	public void requestExit() {
		shutdownSession();
	}

	/**
	 * narフォルダからゴーストをインストールする.
	 */
	@Override
	public void installFromNarFolder() {
		// A single archive is installed directly, and several open a picker.
		String[] list = NarUtil.listNarDirs(getApplicationContext());
		if (list == null || list.length == 0) {
			// ディレクトリが見つからないか、ディレクトリに中身が無い場合はエラー.
			showNarError(list == null);
			return;
		}
		if (list.length > 1) {
			showNarPicker(list);
		} else {
			String dataPath = AppPreferences.getDataFolderPath();
			installNarFromPath(dataPath + "/nar/" + list[0]);
		}
	}

	public void onButtonClick_RegisterMacro(View v) {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		LayoutInflater inflater = (LayoutInflater) UkagakaForAndroid.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.setmacro, (ViewGroup) findViewById(R.id.layout_SetMacro));
		String[] macroKeys = new String[]{PrefUtil.getString2(getApplicationContext(), "macro01"),
				PrefUtil.getString2(getApplicationContext(), "macro02"),
				PrefUtil.getString2(getApplicationContext(), "macro03"),
				PrefUtil.getString2(getApplicationContext(), "macro04"),
				PrefUtil.getString2(getApplicationContext(), "macro05")};
		MacroEditDialog.newInstance(layout, macroKeys).show(getFragmentManager(), "setmacrodialog");
	}

	public void onButtonClick_Ad(View v) {
	}

	// サーフェスのアニメーションをテスト.
	public void onAnimate(View v) {
		clearSurfaces();
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		if (ghostEngine != null) {
			new ConfirmDialog().show(getFragmentManager(), "confirmexitdialog");
		} else {
			super.onBackPressed();
		}
	}

	public void onButtonClick_Macro01(View view) {
		runMacro(1);
	}

	public void onButtonClick_Macro02(View view) {
		runMacro(2);
	}

	public void onButtonClick_Macro03(View view) {
		runMacro(3);
	}

	public void onButtonClick_Macro04(View view) {
		runMacro(4);
	}

	public void onButtonClick_Macro05(View view) {
		runMacro(5);
	}

	public void onButtonClick_Menu(View v) {
		(new MenuDialogFragment()).show(getFragmentManager(), "menudialog");
	}

	public void onButtonClick_communicatebox(View v) {
		// Hides the keyboard and moves focus to the surface layout, then submits the box's text
		// and clears it.
		inputMethodManager.hideSoftInputFromWindow(surfaceLayout.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		// メインパネルにフォーカスを移す
		surfaceLayout.requestFocus();
		if (communicateBox != null) {
			onSubmit(communicateBox.getText().toString());
			communicateBox.setText("");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		drawerToggle.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// アプリを立ち上げる.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		try {
			Context applicationContext = getApplicationContext();
			// A running forward service is asked to stop with the stopFast value.
			boolean isServiceRunningUkagakaForAndroidForward = isServiceRunning(applicationContext,
					".UkagakaForAndroidForward");
			if (isServiceRunningUkagakaForAndroidForward) {
				Intent intent = new Intent(applicationContext, UkagakaForAndroidForward.class);
				intent.putExtra("forwardIntent", "stopFast");
				startService(intent);
			}
		} catch (Exception e) {
			// もしどんなエラーがでても無視する.
		}
		// 背景画像を設定する.
		applyWallpaper();

		// サーフェス・コントロールの設定.
		setupViews(false);

		// Without mounted external storage an error dialog with code 42 is shown and startup stops
		// here. ghostEngine then stays null, so the null checks elsewhere skip engine work.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			MessageDialogFragment.createWithCallback(R.string.err_title, R.string.err_no_sdcard, errorCallback, 42).show(
					getFragmentManager(), "errormsgdlg");
			return;
		}

		ghostEngine = ScriptPlayer.getInstance(getApplicationContext());
		// バックグラウンドの起動処理が設定値を読むので、先に初期化する.
		AppPreferences.init(getApplicationContext());
		startBackgroundInit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		boolean result = false;
		// The action-bar menu is inflated only while the drawer is closed.
		if (!drawerLayout.isDrawerOpen(navigationDrawer)) {
			getMenuInflater().inflate(R.menu.menu, menu);
			optionsMenu = menu;
			result = true;
		} else {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		// Also clears isrunning, as finish does.
		stopSensingService();
		PrefUtil.putBoolean2(getApplicationContext(), "isrunning", false);
		super.onDestroy();
	}

	public void onHelp(View v) {
		openContextMenu(v);
	}


	@Override
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	public void onNextSurface(View view) {
		// Cycles through surfaceKeys in numeric order and wraps around: with three keys, index 2
		// moves back to 0. The balloon on screen 0 then shows the key and counts, and the layout
		// is reapplied.
		if (surfaceIndex < surfaceKeys.size() - 1) {
			surfaceIndex++;
		} else {
			surfaceIndex = 0;
		}
		currentSurfaceKey = (String) surfaceKeys.values().toArray()[surfaceIndex];
		currentSurface = surfaces[0].surfaceSet.getSurface(currentSurfaceKey);
		balloons[0].setText("current drawable key: " + currentSurfaceKey + ", animation count: "  +
				currentSurface.getAnimationCount() + ", collision count: " + currentSurface.getCompositePatchCount());
		applySurfaceState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The drawer toggle gets the item first and ends handling when it consumes it.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.action_update:
				checkForUpdates();
				result = true;
				break;
			case R.id.action_forward:
				showForwardingDialog();
				result = true;
				break;
			case R.id.action_ghostlist:
				showGhostList();
				result = true;
				break;
			case R.id.action_shelllist:
				showShellList();
				result = true;
				break;
			case R.id.action_dress:
				showDressDialog();
				result = true;
				break;
			case R.id.action_add_supplements:
				showAddSupplementDialog();
				result = true;
				break;
			case R.id.action_settings:
				openSettings();
				result = true;
				break;
			case android.R.id.home:
				// CLEAR_TOP with SINGLE_TOP brings back the existing instance, which receives the
				// intent in onNewIntent rather than being recreated.
				Intent intent = new Intent(getApplicationContext(), UkagakaForAndroid.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				result = true;
				break;
			case R.id.action_about:
				showAboutDialog();
				result = true;
				break;
			case R.id.action_exit:
				shutdownSession();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onPause() {
		// Mirrors onResume: the engine timer stops, the service gets timer_start, recognition
		// stops and the battery receiver is unregistered.
		if (ghostEngine != null) {
			ghostEngine.cancelTimer();
		}
		stopSensingService();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent onPauseIntent = new Intent(getApplicationContext(), UkagakaForAndroidService.class);
		onPauseIntent.setAction("timer_start");
		startService(onPauseIntent);
		// 聞き取りを無効化する。
		if (sensingListener != null) {
			sensingListener.stopRecognition();
		}
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception ex) {
			// レシーバが登録されていない場合の例外は無視して良い。
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(getApplicationContext(), UkagakaForAndroidService.class);
		intent.setAction("timer_stop");
		startService(intent);
		// バッテリーのステータスを確認する。
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// registerReceiver returns the current sticky battery intent, which seeds status and level
		// so the first onBatteryChanged compares against real values.
		Intent batteryIntent = registerReceiver(batteryReceiver, batteryFilter);
		batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		// Preferences are read again on every resume, so values changed in the settings screen
		// take effect.
		AppPreferences.init(getApplicationContext());
		String sleepSuppression = AppPreferences.getSleepSuppression();
		// The value 2 turns keep-screen-on off; any other value turns it on.
		if (sleepSuppression.equalsIgnoreCase(SLEEP_SUPPRESSION_MODE_DISABLED)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Balloon text size falls back to 14 when the stored value does not parse as an integer.
		int textSize = 14;
		try {
			textSize = Integer.parseInt(AppPreferences.getBalloonTextsize());
		} catch (Exception ex) {
		}
		for(int i = 0; i < 4; i++) {
			balloons[i].setTextsize(textSize);
		}
		if (ghostEngine != null) {
			ghostEngine.resume();
			if (magnifyEnabled) {
				ghostEngine.reset();
				ghostEngine.run();
			}
		}
		if (ghostRepository != null) {
			ghostRepository.reload();
		}
		boolean isRecognizing = AppPreferences.isSpeechRecognizing();
		if (isRecognizing) {
			// The recognizer is created once and reused across resumes.
			if (sensingListener == null) {
				sensingListener = new VoiceRecognizer(this);
			}
			sensingListener.startListening();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Applies the same layout rule as applySurfaceState, but only when magnifyEnabled.
		if (magnifyEnabled) {
			String mode = AppPreferences.getShellSize();
			if (mode.equalsIgnoreCase("3")) {
				long mag = PrefUtil.getLong2(getApplicationContext(), "shell_magnification");
				if (mag == 0) {
					mag = 100;
				}
				surfaceManager.layoutAll(((float) mag) / 100f, 1f);
			} else {
				surfaceManager.layoutWithMode(mode);
			}
		}
	}

	@Override
	public void onPackageReady() {
		if (currentGhost != null) {
			selectedGhost = currentGhost.getGhostName();
			ghostEngine.setStateListener(ghostEventCallback);
			// Records the current ghost as the selection and asks the engine to start the shell
			// install with ghostEventCallback listening.
			ghostEngine.requestShellInstall();
		}
	}

	public void onVanishCancelled(String vanishCancelledGhostName) {
		if (vanishCancelledGhostName.equalsIgnoreCase(currentGhost.getGhostName())) {
			ghostEngine.sendEvent("OnVanishCancel", null);
		}
	}

	@Override
	public void onUserCancel() {
		ghostEngine.reset();
	}

	/**
	 * The value is stored as the current ghost's shell id, and the shell name looked up from it is
	 * passed to beginShellChange.
	 */
	public void switchGhostTo(String newShellName) {
		currentGhost.setCurrentShellId(newShellName);
		selectedGhost = currentGhost.getGhostName();
		ghostEngine.reset();
		ghostEngine.setStateListener(ghostEventCallback);
		ghostEngine.beginShellChange(currentGhost.getShellName(newShellName));
	}

	@Override
	public void onChoices(String[] labels, String[] ids) {
		SelectionDialog.newInstance(labels, ids).show(getFragmentManager(), "dlguserselection");
	}

	/**
	 * 入力待ち状態を抜け、プロセスを終了する。
	 */
	public void shutdownSession() {
		// Stops the timer and resets the engine before onClose; does nothing when no engine was
		// created.
		if (ghostEngine != null) {
			ghostEngine.cancelTimer();
			ghostEngine.setStateListener(ghostEventCallback);
			ghostEngine.reset();
			ghostEngine.onClose();
		}
	}

	/**
	 * Links requestOverlayPermission to the check in onActivityResult.
	 */
	private final static int REQUEST_CODE_OVERLAY_PERMISSION = 50;
	/**
	 * Name of the bundled default ghost, matching the andosan asset and the delete guard in
	 * confirmDeleteGhost.
	 */
	private static final String ANDOSUKE = "andosan";
	/**
	 * Gesture codes for dispatchMouseEvent. Wheel codes carry the direction in the tens digit and
	 * the repeat count in the units digit, so 83 means three downward notches.
	 */
	static final int MOUSE_DOUBLE_CLICK = 10;
	static final int MOUSE_STROKE = 20;
	static final int MOUSE_CLICK = 30;
	static final int MOUSE_ENTER = 40;
	static final int MOUSE_DRAG = 50;
	static final int MOUSE_MIDDLE_CLICK = 60;
	static final int MOUSE_WHEEL_UP = 71;
	static final int MOUSE_WHEEL_UP_2X = 72;
	static final int MOUSE_WHEEL_UP_3X = 73;
	static final int MOUSE_WHEEL_UP_4X = 74;
	static final int MOUSE_WHEEL_UP_5X = 75;
	static final int MOUSE_WHEEL_DOWN = 81;
	static final int MOUSE_WHEEL_DOWN_2X = 82;
	static final int MOUSE_WHEEL_DOWN_3X = 83;
	static final int MOUSE_WHEEL_DOWN_4X = 84;
	static final int MOUSE_WHEEL_DOWN_5X = 85;
	// スリープ抑止を無効にする設定値.
	private static final String SLEEP_SUPPRESSION_MODE_DISABLED = "2";

}
