package com.welrora.ukagakaforandroid;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellLoadTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static final int KEY = Color.MAGENTA, BODY = Color.BLUE, EYE = Color.WHITE, FACE = Color.GREEN, PATCH = Color.RED;

	/** A solid image whose top-left pixel holds the transparent key colour. */
	static void png(File file, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		b.setPixel(0, 0, KEY);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void text(File file, String s) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(s.getBytes(Charset.forName("Shift_JIS")));
		}
	}

	/**
	 * shell/master: surface0 = element body (40x60 blue) + eye overlay (6x6 white at 10,10), a
	 * collision "Head", animation 0 (sometimes: red patch at 0,0 for 100 ms, then the surface
	 * itself for 100 ms), bind group 20 "Hat,Cap" (off by default) putting the red patch at 0,0,
	 * and a malformed collision line; surface10 = 40x60 green with "Face"; a
	 * block with a malformed header.
	 */
	static File makeShell(File dir) throws Exception {
		png(new File(dir, "body.png"), 40, 60, BODY);
		png(new File(dir, "eye.png"), 6, 6, EYE);
		png(new File(dir, "surface10.png"), 40, 60, FACE);
		png(new File(dir, "surface100.png"), 10, 10, PATCH);
		text(new File(dir, "surfaces.txt"), "charset,Shift_JIS\r\n\r\n"
				+ "surface0\r\n{\r\n"
				+ "collision0,10,20,30,40,Head\r\n"
				+ "collision1,10,abc,30\r\n"
				+ "element0,base,body.png,0,0\r\n"
				+ "element1,overlay,eye.png,10,10\r\n"
				+ "// comment\r\n"
				+ "animation0.interval,sometimes\r\n"
				+ "animation0.pattern0,overlay,100,100,0,0\r\n"
				+ "animation0.pattern1,overlay,-1,100,0,0\r\n"
				+ "animation20.interval,bind\r\n"
				+ "animation20.pattern0,overlay,100,0,0,0\r\n"
				+ "}\r\n\r\n"
				+ "surfacex\r\n{\r\ncollision0,0,0,5,5,Lost\r\n}\r\n"
				+ "surface10 {\r\ncollision0,0,0,40,30,Face\r\n}\r\n");
		text(new File(dir, "descript.txt"), "charset,Shift_JIS\r\nname,test\r\n"
				+ "sakura.bindgroup20.name,Hat,Cap\r\nsakura.bindgroup20.default,0\r\n");
		return dir;
	}

	/** A random sequence whose one candidate is no animation of the surface gives no animation. */
	@Test
	public void sequenceOfAMissingAnimation() throws Exception {
		File dir = tmp.newFolder("sequence");
		png(new File(dir, "surface0.png"), 40, 60, BODY);
		text(new File(dir, "surfaces.txt"), "surface0\r\n{\r\nanimation6.pattern0,alternativestart,[9]\r\n}\r\n");
		assertNull(load(dir).getSurface("0").getAnimationDrawable("6", null));
	}

	static SurfaceSet load(File dir) {
		SurfaceSet set = new SurfaceSet();
		SurfaceLoader loader = new SurfaceLoader(set, dir.getAbsolutePath() + "/",
				new String[] { new File(dir, "surfaces.txt").getAbsolutePath() });
		assertFalse(loader.loadFailed);
		return set;
	}

	/**
	 * Frames whose pattern is no surface image of its own: surface 200 is an alias of 10, surface
	 * 55 does not exist. The alias frame shows surface 10; the missing one adds nothing.
	 */
	@Test
	public void framesFromAnAliasAndFramesWithoutImage() throws Exception {
		File dir = tmp.newFolder("alias");
		png(new File(dir, "surface0.png"), 40, 60, BODY);
		png(new File(dir, "surface10.png"), 40, 60, FACE);
		text(new File(dir, "surfaces.txt"), "sakura.surface.alias\r\n{\r\n200,[10]\r\n}\r\n"
				+ "surface0\r\n{\r\n"
				+ "animation1.interval,sometimes\r\n"
				+ "animation1.pattern0,overlay,200,100,0,0\r\n"
				+ "animation1.pattern1,overlay,-1,100,0,0\r\n"
				+ "animation2.interval,rarely\r\n"
				+ "animation2.pattern0,overlay,55,100,0,0\r\n"
				+ "}\r\n");
		Surface s0 = load(dir).getSurface("0");
		assertEquals(BODY, s0.buildDrawable(null).getBitmap().getPixel(20, 50));
		android.graphics.drawable.AnimationDrawable alias = s0.getAnimationDrawable("1", null);
		assertEquals(FACE, ((android.graphics.drawable.BitmapDrawable) alias.getFrame(0)).getBitmap().getPixel(20, 50));
		assertEquals(1, s0.getAnimationDrawable("2", null).getNumberOfFrames());
	}

	@Test
	public void loadsSurfacesCollisionsAndAnimationsOfTheFile() throws Exception {
		SurfaceSet set = load(makeShell(tmp.newFolder("master")));
		// blocks of the file plus every surfaceN.png; the malformed header block is skipped
		assertTrue(set.getSurfaceIds().containsAll(java.util.Arrays.asList("0", "10", "100")));
		assertEquals(3, set.getSurfaceCount());

		Surface s0 = set.getSurface("0");
		assertEquals(1, s0.getCompositePatchCount()); // the malformed collision line is skipped
		Region head = (Region) s0.compositePatches.get("-1_0");
		assertEquals("Head", head.name);
		assertEquals(new android.graphics.Rect(10, 20, 30, 40), head.bounds);
		assertEquals(2, s0.overlays.size());
		assertEquals(40, s0.canvasWidth);
		assertEquals(60, s0.canvasHeight);
		assertEquals(1, s0.getAnimationCount());
		Animation2 anim = s0.getAnimationById("0");
		assertEquals(0, anim.interval);
		assertEquals(2, anim.getFrameCount());
		assertEquals("0", s0.pickAnimationId(0));
		assertNull(s0.pickAnimationId(2));

		Surface s10 = set.getSurface("10");
		assertEquals("Face", ((Region) s10.compositePatches.get("-1_0")).name);
		assertNull(set.getSurface("5"));
	}

	/**
	 * A background option before its animation, pattern lines before their interval line, and a
	 * .pna mask (all black: all transparent) in a folder whose name holds "png".
	 */
	@Test
	public void linesInAnyOrderAndTheMaskBesideTheImage() throws Exception {
		File dir = tmp.newFolder("apng");
		png(new File(dir, "surface0.png"), 40, 60, BODY);
		png(new File(dir, "surface0.pna"), 40, 60, Color.BLACK);
		png(new File(dir, "surface100.png"), 10, 10, PATCH);
		text(new File(dir, "surfaces.txt"), "surface0\r\n{\r\n"
				+ "animation3.option,background\r\n"
				+ "animation3.pattern0,overlay,100,100,0,0\r\n"
				+ "animation3.pattern1,overlay,-1,100,0,0\r\n"
				+ "animation3.interval,talk\r\n"
				+ "animation3.interval,talk\r\n"
				+ "animation4.interval,talk\r\n"
				+ "animation4.pattern0,overlay,100,100,0,0\r\n"
				+ "animation4.pattern1,overlay,-1,100,0,0\r\n"
				+ "}\r\n");
		Surface s0 = load(dir).getSurface("0");
		assertEquals("3,4", s0.animationIds.get(2));
		assertEquals(0, Color.alpha(s0.buildDrawable(null).getBitmap().getPixel(20, 50)));
	}

	@Test
	public void parsingRules() throws Exception {
		File dir = tmp.newFolder("rules");
		png(new File(dir, "surface1.png"), 20, 20, BODY);
		png(new File(dir, "surface9.png"), 4, 4, PATCH);
		text(new File(dir, "surfaces.txt"),
				"surface1-3,surface5\r\n{\r\n"
				+ "  collisionex1,Tail,polygon,0,0,10,0,0,10\r\n"
				+ "animation4.collision2,0,0,5,5,Hat\r\n"
				+ "1interval,talk\r\n"
				+ "1pattern0,9,5,overlay,2,2\r\n"
				+ "animation6.pattern0,alternativestart,[1]\r\n"
				+ "}\r\n"
				+ "surface.append2\r\n{\r\ncollision0,0,0,4,4,Extra\r\n}\r\n"
				+ "surface!3\r\n{\r\ncollision0,0,0,4,4,Never\r\n}\r\n"
				+ "surface9\r\n{\r\nanimation50.interval,bind\r\nanimation50.pattern0,overlay,1,0,0,0\r\n"
				+ "animation50.option,background\r\n}\r\n");
		SurfaceSet set = load(dir);
		// "surface1-3,surface5" names 1, 2, 3 and 5; an unknown header term drops its block
		assertTrue(set.getSurfaceIds().containsAll(java.util.Arrays.asList("1", "2", "3", "5", "9")));
		assertEquals(5, set.getSurfaceCount());

		Surface s1 = set.getSurface("1");
		Hitbox tail = (Hitbox) s1.bindPatches.get("-1_1");
		assertEquals("Tail", tail.name);
		assertTrue(tail.points.contains(2, 2));
		assertFalse(tail.points.contains(8, 8));
		Region hat = (Region) s1.compositePatches.get("4_2"); // a collision of bind group 4
		assertEquals("Hat", hat.name);
		assertEquals(4, hat.surfaceId);
		// old form: wait in 10 ms steps, interval word "talk"
		Animation2 anim = s1.getAnimationById("1");
		assertEquals(2, anim.interval);
		AnimationFrame frame = (AnimationFrame) anim.frames.get(0);
		assertEquals(1, frame.timeScale);
		assertEquals(2, frame.startX);
		assertEquals(50, anim.buildDrawable(null).getDuration(0));
		// alternativestart,[ids]: a random pick among the listed animations
		assertTrue(s1.getAnimationById("6") instanceof RandomAnimationSet);
		assertSame(anim.drawable, s1.getAnimationDrawable("6", null));

		// surface.append adds its lines to surface 2; "surface!3" matched no term and is skipped
		Surface s2 = set.getSurface("2");
		assertEquals(2, s2.getCompositePatchCount());
		assertEquals(1, set.getSurface("3").getCompositePatchCount());
		// a background option on a surface with bind groups only: the group's parts go behind
		PatternEntry part = (PatternEntry) ((ElementGroup) set.getSurface("9").bindings.get(50)).entries.get(0);
		assertEquals(Surface.MODE_INTERPOLATE, part.mode);
	}

	/** An alias line without alternatives, and a file that ends after a header and a blank line. */
	@Test
	public void aliasWithoutAlternativesAndAFileEndingAfterAHeader() throws Exception {
		File dir = tmp.newFolder("ends");
		png(new File(dir, "surface0.png"), 40, 60, BODY);
		text(new File(dir, "surfaces.txt"), "sakura.surface.alias\r\n{\r\n5\r\n}\r\n"
				+ "surface0\r\n{\r\ncollision0,0,0,10,10,Head\r\n}\r\n"
				+ "surface1\r\n\r\n");
		Surface s0 = load(dir).getSurface("0");
		assertEquals("Head", ((Region) s0.compositePatches.get("-1_0")).name);
	}
}
