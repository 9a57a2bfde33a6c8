/*
 * Runs a floating overlay window that shows a ghost, driven by the "forwardIntent" extra of each
 * start command. "start" posts the foreground notification, whose four buttons send "stop",
 * "minimization", "disp_frame" and "init_frame" back here. "start", an unmatched value and any
 * exception in the dispatch all fall through to the setup pass. That pass registers the battery
 * receiver, adds the window, builds four shell and balloon view pairs and a ScriptPlayer, and
 * starts a ForwardStartupTask. The geometry fields are shared by every command and callback that
 * rebuilds the window, and as ShellListener the service handles ghost changes, quits and
 * collapsing.
 */
package com.welrora.ukagakaforandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class UkagakaForAndroidForward extends Service implements ShellListener {
    /**
     * Application context, reassigned at the start of every onStartCommand call before any branch
     * uses it.
     */
    Context context = null;
    View rootView = null;
    /**
     * Obtained in the setup pass; the command branches and the collapse and expand callbacks use
     * it to update or re-add rootView.
     */
    WindowManager windowManager = null;
    ViewFlipper flipper = null;
    /**
     * Four entries each after setup; index i pairs shell i with balloon i, and applyShell hands
     * both arrays to the player and the MascotView.
     */
    ShellView[] shellViews = null;
    BalloonView[] balloonViews = null;
    FrameLayout forwardFrame = null;
    FrameLayout titleFrame = null;
    TextView titleText = null;
    ImageButton ghostListButton = null;
    ImageButton minimizeButton = null;
    ImageButton closeButton = null;
    ImageView scaleButton = null;
    private LinearLayout ghostListLayout = null;
    private ListView ghostListView = null;
    /**
     * The shared MascotView instance, switched to compact mode in initManagers.
     */
    MascotView forwardManager = null;
    /**
     * Created only in the setup pass, so each command branch checks it for null; a "stop" arriving
     * before setup just returns.
     */
    ScriptPlayer player = null;
    GhostManager ghostRepository = null;
    Ghost currentShell = null;
    long lastKeyTime = -1L;
    /**
     * Last ghost name chosen by changeGhost, onChangeGhostRandom or onChangeShell.
     */
    String currentGhostName = null;
    /**
     * Balloon and title text size; keeps 14 when the balloon text size preference is not an
     * integer.
     */
    private int textSize = 14;
    private String[] ghostNames;
    /**
     * Previous battery status and level, seeded from the sticky battery broadcast at setup and
     * compared by onBatteryChanged to detect charging changes and threshold crossings.
     */
    private int batteryStatus = -1;
    private int batteryLevel = 0;
    /**
     * Window geometry in pixels; with START|TOP gravity, windowX and windowY place the top-left
     * corner. Every LayoutParams rebuild reads these four fields.
     */
    int windowWidth = 0;
    int windowHeight = 0;
    int windowX = 0;
    int windowY = 0;
    /**
     * Window height used while minimized, when only the title frame shows, and the flipper's top
     * margin when the frame is shown again.
     */
    int topOffset = 0;
    /**
     * Slide animations of 400 ms, built by initAnimations after the flipper is looked up.
     */
    Animation slideInFromRight = null;
    Animation slideInFromLeft = null;
    Animation slideOutToRight = null;
    Animation slideOutToLeft = null;
    GestureDetector gestureDetector = null;
    /**
     * Lower bound for the collapsed window's content height: onBalloonClosed never goes below 100.
     */
    int balloonHeight = 100;
    /**
     * Installed on the player before each close, reset or ghost change so it receives the
     * lifecycle events that follow.
     */
    LifecycleCallback shellEventCallback = new ForwardStartupListener(this);
    /**
     * Receives battery changes and screen on/off broadcasts once the setup pass registers it.
     */
    private BroadcastReceiver batteryReceiver = new BatteryReceiver2(this);
    /**
     * Given to each ShellView as its long-press callback.
     */
    private EventListener longPressCallback = new ShellLongPressHandler(this);

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so that failure is ignored.
            unregisterReceiver(batteryReceiver);
        } catch (Exception ex) {

        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // 50 is the id startForeground uses, so the notification goes away with the service.
        notificationManager.cancel(50);
        // Expects rootView to have been added by the setup pass; removeView throws for a view that
        // is not attached.
        windowManager.removeView(rootView);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        try {
            // A missing extra throws NullPointerException here; the catch cancels the notification
            // and execution falls through to the setup pass.
            if (intent.getStringExtra("forwardIntent").equals("start")) {
                // The custom layout's four buttons each send a command back to this service.
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_forward);
                Intent actionCloseIntent = new Intent(context, UkagakaForAndroidForward.class);
                actionCloseIntent.putExtra("forwardIntent", "stop");
                // Request codes 0 to 3 keep the four PendingIntents distinct. Intents that differ
                // only in extras would otherwise resolve to the same PendingIntent, and every
                // button would send the same command. Targeting API 31+, flags must name the
                // mutability (0 throws); the intents never change, so they are immutable.
                PendingIntent onCloseIntent = PendingIntent.getService(context, 0, actionCloseIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_ntf_close, onCloseIntent);

                Intent actionMinimizationIntent = new Intent(context, UkagakaForAndroidForward.class);
                actionMinimizationIntent.putExtra("forwardIntent", "minimization");
                PendingIntent onMinimizationIntent = PendingIntent.getService(context, 1, actionMinimizationIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_ntf_minimization, onMinimizationIntent);

                Intent actionDispFrameIntent = new Intent(context, UkagakaForAndroidForward.class);
                actionDispFrameIntent.putExtra("forwardIntent", "disp_frame");
                PendingIntent onDispFrameIntent = PendingIntent.getService(context, 2, actionDispFrameIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_ntf_disp_frame, onDispFrameIntent);

                Intent actionInitFrameIntent = new Intent(context, UkagakaForAndroidForward.class);
                actionInitFrameIntent.putExtra("forwardIntent", "init_frame");
                PendingIntent onInitFrameIntent = PendingIntent.getService(context, 3, actionInitFrameIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_ntf_initialization, onInitFrameIntent);

                // From API 26 a notification without a channel makes startForeground fail.
                Notification.Builder builder = new Notification.Builder(context);
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannel channel = new NotificationChannel("forward", getString(R.string.forwarding_ticker_text), NotificationManager.IMPORTANCE_LOW);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                    builder.setChannelId("forward");
                }
                // No return follows, so "start" falls through to the setup pass after the
                // dispatch.
                startForeground(50, builder.setSmallIcon(R.drawable.notification).setTicker(getString(R.string.forwarding_ticker_text)).setWhen(System.currentTimeMillis()).setContentIntent(null).setContent(views).setAutoCancel(false).getNotification());

            } else if (intent.getStringExtra("forwardIntent").equals("stop")) {
                if (player != null) {
                    player.cancelTimer();
                    // The callback is set first so shellEventCallback receives the lifecycle
                    // events that follow. "stop" goes through onClose(), while "stopFast" resets
                    // and closes directly.
                    player.setStateListener(shellEventCallback);
                    player.onClose();
                }
                // With START_REDELIVER_INTENT the system restarts a killed service with the last
                // intent, which goes through this dispatch again.
                return START_REDELIVER_INTENT;
            } else if (intent.getStringExtra("forwardIntent").equals("stopFast")) {
                if (player != null) {
                    player.cancelTimer();
                    player.setStateListener(shellEventCallback);
                    player.reset();
                    // The close runs at once: finishPending unloads the ghost and calls onStop.
                    player.requestClose();
                    player.finishPending();
                }
                return START_REDELIVER_INTENT;
            } else if (intent.getStringExtra("forwardIntent").equals("minimization")) {
                titleFrame.setVisibility(View.VISIBLE);
                flipper.setVisibility(View.GONE);
                scaleButton.setVisibility(View.GONE);
                minimizeButton.setImageResource(R.drawable.ic_action_resize_window);
                // The window shrinks to the title frame; disp_frame later restores the height
                // saved in preferences.
                windowHeight = topOffset;

                if (player != null) {
                    // Pauses the player; disp_frame and init_frame call onWindowShown when they
                    // find the flipper gone.
                    player.setRestoring(true);
                    player.cancelTimer();
                }

                int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                WindowManager.LayoutParams param = null;
                if (Build.VERSION.SDK_INT <= 25) {
                    param = new WindowManager.LayoutParams(
                            windowWidth, windowHeight, windowX, windowY,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            windowFlag,
                            PixelFormat.TRANSLUCENT);
                } else {
                    param = new WindowManager.LayoutParams(
                            windowWidth, windowHeight, windowX, windowY,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            windowFlag,
                            PixelFormat.TRANSLUCENT);
                }
                param.gravity = Gravity.START | Gravity.TOP;
                // Updates the attached window in place, where disp_frame and init_frame remove and
                // re-add it.
                windowManager.updateViewLayout(rootView, param);
                return START_REDELIVER_INTENT;
            } else if (intent.getStringExtra("forwardIntent").equals("disp_frame")) {
                // Coming back from minimization: the player, paused there, is started again.
                boolean restoring = flipper.getVisibility() == View.GONE;
                titleFrame.setVisibility(View.VISIBLE);
                flipper.setVisibility(View.VISIBLE);
                scaleButton.setVisibility(View.VISIBLE);
                forwardFrame.setBackgroundResource(R.drawable.border);
                minimizeButton.setImageResource(R.drawable.ic_action_minimization);
                // Only the height comes from preferences; windowWidth, windowX and windowY keep
                // their current values.
                windowHeight = (int) PrefUtil.getLong2(context, "forward_display_height");
                // The cast needs the flipper's parent to supply margin params; a
                // ClassCastException would land in the catch below.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) flipper.getLayoutParams();
                // Offsets the flipper by topOffset, the same height the minimized window keeps.
                layoutParams.topMargin = topOffset;
                flipper.setLayoutParams(layoutParams);

                int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                WindowManager.LayoutParams param = null;
                if (Build.VERSION.SDK_INT <= 25) {
                    param = new WindowManager.LayoutParams(
                            windowWidth, windowHeight, windowX, windowY,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            windowFlag,
                            PixelFormat.TRANSLUCENT);
                } else {
                    param = new WindowManager.LayoutParams(
                            windowWidth, windowHeight, windowX, windowY,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            windowFlag,
                            PixelFormat.TRANSLUCENT);
                }
                param.gravity = Gravity.START | Gravity.TOP;
                windowManager.removeView(rootView);
                windowManager.addView(rootView, param);
                if (restoring && player != null) {
                    player.onWindowShown();
                }
                return START_REDELIVER_INTENT;
            } else if (intent.getStringExtra("forwardIntent").equals("init_frame")) {
                // Coming back from minimization: the player, paused there, is started again.
                boolean restoring = flipper.getVisibility() == View.GONE;
                titleFrame.setVisibility(View.VISIBLE);
                flipper.setVisibility(View.VISIBLE);
                scaleButton.setVisibility(View.VISIBLE);
                forwardFrame.setBackgroundResource(R.drawable.border);
                minimizeButton.setImageResource(R.drawable.ic_action_minimization);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Integer division by 10 before multiplying by 5 rounds down to a multiple of 5: a
                // 1080x2340 screen gives 540x1170, and a height of 2345 still gives 1170.
                windowHeight = size.y / 10 * 5;
                windowWidth = size.x / 10 * 5;
                // Saved like a resize, so minimize and disp_frame come back to this size.
                PrefUtil.putLong2(context, "forward_display_height", windowHeight);
                PrefUtil.putLong2(context, "forward_display_width", windowWidth);
                // The window returns to the top-left corner.
                windowX = 0;
                windowY = 0;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) flipper.getLayoutParams();
                layoutParams.topMargin = topOffset;
                flipper.setLayoutParams(layoutParams);

                int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                WindowManager.LayoutParams param = null;
                if (Build.VERSION.SDK_INT <= 25) {
                    param = new WindowManager.LayoutParams(
                            windowWidth, windowHeight, windowX, windowY,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            windowFlag,
                            PixelFormat.TRANSLUCENT);
                } else {
                    param = new WindowManager.LayoutParams(
                            windowWidth, windowHeight, windowX, windowY,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            windowFlag,
                            PixelFormat.TRANSLUCENT);
                }
                param.gravity = Gravity.START | Gravity.TOP;
                windowManager.removeView(rootView);
                windowManager.addView(rootView, param);
                if (restoring && player != null) {
                    player.onWindowShown();
                }
                return START_REDELIVER_INTENT;
            }
        } catch (Exception e) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(50);
        }
        // search battery status
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
        receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        Intent batteryStatus = registerReceiver(batteryReceiver, receiverFilter);
        // registerReceiver returns the current sticky ACTION_BATTERY_CHANGED intent, which seeds
        // the previous status and level before any broadcast arrives.
        this.batteryStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        this.batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // Must run before the AppPreferences reads below.
        AppPreferences.init(context);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inf = LayoutInflater.from(this);
        // Inflated without a parent; the window's size comes from the LayoutParams passed to
        // addView.
        rootView = inf.inflate(R.layout.main_forward, null);
        findViews();
        windowHeight = (int) PrefUtil.getLong2(context, "forward_display_height");
        windowWidth = (int) PrefUtil.getLong2(context, "forward_display_width");
        // A zero in either saved dimension falls back to half of each screen dimension, rounded
        // down as in init_frame.
        if (windowHeight == 0 || windowWidth == 0) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            windowHeight = size.y / 10 * 5;
            windowWidth = size.x / 10 * 5;
            // Saved, since disp_frame restores the height from the preference.
            PrefUtil.putLong2(context, "forward_display_height", windowHeight);
            PrefUtil.putLong2(context, "forward_display_width", windowWidth);
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath; FLAG_WATCH_OUTSIDE_TOUCH
        // reports touches outside the window as ACTION_OUTSIDE.
        int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        WindowManager.LayoutParams param = null;
        // Through API 25 the overlay uses TYPE_PHONE; from API 26 apps must use
        // TYPE_APPLICATION_OVERLAY for windows drawn above other apps.
        if (Build.VERSION.SDK_INT <= 25) {
            param = new WindowManager.LayoutParams(
                    windowWidth, windowHeight, windowX, windowY,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    windowFlag,
                    PixelFormat.TRANSLUCENT);
        } else {
            param = new WindowManager.LayoutParams(
                    windowWidth, windowHeight, windowX, windowY,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    windowFlag,
                    PixelFormat.TRANSLUCENT);
        }

        param.gravity = Gravity.START | Gravity.TOP;
        // Only this first add sets windowAnimations; the LayoutParams built by the commands and
        // callbacks do not.
        param.windowAnimations = android.R.style.Animation;
        titleFrame.setOnTouchListener(new TitleTouchListener(this));
        scaleButton.setOnTouchListener(new ScaleTouchListener(this));
        closeButton.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(this));
        gestureDetector = new GestureDetector(context, new FrameGestureListener(this));
        forwardFrame.setOnTouchListener(new ForwardTouchListener(this));
        ghostListButton.setOnClickListener(new GhostListButtonListener(this));
        closeButton.setOnClickListener(new CloseButtonListener(this));
        minimizeButton.setOnClickListener(new MinimizeButtonListener(this));
        // Four slots, each view told its index.
        shellViews = new ShellView[4];
        balloonViews = new BalloonView[4];
        for (int i = 0; i < shellViews.length; i++) {
            shellViews[i] = new ShellView(context, i);
            shellViews[i].setOnLongPressCallback(longPressCallback);
            balloonViews[i] = new BalloonView(context, i);
            balloonViews[i].setTextPadding(0, 0, 0, 0);
            balloonViews[i].setAlpha(0.95f);
            // FrameLayout draws later children on top, so each balloon covers its own shell, and
            // pairs added later cover earlier ones.
            forwardFrame.addView(shellViews[i]);
            forwardFrame.addView(balloonViews[i]);
        }
        // The ghost lies in the same corner as the handle; the handle stays on top to get its touches.
        scaleButton.bringToFront();

        try {
            // A null or non-numeric preference throws NumberFormatException and leaves the default
            // of 14.
            textSize = Integer.parseInt(AppPreferences.getBalloonTextsize());
        } catch (Exception e) {
        }
        for (int i = 0; i < 4; i++) {
            balloonViews[i].setTextsize(textSize);
        }
        titleText.setTextSize(textSize);

        // Must come after findViews and the listener setup. initManagers must precede
        // getGhostLabels, which reads ghostRepository.
        windowManager.addView(rootView, param);
        initManagers();
        // These labels fill the ghost list built by setupGhostList.
        ghostNames = ghostRepository.getGhostLabels();
        // A player of its own: the shared one still holds the closing activity's ghost (its
        // setGhost would send OnGhostChanged instead of OnBoot), and stopFast must not touch the
        // ghost a starting activity loads into it.
        player = new ScriptPlayer(context);
        // The startup task is started before the flipper, the animations and the ghost list below
        // are set up.
        startLoading();
        // flipper is assigned only here, after the window is added; the command branches that read
        // it depend on a finished setup pass.
        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        initAnimations();
        setupGhostList();
        return START_REDELIVER_INTENT;
    }

    /**
     * Stored under "keylaunchtime", the key getKeyLaunchTime reads.
     */
    void saveKeyLaunchTime(long millis) {
        PrefUtil.putLong2(getApplicationContext(), "keylaunchtime", millis);
    }

    /**
     * Turns a battery broadcast into player events. refs holds the level, "-1", "online" or
     * "offline", and a level name with ",charging" added while charging or full. Levels 70 to 100
     * are high, 31 to 69 mid, 6 to 30 low, 5 and below critical, and above 100 unknown. Example:
     * level 50 while charging gives {"50", "-1", "online", "mid,charging"}.
     */
    void onBatteryChanged(Intent intent) {
        // A null intent changes nothing, not even the stored previous values.
        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            StringBuffer sbuf = new StringBuffer();
            String[] refs = new String[]{String.valueOf(level), String.valueOf(-1), "", ""};
            if (level <= 100 && level >= 70) {
                sbuf.append("high");
            } else if (level < 70 && level > 30) {
                sbuf.append("mid");
            } else if (level <= 30 && level > 5) {
                sbuf.append("low");
            } else if (level <= 5) {
                sbuf.append("critical");
            } else {
                sbuf.append("unknown");
            }
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    refs[2] = "online";
                    sbuf.append(",charging");
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    refs[2] = "offline";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    refs[2] = "online";
                    sbuf.append(",charging");
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    refs[2] = "offline";
                    break;
                // Unknown statuses count as offline, with no ",charging" suffix.
                default:
                    refs[2] = "offline";
                    break;
            }
            refs[3] = sbuf.toString();
            if (player != null) {
                player.sendEvent("OnBatteryNotify", refs);
                // Charging and full form one side, not charging and discharging the other; only a
                // move across sides fires OnBatteryChargingStop or OnBatteryChargingStart, and a
                // previous status outside these four fires neither.
                if ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL) && (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING)) {
                    player.sendEvent("OnBatteryChargingStop", refs);
                } else if ((batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)) {
                    player.sendEvent("OnBatteryChargingStart", refs);
                }
                // The else-if fires at most one threshold event per broadcast: a drop from 40 to 4
                // sends only OnBatteryLow, while a drop from 20 to 4 sends OnBatteryCritical.
                if (batteryLevel > 30 && level <= 30) {
                    player.sendEvent("OnBatteryLow", refs);
                } else if (batteryLevel > 5 && level <= 5) {
                    player.sendEvent("OnBatteryCritical", refs);
                }
            }
            // Updated even when player is null, so a transition missed without a player does
            // not fire later.
            batteryStatus = status;
            batteryLevel = level;
        }
    }

    /**
     * Hands the four shell and balloon views to the player and the MascotView, gives every shell
     * view the ghost's surface set, and registers this service as the player's script listener,
     * which routes the ShellListener callbacks below here.
     */
    void applyShell(Ghost ghost) {
        player.setViews(shellViews, balloonViews);
        for (int i = 0; i < 4; i++) {
            shellViews[i].setSurfaceSet(ghost.surfaceSet);
        }
        forwardManager.setViews(forwardFrame, shellViews, balloonViews);
        player.setMascotView(forwardManager);
        player.setScriptListener(this);
    }

    /**
     * Stores "master" under "currentshellid" plus the ghost id, so that ghost's shell choice
     * reverts to master.
     */
    private void saveCurrentShell(String id) {
        PrefUtil.putString2(getApplicationContext(), "currentshellid" + id, "master");
    }

    /**
     * Runs ForwardStartupTask asynchronously with no arguments.
     */
    private void startLoading() {
        (new ForwardStartupTask(this)).execute(new Void[0]);
    }

    /**
     * A name without a descript does nothing. Otherwise the player is reset and given
     * shellEventCallback before the change begins with reason "manual", so the callback sees that
     * change.
     */
    final void changeGhost(String name) {
        String descript = ghostRepository.getGhostDescript(name);
        if (descript != null) {
            currentGhostName = name;
            String path = ghostRepository.getPathOf(name);
            player.reset();
            player.setStateListener(shellEventCallback);
            player.beginGhostChange(descript, "manual", path);
        }
    }

    /**
     * MascotView is shared through getInstance; the ghost repository is created anew on each setup
     * pass.
     */
    private void initManagers() {
        forwardManager = MascotView.getInstance(getApplicationContext());
        forwardManager.setCompactMode(true);
        ghostRepository = new GhostManager(getApplicationContext());
    }

    /**
     * Picks the startup ghost id. "NotSetting" means the last run ghost; any other value names the
     * ghost and is recorded as last run. With no id the safe-mode ghost loads. While the
     * "isrunning" flag is true, the chosen ghost's shell is reset to master and the safe-mode
     * ghost loads instead.
     */
    final void loadShell() {
        String id = null;
        if (AppPreferences.getGhostOnStartup().equals("NotSetting")) {
            id = ghostRepository.getLastRunGhost();
        } else {
            id = AppPreferences.getGhostOnStartup();
            ghostRepository.setLastRunGhost(id);
        }
        if (id == null) {
            id = AppPreferences.getGhostOnSafeMode();
        } else if (PrefUtil.getBoolean2(getApplicationContext(), "isrunning")) {
            saveCurrentShell(id);
            id = AppPreferences.getGhostOnSafeMode();
        }
        String.format(getString(R.string.load_g), ghostRepository.getGhostDisplayName(ghostRepository.getLastRunGhost()));
        Ghost ghost;
        // If loading throws or returns null, the failed id's shell is reset to master and
        // "andosan" loads.
        try {
            ghost = ghostRepository.getGhost(id);
        } catch (Exception e) {
            saveCurrentShell(id);
            ghost = ghostRepository.getGhost("andosan");
            id = "andosan";
        }

        if (ghost == null) {
            saveCurrentShell(id);
            ghost = ghostRepository.getGhost("andosan");
        }
        player.setGhost(ghost);
        ghostRepository.setLastRunGhost(ghost);
        // onChangeGhostRandom and onChangeShell dereference this field.
        currentShell = ghost;
    }

    final long getKeyLaunchTime() {
        return PrefUtil.getLong2(getApplicationContext(), "keylaunchtime");
    }

    /**
     * Needs rootView inflated, and must run before the listener setup that uses these views.
     */
    private void findViews() {
        titleFrame = (FrameLayout) rootView.findViewById(R.id.title_frame);
        forwardFrame = (FrameLayout) rootView.findViewById(R.id.forward_frame);
        titleText = (TextView) rootView.findViewById(R.id.textview_title);
        ghostListButton = (ImageButton) rootView.findViewById(R.id.ghost_list_button);
        minimizeButton = (ImageButton) rootView.findViewById(R.id.minimization_button);
        closeButton = (ImageButton) rootView.findViewById(R.id.close_button);
        scaleButton = (ImageView) rootView.findViewById(R.id.scaling_button);
        ghostListLayout = (LinearLayout) rootView.findViewById(R.id.ghost_list_layout);
        ghostListView = (ListView) rootView.findViewById(R.id.listview_ghost_list);
    }

    private void initAnimations() {
        slideInFromRight = createSlideInFromRight();
        slideInFromLeft = createSlideInFromLeft();
        slideOutToLeft = createSlideOutToLeft();
        slideOutToRight = createSlideOutToRight();
    }

    /**
     * Starts one parent width to the right (+1.0) and slides into place over 400 ms, speeding up;
     * the other three builders differ only in their start and end x.
     */
    private Animation createSlideInFromRight() {
        TranslateAnimation inFromRight = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(400);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation createSlideOutToLeft() {
        TranslateAnimation outToLeft = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
        );
        outToLeft.setDuration(400);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    private Animation createSlideInFromLeft() {
        TranslateAnimation inFromLeft = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(400);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation createSlideOutToRight() {
        TranslateAnimation outToRight = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
        );
        outToRight.setDuration(400);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }

    /**
     * Needs ghostNames and textSize set first; the list uses the same text size as the balloons.
     */
    private void setupGhostList() {
        MessageListAdapter adapter = new MessageListAdapter(context,
                R.layout.message_list_layout, ghostNames, textSize, -1);
        ghostListView.setAdapter(adapter);
        MessageListItemTouchListener touchListener = new MessageListItemTouchListener(this);
        ghostListView.setOnTouchListener(touchListener);
        ghostListView.setOnItemClickListener(new ForwardItemClickListener(this));
    }


    /**
     * Runs ForwardShellLoadTask asynchronously.
     */
    public void refreshGhostList() {
        (new ForwardShellLoadTask(this)).execute(new Void[0]);
    }

    /**
     * No-op: the forward window ignores this callback, as it does onChoices, onOpenCommunicateBox,
     * onOpenInputBox, onUpdateReady and onPackageReady.
     */
    @Override
    public void onVanished(String ghostName, String descriptName) {
    }


    @Override
    public void onChoices(String[] labels, String[] ids) {
    }

    @Override
    public void onOpenCommunicateBox() {
    }

    @Override
    public void onChangeGhostRandom() {
        // A different ghost is booted at random with reason "random". A null
        // result means there is no other ghost.
        String random = ghostRepository.getRandomOtherGhost(currentShell.getGhostName());
        if (random != null) {
            String descript = ghostRepository.getGhostDescript(random);
            if (descript != null) {
                currentGhostName = random;
                String path = ghostRepository.getPathOf(random);
                player.reset();
                player.setStateListener(shellEventCallback);
                // Same sequence as changeGhost, with reason "random".
                player.beginGhostChange(descript, "random", path);
            }
        }

    }

    @Override
    public void onOpenInputBox(String id) {

    }

    @Override
    public void onUpdateReady() {

    }

    @Override
    public void onChangeShell(String shellId) {
        // Only the shell changes. The id is set on the current ghost, then the player is reset and
        // marked as changing, with shellEventCallback installed for the events that follow.
        currentShell.setCurrentShellId(shellId);
        currentGhostName = currentShell.getGhostName();
        player.reset();
        player.setStateListener(shellEventCallback);
        player.markChanging();
    }

    @Override
    public void onQuitRequested() {
        // Same immediate close as the "stopFast" command.
        if (player != null) {
            player.cancelTimer();
            player.setStateListener(shellEventCallback);
            player.reset();
            player.requestClose();
            player.finishPending();
        }
    }

    @Override
    public void onScriptQueued() {
        // Acts only while the title frame is hidden and the player is not already running; the
        // window is then re-added at the full stored size and position.
        if (titleFrame.getVisibility() == View.GONE && !player.running) {
            int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            WindowManager.LayoutParams param = null;
            if (Build.VERSION.SDK_INT <= 25) {
                param = new WindowManager.LayoutParams(
                        windowWidth, windowHeight, windowX, windowY,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        windowFlag,
                        PixelFormat.TRANSLUCENT);
            } else {
                param = new WindowManager.LayoutParams(
                        windowWidth, windowHeight, windowX, windowY,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        windowFlag,
                        PixelFormat.TRANSLUCENT);
            }
            param.gravity = Gravity.START | Gravity.TOP;
            windowManager.removeView(rootView);
            windowManager.addView(rootView, param);
        }
    }

    @Override
    public void onTextAppended() {
        // Unlike onScriptQueued, there is no running check, and the attached window is updated in
        // place to the full stored geometry.
        if (titleFrame.getVisibility() == View.GONE) {
            int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            WindowManager.LayoutParams param = null;
            if (Build.VERSION.SDK_INT <= 25) {
                param = new WindowManager.LayoutParams(
                        windowWidth, windowHeight, windowX, windowY,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        windowFlag,
                        PixelFormat.TRANSLUCENT);
            } else {
                param = new WindowManager.LayoutParams(
                        windowWidth, windowHeight, windowX, windowY,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        windowFlag,
                        PixelFormat.TRANSLUCENT);
            }
            param.gravity = Gravity.START | Gravity.TOP;
            windowManager.updateViewLayout(rootView, param);
        }
    }

    /**
     * While the title frame is hidden, collapses the window to the tallest shown shell plus
     * topOffset, keeping the bottom edge where the full window's was.
     */
    @Override
    public void onBalloonClosed() {
        if (titleFrame.getVisibility() == View.GONE) {
            balloonHeight = 100;
            for (int i = 0; i < shellViews.length; i++) {
                // A shell counts only with a surface and a surfaceId other than "-1"; heights
                // below 100 are raised to 100.
                if (shellViews[i].surface != null && shellViews[i].surfaceId != null && !shellViews[i].surfaceId.equals("-1")) {
                    int hTmp = shellViews[i].getHeight();
                    balloonHeight = Math.max(balloonHeight, hTmp);
                }
            }
            int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            WindowManager.LayoutParams param = null;
            if (Build.VERSION.SDK_INT <= 25) {
                // Example: windowHeight 1170, topOffset 60 and a tallest shell of 400 give height
                // 460 at y = windowY + 710, so the bottom edge stays at windowY + 1170.
                param = new WindowManager.LayoutParams(
                        windowWidth, balloonHeight + topOffset, windowX, windowY + (windowHeight - balloonHeight - topOffset),
                        WindowManager.LayoutParams.TYPE_PHONE,
                        windowFlag,
                        PixelFormat.TRANSLUCENT);
            } else {
                param = new WindowManager.LayoutParams(
                        windowWidth, balloonHeight + topOffset, windowX, windowY + (windowHeight - balloonHeight - topOffset),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        windowFlag,
                        PixelFormat.TRANSLUCENT);
            }
            param.gravity = Gravity.START | Gravity.TOP;
            windowManager.removeView(rootView);
            windowManager.addView(rootView, param);
        }
    }

    @Override
    public void onPackageReady() {

    }

}
