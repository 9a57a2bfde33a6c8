package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ArchiveDownloadServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();

	/** Serves the files map; a missing path answers 404. */
	private void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] data = files.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(data != null ? 200 : 404, data != null ? data.length : -1);
			if (data != null) {
				OutputStream out = ex.getResponseBody();
				out.write(data);
				out.close();
			}
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void browserLinkDownloadsIntoNarFolderAndNotifies() throws Exception {
		final byte[] body = "PK-archive".getBytes("UTF-8");
		files.put("/files/g.nar", body);
		serve();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";

		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("datafolder_path", tmp.getRoot().getPath()).commit();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UkagakaForAndroidService service = Robolectric.buildService(UkagakaForAndroidService.class).create().get();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// a missing file: nothing saved, no notice, the service keeps running
		service.onStartCommand(new Intent(Intent.ACTION_RUN, Uri.parse(base + "none.nar")), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(tmp.getRoot(), "nar/none.nar").exists());
		assertNull(shadowOf(nm).getNotification(42));

		service.onStartCommand(new Intent(Intent.ACTION_RUN, Uri.parse(base + "g.nar")), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(body, Files.readAllBytes(new File(tmp.getRoot(), "nar/g.nar").toPath()));
		assertNotNull(shadowOf(nm).getNotification(42));
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(42).getChannelId())); // else Android 8+ drops it
		assertTrue(shadowOf(service).isStoppedBySelf());

		// only http(s) is fetched
		assertFalse(ArchiveStore.canFetch(ctx, "file:///etc/passwd"));
		assertEquals(true, ArchiveStore.canFetch(ctx, "HTTPS://example.org/a.nar"));
	}

	@Test
	public void updateFetchesTheFilesWhoseMd5Differs() throws Exception {
		File ghost = tmp.newFolder("ghost");
		new File(ghost, "ghost/master").mkdirs();
		Files.write(new File(ghost, "ghost/master/same.dic").toPath(), "same".getBytes("UTF-8"));
		Files.write(new File(ghost, "ghost/master/old.dic").toPath(), "old".getBytes("UTF-8"));
		files.put("/u/updates2.dau", ("ghost/master/same.dic\u0001" + md5("same") + "\u0001size=4\u0001\r\n"
				+ "ghost/master/old.dic\u0001" + md5("new") + "\u0001size=3\u0001\r\n").getBytes("UTF-8"));
		files.put("/u/ghost/master/old.dic", "new".getBytes("UTF-8"));
		serve();

		Context ctx = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UkagakaForAndroidService service = Robolectric.buildService(UkagakaForAndroidService.class).create().get();
		service.onStartCommand(UkagakaForAndroidService.createUpdateIntent(ctx,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/u", "g", ghost.getPath()), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// the changed file waits as .tmp for the player, which renames it when the ghost reloads
		assertEquals("new", new String(Files.readAllBytes(new File(ghost, "ghost/master/old.dic.tmp").toPath()), "UTF-8"));
		assertFalse(new File(ghost, "ghost/master/same.dic.tmp").exists());
		assertEquals(1, ScriptPlayer.getInstance(ctx).installFiles.size());
	}

	private static String md5(String s) throws Exception {
		return NarUtil.toHex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
	}
}
