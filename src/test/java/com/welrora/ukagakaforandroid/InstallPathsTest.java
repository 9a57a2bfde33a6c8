package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The ghost list, shell list, their "more" menus and every install path, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UkagakaForAndroidTest.NoWallpaper.class)
public class InstallPathsTest {
	private UkagakaForAndroid a;
	private HttpServer server;
	private final Map<String, byte[]> served = new HashMap<>();

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] data = served.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(data != null ? 200 : 404, data != null ? data.length : -1);
			if (data != null) {
				ex.getResponseBody().write(data);
			}
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void idle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a = Robolectric.buildActivity(UkagakaForAndroid.class).setup().get();
		idle(15);
	}

	/** The first balloon (\\0's). */
	private BalloonView balloon() {
		ViewGroup fl = (ViewGroup) a.findViewById(R.id.fl);
		for (int i = 0;; i++) {
			if (fl.getChildAt(i) instanceof BalloonView) {
				return (BalloonView) fl.getChildAt(i);
			}
		}
	}

	private String said() {
		return String.valueOf(balloon().getText());
	}

	private AlertDialog dialog(String tag) {
		return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private void press(String tag, int button) {
		dialog(tag).getButton(button).performClick();
		idle(5);
	}

	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView lv = listIn(((ViewGroup) v).getChildAt(i));
			if (lv != null) {
				return lv;
			}
		}
		return null;
	}

	/** Taps the row of the dialog's list that reads label. */
	private void tap(String tag, String label) {
		ListView lv = listIn(dialog(tag).getWindow().getDecorView());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (label.equals(item instanceof FileEntry ? ((FileEntry) item).getName2() : String.valueOf(item))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle(5);
				return;
			}
		}
		throw new AssertionError(label + " is not listed in " + tag);
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		idle(1);
	}

	/** The default ghost's archive, each entry's text (Latin-1) passed through edit (null drops it), from renamed to to in names. */
	private static byte[] nar(BiFunction<String, String, String> edit, String from, String to) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		ZipFile zip = new ZipFile(new File(AppPreferences.getDataFolderPath(), "andosan.nar"));
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (ZipEntry e : Collections.list(zip.entries())) {
			String text = edit.apply(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1));
			if (text != null && !e.isDirectory()) {
				out.putNextEntry(new ZipEntry(e.getName().replace(from, to)));
				out.write(text.getBytes(StandardCharsets.ISO_8859_1));
				out.closeEntry();
			}
		}
		out.close();
		zip.close();
		return bytes.toByteArray();
	}

	/** Ghost "second" without a readme: it counts its boots in a saved variable and reports install failures. */
	private static byte[] second(String version) throws Exception {
		return nar((name, t) -> name.equals("readme.txt") ? null : (name.endsWith(".dic") || name.endsWith("aya.txt") ? t : t.replace("andosan", "second").replace("Andosan", "Second"))
				.replace("craftman,", "homeurl,http://example.org/second/\ncraftman,")
				.replace("if _id == \"OnBoot\"", "if _id == \"OnInstallFailure\" {\n\"\\0Install failed.\\e\"\n}\nelseif _id == \"OnBoot\"")
				.replace("\"\\0\\s[0]Hello, I am Ando.", "boots = TOINT(boots) + 1\n\"\\0\\s[0]" + version + " boot \" + boots + \"."), "", "");
	}

	private static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Opens the activity on the intent of the download-complete notice. */
	private void openNotice() {
		Intent open = shadowOf(shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(42).contentIntent).getSavedIntent();
		a.onNewIntent(open);
		idle(5);
	}

	private Intent startedService(String action) {
		for (Intent i = shadowOf(a).getNextStartedService(); i != null; i = shadowOf(a).getNextStartedService()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void fileBrowserAndFolderCopyInstallGhostListSwitchesRefusesAndDeleteVanishes() throws Exception {
		start();
		File ext = Environment.getExternalStorageDirectory();
		write(new File(ext, "second.nar"), second("v1"));
		write(new File(ext, "broken.nar"), nar((name, t) -> name.equals("install.txt") ? null : t, "", ""));
		// a ghost folder to copy: the default ghost's files as "third"
		ZipFile z = new ZipFile(new File(AppPreferences.getDataFolderPath(), "andosan.nar"));
		for (ZipEntry e : Collections.list(z.entries())) {
			String t = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
			if (!e.isDirectory()) {
				write(new File(ext, "third/" + e.getName()), (e.getName().endsWith(".dic") || e.getName().endsWith("aya.txt") ? t
						: t.replace("andosan", "third").replace("Andosan", "Third")).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		z.close();

		// ghost list -> more -> pick a .nar file -> the file browser
		menu(R.id.action_ghostlist);
		press("ghostlistdialog", DialogInterface.BUTTON_POSITIVE);
		tap("moreghostdlg", "Pick a .nar file");
		tap("selectfile", "second.nar");
		press("noreadme", DialogInterface.BUTTON_POSITIVE);
		assertEquals("second", a.currentGhost.getGhostName());
		assertEquals("v1 boot 1.", said());

		// an archive without install.txt, and a ghost archive picked as a shell, are refused
		menu(R.id.action_ghostlist);
		press("ghostlistdialog", DialogInterface.BUTTON_POSITIVE);
		tap("moreghostdlg", "Pick a .nar file");
		tap("selectfile", "broken.nar");
		assertEquals("Install failed.", said());
		balloon().setText("");
		menu(R.id.action_shelllist);
		press("shelllistdialog", DialogInterface.BUTTON_POSITIVE);
		tap("moreshelldlg", "Pick a shell .nar file");
		tap("selectfile", "second.nar");
		assertEquals("Install failed.", said());
		assertEquals(1, new File(a.currentGhost.getGhostDir(), "shell").list().length);

		// ghost list -> more -> install a ghost folder: walk into it and press OK
		menu(R.id.action_ghostlist);
		press("ghostlistdialog", DialogInterface.BUTTON_POSITIVE);
		tap("moreghostdlg", "Install a ghost folder");
		tap("selectfile", "third");
		press("selectfile", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Third", a.ghostRepository.getGhostDisplayName("third"));
		assertTrue(new File(AppPreferences.getDataFolderPath(), "ghost/third/shell/master/surface0000.png").isFile());

		// delete the running ghost from the list: it vanishes, another ghost takes over, its folder goes
		menu(R.id.action_ghostlist);
		tap("ghostlistdialog", "Second");
		press("noreadme", DialogInterface.BUTTON_NEUTRAL);
		press("deleteghostdialog", DialogInterface.BUTTON_POSITIVE);
		idle(5);
		assertFalse(new File(AppPreferences.getDataFolderPath(), "ghost/second").exists());
		assertFalse("second".equals(a.currentGhost.getGhostName()));
		menu(R.id.action_ghostlist);
		ListView lv = listIn(dialog("ghostlistdialog").getWindow().getDecorView());
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void shellFromUrlInstallsShellListSwitchesDressPortalAndOverlay() throws Exception {
		start();
		served.put("/s/blue.nar", nar((name, t) -> name.startsWith("shell/master/") || name.equals("readme.txt") ? t.replace("name,master",
				"name,Blue\nsakura.bindgroup0.name,hat,cap\nsakura.bindgroup0.default,0") : name.equals("install.txt")
				? "charset,UTF-8\ntype,shell\ndirectory,blue\naccept,Ando\nname,Blue\n" : null, "shell/master/", ""));
		String base = serve();

		// shell list -> more -> a URL typed in; the test stands in for the system's DownloadManager
		menu(R.id.action_shelllist);
		press("shelllistdialog", DialogInterface.BUTTON_POSITIVE);
		tap("moreshelldlg", "Download a shell from a URL");
		((ShellUrlDialog) a.getFragmentManager().findFragmentByTag("entershellurldialog")).urlText.setText(base + "/s/blue.nar");
		press("entershellurldialog", DialogInterface.BUTTON_POSITIVE);
		long id = UkagakaForAndroid.downloadPaths.keyAt(0);
		DownloadManager.Request request = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		File target = new File(shadowOf(request).getDestination().getPath());
		Files.copy(new URL(shadowOf(request).getUri().toString()).openStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(1);
		openNotice();
		assertTrue(new File(a.currentGhost.getGhostDir(), "shell/blue/surface0000.png").isFile());

		// shell list -> the new shell's readme -> switch
		menu(R.id.action_shelllist);
		tap("shelllistdialog", "Blue");
		press("readmedialogshell", DialogInterface.BUTTON_POSITIVE);
		assertEquals("blue", a.currentGhost.getCurrentShellId());
		assertEquals("Blue", a.currentGhost.getCurrentShellName());

		// dress-up lists the shell's bind groups; checking one stores it
		menu(R.id.action_dress);
		listIn(dialog("dressdialog").getWindow().getDecorView()).performItemClick(null, 0, 0);
		assertTrue(DressDialog.states.containsValue(Boolean.TRUE));

		// portal sites open in the browser
		menu(R.id.action_ghostlist);
		press("ghostlistdialog", DialogInterface.BUTTON_POSITIVE);
		tap("moreghostdlg", "Ghost sites");
		tap("ghostportaldialog", "Ghost Town");
		Intent site = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(a.getString(R.string.url_ghosttown), site.getDataString());

		// overlay mode without the permission asks for it
		menu(R.id.action_forward);
		press("confirmforwarding", DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void browserLinkInstallsGhostUpdateKeepsItsVariablesSupplementGoesIn() throws Exception {
		start();
		served.put("/g/second.nar", second("v1"));
		String base = serve();

		// a .nar link opened in a browser: the service downloads it, its notice opens the install
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/g/second.nar")));
		Intent run = startedService(Intent.ACTION_RUN);
		Robolectric.buildService(UkagakaForAndroidService.class, run).create().get().onStartCommand(run, 0, 1);
		idle(1);
		openNotice();
		press("noreadme", DialogInterface.BUTTON_POSITIVE);
		assertEquals("v1 boot 1.", said());

		// the update action asks the service to update from the ghost's homeurl
		menu(R.id.action_update);
		assertEquals("http://example.org/second/", startedService(UkagakaForAndroidService.ACTION_UPDATE).getStringExtra("url"));

		// back to the default ghost (the second one saves its variables), then an update of the second one
		menu(R.id.action_ghostlist);
		tap("ghostlistdialog", "Andosan");
		press("readmedialog", DialogInterface.BUTTON_POSITIVE);
		assertEquals("andosan", a.currentGhost.getGhostName());
		write(new File(AppPreferences.getDataFolderPath(), "nar/second.nar"), second("v2"));
		menu(R.id.action_add_supplements);
		tap("moresupplementdlg", "Install from the nar folder");
		press("confirmarchiveupdate", DialogInterface.BUTTON_POSITIVE);
		press("noreadme", DialogInterface.BUTTON_POSITIVE);
		assertEquals("second", a.currentGhost.getGhostName());
		assertEquals("v2 boot 2.", said());

		// a supplement for this ghost (accept matches sakura.name), picked from several in the nar folder
		write(new File(AppPreferences.getDataFolderPath(), "nar/hat.nar"), nar((name, t) -> name.equals("install.txt")
				? "charset,UTF-8\ntype,supplement\naccept,Ando\nname,hat\n" : name.equals("shell/master/surface0010.png") ? t : null, "surface0010", "hat"));
		menu(R.id.action_add_supplements);
		tap("moresupplementdlg", "Install from the nar folder");
		tap("narpickdlg", "hat.nar");
		idle(5);
		assertTrue(new File(AppPreferences.getDataFolderPath(), "ghost/second/shell/master/hat.png").isFile());
		assertEquals("second", a.currentGhost.getGhostName());
	}
}
