/*
 * Lays out two shell sprites and their balloons in a 400x800 container through the MascotView
 * singleton, checking size, gravity and margins for a fixed scale side by side and compact, and
 * for the fit and shrink-only modes. assertPlaced packs every checked layout field of a sprite
 * into one string, so a failure shows them all at once.
 */
package com.welrora.ukagakaforandroid;

import static com.welrora.ukagakaforandroid.ShellLoadTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "port")
public class MascotViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void assertPlaced(ShellView v, int w, int h, int gravity, int left, int right) {
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		assertEquals(w + "x" + h + " g" + gravity + " l" + left + " r" + right,
				p.width + "x" + p.height + " g" + p.gravity + " l" + p.leftMargin + " r" + p.rightMargin);
	}

	@Test
	public void laysOutTwoShellViewsInEachMode() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// At scale 1 surfaces 0 and 10 of this shell are placed as 40x60, as the compact
		// assertions below show.
		SurfaceSet set = load(makeShell(tmp.newFolder("master")));
		FrameLayout container = new FrameLayout(context);
		ShellView[] sprites = new ShellView[4];
		BalloonView[] balloons = new BalloonView[4];
		for (int i = 0; i < 4; i++) {
			sprites[i] = new ShellView(context, i);
			sprites[i].setSurfaceSet(set);
			// Slot 0 shows surface 0, slot 1 surface 10, and slots 2 and 3 surface -1, which is
			// placed as 0x0.
			sprites[i].setSurface(i == 0 ? "0" : i == 1 ? "10" : "-1");
			balloons[i] = new BalloonView(context, i);
			container.addView(sprites[i]);
			container.addView(balloons[i]);
		}
		container.layout(0, 0, 400, 800);
		MascotView mascot = MascotView.getInstance(context);
		mascot.setViews(container, sprites, balloons);
		int br = Gravity.BOTTOM | Gravity.RIGHT, bl = Gravity.BOTTOM | Gravity.LEFT;

		// fixed scale, side by side from the right
		mascot.setCompactMode(false);
		mascot.layoutAll(2.0f, 1f);
		assertPlaced(sprites[0], 80, 120, br, 0, 0);
		assertPlaced(sprites[1], 80, 120, br, 0, 80);
		// Slot 2 is 0x0, yet its right margin still moves past the two 80-wide sprites to 160.
		assertPlaced(sprites[2], 0, 0, br, 0, 160);
		assertEquals(2.0f, sprites[1].regionScale, 0f);

		// fixed scale, compact: sakura right, kero left
		mascot.setCompactMode(true);
		mascot.layoutAll(1.0f, 1f);
		assertPlaced(sprites[0], 40, 60, br, 0, 0);
		assertPlaced(sprites[1], 40, 60, bl, 0, 0);
		// scale 1 after another scale reaches the regions and the balloon
		assertEquals(1.0f, sprites[0].regionScale, 0f);
		assertEquals(1.0f, sprites[0].balloonScale, 0f);

		// fit to the screen: two sprites take 90% of the width (400 * 0.9 / 80 = 4.5)
		balloons[0].setText("hello");
		mascot.setCompactMode(false);
		mascot.layoutWithMode("2");
		assertPlaced(sprites[0], 180, 270, br, 0, 0);
		assertPlaced(sprites[1], 180, 270, bl, 0, 0);
		LayoutParams b0 = (LayoutParams) balloons[0].getLayoutParams();
		// 200x530 is half the 400 width by the 800 height less the 270-high sprite.
		assertEquals(200 + "x" + 530, b0.width + "x" + b0.height);

		// shrink only: the sprites fit, so they keep their size
		mascot.layoutWithMode("1");
		// At scale 1 the two 40-wide sprites take 80 of the 400 width, well under 90%, so nothing
		// shrinks.
		assertPlaced(sprites[0], 40, 60, br, 0, 0);
		assertPlaced(sprites[1], 40, 60, bl, 0, 0);
		assertEquals(1.0f, sprites[0].regionScale, 0f);
	}
}
