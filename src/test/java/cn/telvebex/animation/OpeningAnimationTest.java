/*
 * Drives an OpeningAnimation view under Robolectric by advancing the main looper in 85 ms steps
 * and drawing the view onto a screen-sized bitmap. Pixels and recorded callbacks then show the
 * sequence: title, sound question, logo with or without music, and a single finish. MediaPlayer
 * instances are captured through the shadow player's create listener, so tests can see whether
 * sound started and was released. The last test checks the Graphics and Image helpers on their
 * own.
 */
package cn.telvebex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Compatibility;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpeningAnimationTest {

	/**
	 * Records each onAnimationFinished argument, so tests can count finishes and see the sound
	 * choice.
	 */
	static class GameOpening extends OpeningAnimation {
		final List<Boolean> finished = new ArrayList<Boolean>();

		GameOpening(Activity activity) {
			super(activity);
		}

		@Override
		public void onAnimationFinished(boolean musicOn) {
			finished.add(musicOn);
		}
	}

	private Activity activity;
	private GameOpening opening;
	private Bitmap screen;
	private Canvas canvas;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// Canvas rules of a game that targets the current platform, as the platform sets them when
		// it starts the game.
		Compatibility.setTargetSdkVersion(Build.VERSION_CODES.VANILLA_ICE_CREAM);
		// These fields are static, so they are reset to keep a value left by an earlier test from
		// changing this one.
		OpeningAnimation.Music_On = false;
		OpeningAnimation.paused = false;
		activity = Robolectric.setupActivity(Activity.class);
		int sound = activity.getResources().getIdentifier("opening_sound", "raw", activity.getPackageName());
		// The shadow player needs media info for a data source before it can be used; the raw
		// opening_sound resource gets 60 s of length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + sound),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Collects every MediaPlayer created, so assertions can inspect the opening sound's
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		opening = new GameOpening(activity);
		activity.setContentView(opening);
		screen = Bitmap.createBitmap(activity.getWindowManager().getDefaultDisplay().getWidth(),
				activity.getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
	}

	/** Does the screen's part for one frame period: the loop's tick, then the redraw it asked for. */
	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Each tick is 85 ms, so e.g. frames(25) advances about 2.1 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(85));
			opening.draw(canvas);
		}
	}

	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		opening.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	private int bottomPixel() {
		// The sound question is drawn along the bottom edge, so this pixel tells which stage is on
		// screen.
		return screen.getPixel(screen.getWidth() / 2, screen.getHeight() - 1);
	}

	@Test
	public void sequenceAsksForSoundThenPlaysLogoAndFinishesOnce() {
		int w = screen.getWidth(), h = screen.getHeight();
		frames(10);
		assertEquals("title screen leaves the bottom black", 0xFF000000, bottomPixel());
		frames(15);
		assertEquals("sound question drawn at the bottom", 0xFF00A0FF, bottomPixel());
		// The bottom centre hits neither answer.
		tap(w / 2, h - 1);
		frames(5);
		assertEquals("a touch elsewhere keeps asking", 0xFF00A0FF, bottomPixel());
		// A tap at a tenth of the width answers with sound on, as the later finish with true
		// shows.
		tap(w / 10, h - 1);
		frames(2);
		assertEquals(0xFF000000, bottomPixel());
		assertEquals(1, players.size());
		assertTrue("opening sound plays during the logo", players.get(0).isPlaying());
		// Taken before the finish, because the strip is expected to be recycled once the sequence
		// ends.
		Bitmap starStrip = opening.newMap;
		frames(60);
		assertEquals(List.of(true), opening.finished);
		assertTrue(starStrip.isRecycled());
		// END means the player has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// Further ticks after the finish must not call onAnimationFinished again.
		frames(5);
		assertEquals(1, opening.finished.size());
	}

	@Test
	public void keyNoAnswersWithoutSound() {
		frames(22);
		// Key 5 comes first; the later key 22 still ends the sequence without sound and without
		// creating a player, while in the pause test key 21 ends it with sound.
		opening.keyPressed(5);
		frames(3);
		opening.keyPressed(22);
		frames(70);
		assertEquals(List.of(false), opening.finished);
		assertTrue(players.isEmpty());
	}

	@Test
	public void extraRedrawsBetweenTicksNeitherStallNorOverrun() {
		frames(22);
		opening.keyPressed(22);
		// Each period draws twice, once after its tick and once more, and the sequence must still
		// finish exactly once within 40 periods.
		for (int i = 0; i < 40; i++) {
			frames(1);
			opening.draw(canvas);
		}
		assertEquals(List.of(false), opening.finished);
	}

	@Test
	public void pauseStopsFramesAndResumeRestartsThem() {
		frames(5);
		opening.onPause();
		// No answer and no finish may come while paused, however long the looper runs.
		frames(100);
		assertTrue("no frames while paused", opening.finished.isEmpty());
		opening.onResume();
		frames(25);
		opening.keyPressed(21);
		frames(60);
		assertEquals(List.of(true), opening.finished);
	}

	@Test
	public void graphicsAndImageRules() throws Exception {
		Bitmap target = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(target);
		g.setColor(0x80123456);
		g.fillRect(0, 0, 2, 4);
		// An alpha of 0x80 is replaced by 0xFF, and the fill stops at column 1.
		assertEquals("colour forced opaque", 0xFF123456, target.getPixel(1, 1));
		assertEquals(0, target.getPixel(2, 1));
		g.setClip(2, 0, 2, 4);
		g.setClip(0, 0, 1, 1);
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 4, 4);
		// The second clip covers only (0,0): had it been intersected with the first, nothing would
		// be painted, and had both been kept, (3,3) would be painted too.
		assertEquals("a clip replaces the one before", 0xFF00FF00, target.getPixel(0, 0));
		assertEquals(0, target.getPixel(3, 3));

		// Image loads its resources through this static context, so it is set before createImage.
		Image.context = activity;
		Image title = Image.createImage("/OpeningAnimation/title.png");
		assertEquals(200, title.getWidth());
		assertEquals(40, title.getHeight());
		// Bytes that do not decode give null rather than an exception.
		assertNull(Image.createImage(new ByteArrayInputStream("not an image".getBytes())));
	}
}
