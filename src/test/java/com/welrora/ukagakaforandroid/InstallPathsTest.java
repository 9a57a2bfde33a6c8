/*
 * Drives the main activity through its menus and dialogs, as a user would, to install ghosts,
 * shells and supplements from files, folders, the nar folders and HTTP links, and to switch,
 * update and delete them. Test archives are built in memory by rewriting the entries of the
 * bundled andosan.nar through files, ghost and blueShell, then zipped by nar and either written to
 * storage or served by the local HttpServer that serve starts. Every test calls start first. After
 * each action the main looper is advanced (press, tap, menu, idle), so posted work and dialogs
 * settle before the next assertion reads the balloon, the files or the dialog fragments.
 */
package com.welrora.ukagakaforandroid;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The ghost list, shell list, their "more" menus and every install path, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UkagakaForAndroidTest.NoWallpaper.class)
public class InstallPathsTest {
	private static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
	private ActivityController<UkagakaForAndroid> c;
	private UkagakaForAndroid a;
	private HttpServer server;
	/**
	 * Archive bytes keyed by request path; the handler reads this map on each request, so tests
	 * may fill it before or after serve.
	 */
	private final Map<String, byte[]> served = new HashMap<>();

	@After
	public void tearDown() {
		// Only tests that call serve create a server.
		if (server != null) {
			server.stop(0);
		}
		// the player outlives the activity: later tests get it without this one's ghost and listener
		ScriptPlayer.getInstance(a).setScriptListener(null);
		ScriptPlayer.getInstance(a).clearGhost();
	}

	/**
	 * Binding to port 0 lets the system pick a free port, and the returned base URL carries it; a
	 * path missing from served gets a 404 with no body (length -1).
	 */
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
		// Moves the main looper's clock forward in 100 ms steps, running whatever falls due in
		// each, so 5 seconds is 50 steps.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void start() {
		// AsyncTask work runs inline on the calling thread, so an install has finished before the
		// next step looks at its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The battery broadcast is sticky and sent before the activity starts, so any receiver
		// registered for it gets level 80 while discharging.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		c = Robolectric.buildActivity(UkagakaForAndroid.class).setup();
		a = c.get();
		// Fifteen seconds of looper time let the first boot talk play out before a test acts.
		idle(15);
	}

	/** As the system recreates the activity with its open dialog (e.g. on a change of language). */
	private void recreate() {
		c.recreate();
		// The controller now holds a new activity instance, and a must follow it or later lookups
		// would reach the destroyed one.
		a = c.get();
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
		// String.valueOf turns a null text into "null" instead of throwing.
		return String.valueOf(balloon().getText());
	}

	private AlertDialog dialog(String tag) {
		// The dialog is found through its DialogFragment by tag on every call, so after recreate
		// the restored fragment's dialog is used and not the old one.
		return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private void press(String tag, int button) {
		dialog(tag).getButton(button).performClick();
		// Five seconds let the work a button starts, such as an install followed by a boot talk,
		// finish before the test goes on.
		idle(5);
	}

	/**
	 * Depth-first search for the first ListView in a view tree, used to reach the list inside an
	 * AlertDialog's decor view; returns null when there is none.
	 */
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
			// File picker rows are FileEntry objects and are matched by getName2; every other row
			// is matched by its String.valueOf text.
			if (label.equals(item instanceof FileEntry ? ((FileEntry) item).getName2() : String.valueOf(item))) {
				// performItemClick takes a row view, so one is built from the adapter for that
				// position; the id passed is the position too.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle(5);
				return;
			}
		}
		throw new AssertionError(label + " is not listed in " + tag);
	}

	private void menu(int id) {
		// clickMenuItem fires the options menu item as a tap would, and one second of idle lets
		// its dialog appear.
		shadowOf(a).clickMenuItem(id);
		idle(1);
	}

	/** The default ghost's files: each one's text (Latin-1) through edit (null drops it); from becomes to in names. */
	private static Map<String, String> files(BiFunction<String, String, String> edit, String from, String to) throws Exception {
		// A TreeMap keeps entries sorted by name, so every archive built from it has the same
		// entry order.
		Map<String, String> files = new TreeMap<>();
		ZipFile zip = new ZipFile(new File(AppPreferences.getDataFolderPath(), "andosan.nar"));
		for (ZipEntry e : Collections.list(zip.entries())) {
			// Latin-1 maps each byte to one char and back, so binary entries such as PNGs come
			// through the String unchanged while text edits still work on their ASCII content.
			String text = edit.apply(e.getName(), new String(zip.getInputStream(e).readAllBytes(), ISO_8859_1));
			// Directory entries still pass through edit but are dropped; nar rebuilds the folders
			// from the file paths.
			if (text != null && !e.isDirectory()) {
				// Renaming is a plain substring replace over the whole path, e.g. from
				// "surface0010" to "hat" turns shell/master/surface0010.png into
				// shell/master/hat.png.
				files.put(e.getName().replace(from, to), text);
			}
		}
		zip.close();
		return files;
	}

	private static byte[] nar(Map<String, String> files) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (Map.Entry<String, String> f : files.entrySet()) {
			out.putNextEntry(new ZipEntry(f.getKey()));
			out.write(f.getValue().getBytes(ISO_8859_1));
		}
		out.close();
		return bytes.toByteArray();
	}

	/** Ghost id without a readme; it counts its boots in a saved variable and answers install failures. */
	private static Map<String, String> ghost(String id, String version) throws Exception {
		// readme.txt is dropped, which is why installing these ghosts opens the noreadme dialog.
		// .dic and aya.txt files keep their text, while every other file gets id for andosan, the
		// upper-cased id for Andosan (hence display names like SECOND) and a homeurl line before
		// craftman. The last two replaces run on every kept file: they add OnInstallFailure and
		// OnInstallComplete answers ahead of the OnBoot branch, and make the boot line add one to
		// the saved boots variable and say version and count, e.g. "v1 boot 1." on a first boot.
		return files((name, t) -> name.equals("readme.txt") ? null : (name.endsWith(".dic") || name.endsWith("aya.txt") ? t
				: t.replace("andosan", id).replace("Andosan", id.toUpperCase()).replace("craftman,", "homeurl,http://example.org/g/\ncraftman,"))
				.replace("if _id == \"OnBoot\"", "if _id == \"OnInstallFailure\" {\n\"\\0Install failed.\\e\"\n}\nelseif _id == \"OnInstallComplete\" {\n\"\\0Installed a \" + _argv[1] + \".\\e\"\n}\nelseif _id == \"OnBoot\"")
				.replace("\"\\0\\s[0]Hello, I am Ando.", "boots = TOINT(boots) + 1\n\"\\0\\s[0]" + version + " boot \" + boots + \"."), "", "");
	}

	/** A shell archive for the ghosts whose sakura is Ando. */
	private static byte[] blueShell() throws Exception {
		// Keeps shell/master/ files and readme.txt, renaming the shell to Blue and adding a bind
		// group hat with cap; install.txt becomes a shell install into directory blue that accepts
		// Ando, and all other entries are dropped. Stripping "shell/master/" from the names puts
		// the shell files at the archive root.
		return nar(files((name, t) -> name.startsWith("shell/master/") || name.equals("readme.txt")
				? t.replace("name,master", "name,Blue\nsakura.bindgroup0.name,hat,cap") : name.equals("install.txt")
				? "type,shell\ndirectory,blue\naccept,Ando\n" : null, "shell/master/", ""));
	}

	private static void write(File f, byte[] data) throws Exception {
		// Parent folders are created so nested paths such as third/ghost/master/... can be written
		// into folders that don't exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Opens the activity on the download-complete notice, as a tap on it does. */
	private void openNotice() {
		// The content intent of notification 42 is read from the shadow NotificationManager, and
		// its saved intent is delivered through onNewIntent, because the activity is already
		// running.
		a.onNewIntent(shadowOf(shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(42).contentIntent).getSavedIntent());
		idle(5);
	}

	private Intent startedService(String action) {
		Intent i = shadowOf(a).getNextStartedService();
		// Each call takes one entry off the shadow's queue of started services, so services with
		// other actions are skipped and used up on the way.
		while (!action.equals(i.getAction())) {
			i = shadowOf(a).getNextStartedService();
		}
		return i;
	}

	/** Ghost list -> more -> item. */
	private void moreGhosts(String item) {
		menu(R.id.action_ghostlist);
		// The ghost list's positive button opens its "more" dialog, where item is tapped.
		press("ghostlistdialog", POSITIVE);
		tap("moreghostdlg", item);
	}

	@Test
	public void fileBrowserAndFolderCopyInstallGhostListSwitchesRefusesAndDeleteVanishes() throws Exception {
		start();
		File ext = Environment.getExternalStorageDirectory();
		// second.nar is a valid ghost, broken.nar lacks install.txt, and third is an unpacked
		// ghost folder, all on external storage.
		write(new File(ext, "second.nar"), nar(ghost("second", "v1")));
		write(new File(ext, "broken.nar"), nar(files((name, t) -> name.equals("install.txt") ? null : t, "", "")));
		for (Map.Entry<String, String> f : ghost("third", "v1").entrySet()) {
			write(new File(ext, "third/" + f.getKey()), f.getValue().getBytes(ISO_8859_1));
		}

		moreGhosts("Pick a .nar file");
		tap("selectfile", "second.nar");
		// ghost() drops readme.txt, so the noreadme dialog opens; its positive button goes on with
		// the switch.
		press("noreadme", POSITIVE);
		assertEquals("second", a.currentGhost.getGhostName());
		assertEquals("v1 boot 1.", said());

		// an archive without install.txt, and a ghost archive picked as a shell, are refused
		moreGhosts("Pick a .nar file");
		tap("selectfile", "broken.nar");
		// The failure answer comes from the running ghost second, through the OnInstallFailure
		// branch that ghost() added.
		assertEquals("Install failed.", said());
		// Clearing the balloon shows that the next "Install failed." comes from the shell attempt
		// and was not left over.
		balloon().setText("");
		menu(R.id.action_shelllist);
		press("shelllistdialog", POSITIVE);
		tap("moreshelldlg", "Pick a shell .nar file");
		tap("selectfile", "second.nar");
		assertEquals("Install failed.", said());
		// After the refused shell install the running ghost's shell folder still holds one entry.
		assertEquals(1, new File(a.currentGhost.getGhostDir(), "shell").list().length);

		// a folder that is no ghost is refused; a ghost folder: walk into it, OK copies it
		moreGhosts("Install a ghost folder");
		// OK in the picker's starting folder, the external storage root, tries to install that
		// folder as a ghost, which fails with a toast.
		press("selectfile", POSITIVE);
		assertEquals(a.getString(R.string.error_ghost_install_failure), ShadowToast.getTextOfLatestToast());
		moreGhosts("Install a ghost folder");
		tap("selectfile", "third");
		press("selectfile", POSITIVE);
		// THIRD is the upper-cased id that ghost() writes in place of Andosan.
		assertEquals("THIRD", a.ghostRepository.getGhostDisplayName("third"));

		// deleting the running ghost: it vanishes, another one takes over, its folder goes
		menu(R.id.action_ghostlist);
		tap("ghostlistdialog", "SECOND");
		// The neutral button of the noreadme dialog leads to the delete confirmation.
		press("noreadme", DialogInterface.BUTTON_NEUTRAL);
		press("deleteghostdialog", POSITIVE);
		assertFalse(new File(AppPreferences.getDataFolderPath(), "ghost/second").exists());
		assertFalse("second".equals(a.currentGhost.getGhostName()));
		menu(R.id.action_ghostlist);
		// Two ghosts remain listed after second is deleted: the default one and third.
		assertEquals(2, listIn(dialog("ghostlistdialog").getWindow().getDecorView()).getAdapter().getCount());
		dialog("ghostlistdialog").dismiss();

		// a ghost folder whose name has brackets, as copied folders often do
		for (Map.Entry<String, String> f : ghost("fourth", "v1").entrySet()) {
			write(new File(ext, "fourth (copy)/" + f.getKey()), f.getValue().getBytes(ISO_8859_1));
		}
		moreGhosts("Install a ghost folder");
		tap("selectfile", "fourth (copy)");
		press("selectfile", POSITIVE);
		assertEquals("FOURTH", a.ghostRepository.getGhostDisplayName("fourth"));
	}

	@Test
	public void installDialogsStillWorkAfterTheActivityIsRecreated() throws Exception {
		// Each recreate happens while a dialog is open, checking that the dialog and the install
		// it belongs to carry over to the new activity instance.
		start();
		menu(R.id.action_add_supplements);
		tap("moresupplementdlg", "Install from the nar folder");
		recreate();
		// No archive is in the nar folder yet, so picking it opens an error dialog, which survives
		// recreation.
		press("errormsgdlg", POSITIVE);

		write(new File(Environment.getExternalStorageDirectory(), "second.nar"), nar(ghost("second", "v1")));
		moreGhosts("Pick a .nar file");
		recreate();
		tap("selectfile", "second.nar");
		recreate();
		press("noreadme", POSITIVE);
		assertEquals("v1 boot 1.", said());

		menu(R.id.action_ghostlist);
		recreate();
		tap("ghostlistdialog", "Andosan");
		// The default ghost keeps its readme, so switching to it opens readmedialog and not
		// noreadme.
		press("readmedialog", POSITIVE);
		write(new File(AppPreferences.getDataFolderPath(), "nar/second.nar"), nar(ghost("second", "v2")));
		write(new File(AppPreferences.getDataFolderPath(), "nar/third.nar"), nar(ghost("third", "v1")));
		menu(R.id.action_add_supplements);
		tap("moresupplementdlg", "Install from the nar folder");
		recreate();
		tap("narpickdlg", "second.nar");
		recreate();
		// second is already installed, so a confirmation comes first; its positive button installs
		// over it.
		press("confirmarchiveupdate", POSITIVE);
		press("noreadme", POSITIVE);
		// Boot 2 shows that the boots variable second saved survived the update.
		assertEquals("v2 boot 2.", said());

		menu(R.id.action_ghostlist);
		tap("ghostlistdialog", "SECOND");
		press("noreadme", DialogInterface.BUTTON_NEUTRAL);
		recreate();
		press("deleteghostdialog", POSITIVE);
		assertFalse(new File(AppPreferences.getDataFolderPath(), "ghost/second").exists());
	}

	@Test
	public void shellFromUrlInstallsShellListSwitchesDressPortalAndOverlay() throws Exception {
		start();
		// Served before serve starts; the handler reads the map at request time.
		served.put("/s/blue.nar", blueShell());
		String base = serve();

		// shell list -> more -> URL; the test stands in for the system's DownloadManager
		menu(R.id.action_shelllist);
		press("shelllistdialog", POSITIVE);
		tap("moreshelldlg", "Download a shell from a URL");
		((ShellUrlDialog) a.getFragmentManager().findFragmentByTag("entershellurldialog")).urlText.setText(base + "/s/blue.nar");
		press("entershellurldialog", POSITIVE);
		// The enqueued download is found as the first key of UkagakaForAndroid.downloadPaths, and
		// its request is read back from the shadow DownloadManager.
		long id = UkagakaForAndroid.downloadPaths.keyAt(0);
		DownloadManager.Request request = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		// The served archive is fetched from the request's URI into the request's destination
		// path, then completion is announced with the same id.
		Files.copy(new URL(shadowOf(request).getUri().toString()).openStream(), Paths.get(shadowOf(request).getDestination().getPath()));
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(1);
		openNotice();

		// shell list -> its readme -> switch
		menu(R.id.action_shelllist);
		tap("shelllistdialog", "Blue");
		// blueShell keeps readme.txt, so the shell's readme dialog opens; its positive button
		// switches to the shell.
		press("readmedialogshell", POSITIVE);
		assertEquals("blue", a.currentGhost.getCurrentShellId());
		// The id blue comes from install.txt's directory line, the name Blue from the rewritten
		// descript.
		assertEquals("Blue", a.currentGhost.getCurrentShellName());

		// dress-up lists the shell's bind groups; a check is kept
		menu(R.id.action_dress);
		// Row 0, the first bind group, is clicked without a row view; the kept check is read from
		// the static DressDialog.states map.
		listIn(dialog("dressdialog").getWindow().getDecorView()).performItemClick(null, 0, 0);
		assertTrue(DressDialog.states.containsValue(Boolean.TRUE));

		// recreated, the shell and dress lists close (they read the running ghost); the nar_shell pick keeps its archives
		write(new File(AppPreferences.getDataFolderPath(), "nar_shell/green.nar"), nar(files((name, t) -> name.startsWith("shell/master/")
				? t : name.equals("install.txt") ? "type,shell\ndirectory,green\n" : null, "shell/master/", "")));
		menu(R.id.action_shelllist);
		press("shelllistdialog", POSITIVE);
		tap("moreshelldlg", "Install from the nar_shell folder");
		// The shell list and dress dialogs are both opened over the nar_shell pick before the
		// activity is recreated.
		menu(R.id.action_shelllist);
		menu(R.id.action_dress);
		recreate();
		assertNull(a.getFragmentManager().findFragmentByTag("shelllistdialog"));
		assertNull(a.getFragmentManager().findFragmentByTag("dressdialog"));
		tap("shellnarpickdlg", "green.nar");
		// The tap picks green.nar in the restored pick dialog and its positive button installs it
		// into the running ghost's shell folder.
		press("shellnarpickdlg", POSITIVE);
		assertTrue(new File(a.currentGhost.getGhostDir(), "shell/green/descript.txt").isFile());

		moreGhosts("Ghost sites");
		tap("ghostportaldialog", "Ghost Town");
		Intent site = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		// The portal row starts an external ACTION_VIEW activity for the Ghost Town URL held in
		// the app's resources.
		assertEquals(a.getString(R.string.url_ghosttown), site.getDataString());

		// overlay mode without the permission asks for it
		menu(R.id.action_forward);
		press("confirmforwarding", POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void browserLinkInstallsGhostUpdateKeepsItsVariablesSupplementGoesIn() throws Exception {
		start();
		served.put("/g/second.nar", nar(ghost("second", "v1")));
		String base = serve();

		// a .nar link opened in a browser: the service fetches it, its notice opens the install
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/g/second.nar")));
		// The activity only starts UkagakaForAndroidService with ACTION_RUN, so the test creates
		// the service and calls onStartCommand itself, with start id 1 here and 2 for the second
		// link.
		Intent run = startedService(Intent.ACTION_RUN);
		Robolectric.buildService(UkagakaForAndroidService.class, run).create().get().onStartCommand(run, 0, 1);
		idle(1);
		openNotice();
		press("noreadme", POSITIVE);
		assertEquals("v1 boot 1.", said());

		// a shell archive through a link joins the running ghost; no ghost folder is made of it
		served.put("/s/blue.nar", blueShell());
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/s/blue.nar")));
		run = startedService(Intent.ACTION_RUN);
		Robolectric.buildService(UkagakaForAndroidService.class, run).create().get().onStartCommand(run, 0, 2);
		idle(1);
		openNotice();
		// The OnInstallComplete branch from ghost() answers with _argv[1], which is "shell" for
		// this archive.
		assertEquals("Installed a shell.", said());
		assertTrue(new File(a.currentGhost.getGhostDir(), "shell/blue/descript.txt").isFile());
		assertFalse(new File(AppPreferences.getDataFolderPath(), "ghost/blue").exists());

		menu(R.id.action_update);
		// The update menu starts the service with ACTION_UPDATE and a url extra holding the
		// homeurl that ghost() put into the ghost's files.
		assertEquals("http://example.org/g/", startedService(UkagakaForAndroidService.ACTION_UPDATE).getStringExtra("url"));

		// back to the default ghost (the second one saves its variables), then update the second one
		menu(R.id.action_ghostlist);
		tap("ghostlistdialog", "Andosan");
		press("readmedialog", POSITIVE);
		write(new File(AppPreferences.getDataFolderPath(), "nar/second.nar"), nar(ghost("second", "v2")));
		menu(R.id.action_add_supplements);
		tap("moresupplementdlg", "Install from the nar folder");
		tap("narpickdlg", "second.nar");
		// The confirmation names the installed ghost by its display name SECOND.
		assertEquals("SECOND is already installed. Install this archive over it?", ((TextView) dialog("confirmarchiveupdate").findViewById(android.R.id.message)).getText().toString());
		press("confirmarchiveupdate", POSITIVE);
		press("noreadme", POSITIVE);
		// The count of 2 shows the boots variable second saved kept its value through the update.
		assertEquals("v2 boot 2.", said());

		// a supplement for this ghost (accept matches sakura.name), picked among the nar folder's archives
		write(new File(AppPreferences.getDataFolderPath(), "nar/hat.nar"), nar(files((name, t) -> name.equals("install.txt")
				? "type,supplement\naccept,Ando\nname,hat\n" : name.equals("shell/master/surface0010.png") ? t : null, "surface0010", "hat")));
		menu(R.id.action_add_supplements);
		tap("moresupplementdlg", "Install from the nar folder");
		tap("narpickdlg", "hat.nar");
		// The supplement lands in the running ghost's master shell, and second stays the running
		// ghost.
		assertTrue(new File(AppPreferences.getDataFolderPath(), "ghost/second/shell/master/hat.png").isFile());
		assertEquals("second", a.currentGhost.getGhostName());
	}
}
