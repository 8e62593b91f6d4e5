import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Frame sequences as the sprites tick and paint them: loops that stop, copies and cleared frames.
 */
public class AnimationTest {
	@Test
	public void aPingPongAnimationStaysStoppedAfterItsLastLoop() {
		Animation a = frames(3);
		a.setPlayMode(1);
		a.setMaxLoops(1);
		GameCanvas.frameCounter = 0; // a frame that is drawn, as the game loop ticks them
		int tick = 1;
		// Each tick passes a later time; the bound of 20 catches a loop that never stops.
		while (a.tick(tick)) {
			assertTrue("the loop ends", ++tick < 20);
		}
		// Once stopped, further ticks and paints report false.
		assertFalse(a.tick(++tick));
		assertFalse(a.paint(null, 0, 0));
	}

	@Test
	public void aCopyStillPaintsOnceTheOriginalsFramesAreCleared() {
		Animation a = frames(2);
		Animation copy = a.copy();
		// Clearing the original's frames leaves the copy's frames in place.
		a.clearFrames();
		assertTrue(copy.paint(null, 0, 0));
	}

	@Test
	public void anAnimationWithoutFramesPaintsNothing() {
		Animation a = frames(2);
		a.setFrameIndex(1);
		a.clearFrames();
		// With no frames, paint still returns true.
		assertTrue(a.paint(null, 0, 0));
		assertTrue(new Animation((byte) 0).paint(null, 0, 0));
	}

	/** An animation of count frames that draw nothing. */
	private static Animation frames(int count) {
		// The first frame goes to the constructor, so a count below 1 still gives one frame.
		Animation a = new Animation(new RectShape());
		for (int i = 1; i < count; i++) {
			a.addFrame(new RectShape());
		}
		return a;
	}
}
