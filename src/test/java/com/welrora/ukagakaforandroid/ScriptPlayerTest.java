/*
 * Drives ScriptPlayer against a ghost built in a temporary folder, whose AYA dictionary picks each
 * reply by event ID, with four shell and balloon view pairs placed in an activity. Recorder
 * replaces the ghost's shioriLoader, so every request is logged as "ID,ref0,ref1..." before it
 * reaches the engine, while the listeners append to calls. The tests check those two lists and the
 * balloon text. play advances the main looper by five seconds so that timed script steps run.
 * setUp stores the user name "Tom" and calls AppPreferences.init before the ghost is created.
 */
package com.welrora.ukagakaforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// AYA dictionary: the reply is picked by the request's ID; OnName and OnChoiceSelectEx echo a
	// reference. "%" is written as CHR(37) so the engine itself does not expand %selfname.
	private static final String DIC = "request\n{\n"
			+ "\t_crlf = CHR(13) + CHR(10)\n"
			+ "\t_s = STRSTR(_argv[0], \"ID: \", 0) + 4\n"
			+ "\t_id = SUBSTR(_argv[0], _s, STRSTR(_argv[0], _crlf, _s) - _s)\n"
			+ "\t_r0 = \"\"\n"
			+ "\t_s = STRSTR(_argv[0], \"Reference0: \", 0)\n"
			+ "\tif _s >= 0 {\n\t\t_s = _s + 12\n"
			+ "\t\t_r0 = SUBSTR(_argv[0], _s, STRSTR(_argv[0], _crlf, _s) - _s)\n\t}\n"
			+ "\t_v = \"\"\n"
			+ "\tif _id == \"OnBoot\" {\n"
			+ "\t\t_v = \"\\0\\s[0]Hello\\w2\\n\\1\\s[10]Hi\\n\\0\\q[Yes,OnYes]\\q[No,no1]\\e\"\n\t}\n"
			+ "\tif _id == \"OnYes\" {\n"
			+ "\t\t_v = \"\\0\" + CHR(37) + \"selfname thanks \" + CHR(37) + \"username\\e\"\n\t}\n"
			+ "\tif _id == \"OnChoiceSelectEx\" {\n\t\t_v = \"\\0No: \" + _r0 + \"\\e\"\n\t}\n"
			+ "\tif _id == \"OnAsk\" {\n\t\t_v = \"\\0Name?\\![open,inputbox,OnName,0]\\e\"\n\t}\n"
			+ "\tif _id == \"OnName\" {\n\t\t_v = \"\\0Bye \" + _r0 + \"\\-\\0after\\e\"\n\t}\n"
			+ "\tif _id == \"OnEcho\" {\n\t\t_v = \"echo \" + _r0\n\t}\n"
			+ "\tif _id == \"OnTen\" {\n\t\t_v = \"\\0abcdefghij\\e\"\n\t}\n"
			+ "\t_r = \"SHIORI/3.0 204 No Content\" + _crlf + _crlf\n"
			+ "\tif _v != \"\" {\n"
			+ "\t\t_r = \"SHIORI/3.0 200 OK\" + _crlf + \"Charset: UTF-8\" + _crlf + \"Value: \" + _v + _crlf + _crlf\n\t}\n"
			+ "\t_r\n"
			+ "}\n";

	/** Records each request's ID line and references, then passes it to the ghost's engine. */
	static class Recorder implements Shiori {
		final Shiori engine;
		final List<String> requests = new ArrayList<String>();

		Recorder(Shiori engine) {
			this.engine = engine;
		}

		/**
		 * Only the ID line and the Reference lines are kept, with the references in request order;
		 * Sender and SecurityLevel are dropped. For example, a request with ID OnChoiceSelectEx,
		 * Reference0 No and Reference1 no1 is logged as "OnChoiceSelectEx,No,no1".
		 */
		public String request(String s) {
			StringBuilder b = new StringBuilder();
			for (String line : s.split("\r\n")) {
				if (line.startsWith("ID: "))
					b.append(line.substring(4));
				else if (line.startsWith("Reference"))
					b.append(',').append(line.substring(line.indexOf(": ") + 2));
			}
			requests.add(b.toString());
			return engine.request(s);
		}

		/**
		 * Logging "unload" lets a test see that unloading was the last thing sent to the engine.
		 */
		public void unload2() {
			requests.add("unload");
			engine.unload2();
		}
	}

	/**
	 * Gives every callback an empty body, so each test overrides only the ones it checks.
	 */
	static abstract class ShellListenerStub implements ShellListener {
		public void onVanished(String ghostName, String descriptName) {}
		public void onChoices(String[] labels, String[] ids) {}
		public void onOpenCommunicateBox() {}
		public void onChangeGhostRandom() {}
		public void onOpenInputBox(String id) {}
		public void onUpdateReady() {}
		public void onChangeShell(String shellId) {}
		public void onQuitRequested() {}
		public void onScriptQueued() {}
		public void onTextAppended() {}
		public void onBalloonClosed() {}
		public void onPackageReady() {}
	}

	final List<String> calls = new ArrayList<String>();
	ScriptPlayer player;
	/**
	 * Four slots; each view receives its index as its scope when it is constructed.
	 */
	ShellView[] shells = new ShellView[4];
	BalloonView[] balloons = new BalloonView[4];
	Ghost ghost;
	Recorder engine;

	private void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void png(File f) throws Exception {
		// A 4x4 ARGB image with one red pixel, enough to load as a surface file.
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(1, 1, Color.RED);
		ImageIO.write(img, "png", f);
	}

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This name is what %username expands to, as in "Sakura thanks Tom".
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("userinfo_username", "Tom").commit();
		AppPreferences.init(activity);

		File root = tmp.newFolder("testghost");
		// sakura.name and kero.name supply %selfname and %keroname; aya.txt points the engine at
		// test.dic.
		write(new File(root, "ghost/master/descript.txt"), "charset,UTF-8\nname,Test\nsakura.name,Sakura\nkero.name,Unyu\nshiori,aya.dll\n");
		write(new File(root, "ghost/master/aya.txt"), "charset,UTF-8\r\ndic,test.dic\r\n");
		write(new File(root, "ghost/master/test.dic"), DIC);
		new File(root, "ghost/master/profile").mkdirs();
		write(new File(root, "shell/master/descript.txt"), "charset,UTF-8\nname,Plain\n");
		png(new File(root, "shell/master/surface0.png"));
		png(new File(root, "shell/master/surface10.png"));
		ghost = new Ghost(root.getPath(), activity.getApplicationContext());
		// The engine is swapped right after Ghost is built, so every later request, the boot event
		// included, passes through Recorder.
		engine = new Recorder(ghost.shioriLoader);
		ghost.shioriLoader = engine;

		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		for (int i = 0; i < 4; i++) {
			shells[i] = new ShellView(activity, i);
			shells[i].setSurfaceSet(ghost.surfaceSet);
			balloons[i] = new BalloonView(activity, i);
			frame.addView(shells[i]);
			frame.addView(balloons[i]);
		}

		// LinkSpan reaches the player through getInstance, so the test uses that instance.
		player = ScriptPlayer.getInstance(activity);
		// Only onStop and onRefresh are logged; onStart has an empty body.
		player.setStateListener(new LifecycleCallback() {
			public void onStart() {
			}

			public void onStop() {
				calls.add("onStop");
			}

			public void onRefresh() {
				calls.add("onRefresh");
			}
		});
		player.setScriptListener(new ShellListenerStub() {
			public void onOpenInputBox(String id) {
				calls.add("input:" + id);
			}

			public void onQuitRequested() {
				// What the activity does on \-: drop the script and close once the run ends.
				calls.add("delete");
				player.cancelTimer();
				player.reset();
				player.requestClose();
			}
		});
		// clearGhost and reset run before setGhost, so the player starts with no ghost or queued
		// script; calls.clear drops anything setup itself logged.
		player.setViews(shells, balloons);
		player.clearGhost();
		player.reset();
		player.setGhost(ghost);
		calls.clear();
	}

	private void play() {
		// idleFor moves the main looper's clock forward and runs every delayed message that falls
		// due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private String text(int i) {
		return balloons[i].getText();
	}

	private LinkSpan link(int balloon, String label) {
		// Child 0 of the balloon is the TextView with the spanned text; the span under the label's
		// first occurrence is returned, so a label must be unique in that text.
		Spanned s = (Spanned) ((TextView) balloons[balloon].getChildAt(0)).getText();
		int at = s.toString().indexOf(label);
		return s.getSpans(at, at + label.length(), LinkSpan.class)[0];
	}

	@Test
	public void bootScriptFillsBalloonsAndSurfacesAndChoicesReachTheEngine() {
		// onWindowShown starts the boot; OnBoot goes out with the shell name Plain as its
		// reference.
		player.onWindowShown();
		player.cancelTimer();
		play();

		assertEquals("Hello\n\nYes\nNo", text(0));
		assertEquals("Hi", text(1));
		assertEquals("0", shells[0].surfaceId);
		assertEquals("10", shells[1].surfaceId);
		assertTrue(engine.requests.toString(), engine.requests.contains("OnBoot,Plain"));
		// Surface-change references list the sakura and kero surfaces, -1 before \1\s[10] runs and
		// 10 after.
		assertTrue(engine.requests.contains("OnSurfaceChange,0,-1"));
		assertTrue(engine.requests.contains("OnSurfaceChange,0,10"));

		// Both spans are fetched now because the next reply replaces balloon 0's text, and "No" is
		// clicked later through this earlier span.
		LinkSpan yes = link(0, "Yes");
		LinkSpan no = link(0, "No");
		yes.onClick(balloons[0]);
		play();
		assertEquals("OnYes", engine.requests.get(engine.requests.size() - 1));
		// The reply built "%" with CHR(37), so the player itself expands %selfname and %username.
		assertEquals("Sakura thanks Tom", text(0));

		no.onClick(balloons[0]);
		play();
		// The id "no1" is not an event name, so the player sends OnChoiceSelectEx with label and
		// id, while "OnYes" above was sent directly as the event.
		assertEquals("OnChoiceSelectEx,No,no1", engine.requests.get(engine.requests.size() - 1));
		assertEquals("No: No", text(0));

		// a talk longer than the balloon: its page prompt is scrolled into view
		StringBuilder talk = new StringBuilder("\\0");
		// Sixty lines overflow the balloon, and \x then waits for a tap.
		for (int i = 0; i < 60; i++) {
			talk.append("a\\n");
		}
		player.enqueueAll(new String[] { talk + "\\x\\e" });
		player.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After the prompt the balloon sits at its bottom: it can scroll up but not down.
		assertTrue(text(0), text(0).contains("\u30bf\u30c3\u30d7") && balloons[0].canScrollVertically(-1));
		assertFalse(balloons[0].canScrollVertically(1));
		// a tap on the balloon goes on past the prompt
		player.resume();
		play();
	}

	@Test
	public void inputBoxAsksTheListenerAndQuitTagEndsTheSession() {
		player.sendEvent("OnAsk", null);
		play();
		// \![open,inputbox,OnName,0] passes "OnName" to onOpenInputBox.
		assertEquals("[input:OnName]", calls.toString());

		// The activity passes the dialog's id and the text typed in.
		player.onUserInput("OnName", "Bob");
		play();
		// \- stops the script, so "after" never shows.
		assertEquals("Bye Bob", text(0));
		// The quit handler logs "delete" before the state listener logs onStop.
		assertEquals("[input:OnName, delete, onStop]", calls.toString());
		assertEquals("unload", engine.requests.get(engine.requests.size() - 1));
	}

	@Test
	public void tagRules() {
		// A second player (the widget's) keeps its scripts to itself. \w9 waits 9 x 50 ms.
		new ScriptPlayer(balloons[0].getContext()).enqueueAll(new String[] { "\\0widget\\e" });
		// \w9 waits 450 ms, so at 400 ms only "a" has appeared.
		player.enqueueAll(new String[] { "\\0a\\w9b\\e" });
		player.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("a", text(0));
		play();
		assertEquals("ab", text(0));

		player.enqueueAll(new String[] { "\\1X\\c\\_s[0,1]Both\\_s\\0 %selfname2/%keroname\\_u[0x41] \\_a[anc]Go\\_a\\n"
				+ "\\__q[q1]Pick\\__q\\n\\q[old][Old]\\![raise,OnRaised,r0]\\e" });
		player.run();
		play();
		// \c cleared the "X", and \_s[0,1] sent "Both" to scopes 0 and 1.
		assertEquals("Both", text(1));
		// %selfname2 and %keroname become Sakura and Unyu, and \_u[0x41] becomes "A".
		assertEquals("Both Sakura/UnyuA Go\n\nPick\n\nOld", text(0));
		// \![raise,OnRaised,r0] sends its event to the engine with r0 as Reference0.
		assertTrue(engine.requests.contains("OnRaised,r0"));

		link(0, "Go").onClick(balloons[0]);
		link(0, "Pick").onClick(balloons[0]);
		link(0, "Old").onClick(balloons[0]);
		// The anchor gives OnAnchorSelect; both the \__q choice and the \q[old][Old] choice go out
		// as OnChoiceSelectEx with label and id.
		List<String> sent = engine.requests.subList(engine.requests.size() - 3, engine.requests.size());
		assertEquals("[OnAnchorSelect,anc, OnChoiceSelectEx,Pick,q1, OnChoiceSelectEx,Old,old]", sent.toString());
	}

	@Test
	public void namesWithDollarSignsAndEmbeddedEventsWithReferences() {
		// The "$" must appear as typed when %username is expanded.
		PreferenceManager.getDefaultSharedPreferences(balloons[0].getContext()).edit().putString("userinfo_username", "Ca$h").commit();
		// \![embed,OnEcho,x] puts the engine's reply "echo x" in its place.
		player.enqueueAll(new String[] { "\\0%username: \\![embed,OnEcho,x]!\\e" });
		player.run();
		play();
		assertEquals("Ca$h: echo x!", text(0));
		assertTrue(engine.requests.toString(), engine.requests.contains("OnEcho,x"));
	}

	@Test
	public void raisedEventsReplyPlaysAtTheNormalPace() {
		player.enqueueAll(new String[] { "\\0\\![raise,OnTen]\\e" });
		player.run();
		// 50 ms a character: the ten characters take half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// At 300 ms the ten characters are not yet all typed.
		assertTrue(text(0), text(0).length() < 10);
		play();
		assertEquals("abcdefghij", text(0));
	}

	@Test
	public void aChoiceTagWithoutIdIsShownAsText() throws Exception {
		// A player of its own with views off the window plays the step on a worker thread, so a
		// step that never ends fails the test instead of hanging it.
		ScriptPlayer own = new ScriptPlayer(balloons[0].getContext());
		ShellView[] s = new ShellView[4];
		BalloonView[] b = new BalloonView[4];
		for (int i = 0; i < 4; i++) {
			s[i] = new ShellView(balloons[0].getContext(), i);
			s[i].setSurfaceSet(ghost.surfaceSet);
			b[i] = new BalloonView(balloons[0].getContext(), i);
		}
		own.setViews(s, b);
		own.enqueueAll(new String[] { "\\0\\q[Yes]\\e" });
		own.run();
		// A daemon thread cannot keep the JVM alive if the step hangs; join waits at most five
		// seconds.
		Thread step = new Thread(own::playNext);
		step.setDaemon(true);
		step.start();
		step.join(5000);
		assertFalse(step.isAlive());
		// \q[Yes] has no id, so it is shown as the literal "[Yes]".
		assertEquals("[Yes]", b[0].getText());
	}
}
