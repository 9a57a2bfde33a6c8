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

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void browserLinkDownloadsIntoNarFolderAndNotifies() throws Exception {
		final byte[] body = "PK-archive".getBytes("UTF-8");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/files/g.nar");
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
			ex.close();
		});
		server.start();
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
		assertTrue(shadowOf(service).isStoppedBySelf());

		// only http(s) is fetched
		assertFalse(ArchiveStore.canFetch(ctx, "file:///etc/passwd"));
		assertEquals(true, ArchiveStore.canFetch(ctx, "HTTPS://example.org/a.nar"));
	}
}
