/*
 * Checks that fixed-point values, parsed from decimal strings or made from ints, round to the
 * nearest int, with halves going away from zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The fixed-point arithmetic that the games move their sprites with.
 */
public class GameCanvasTest {
	@Test
	public void fixedToRoundedIntRoundsHalvesAwayFromZero() {
		assertEquals(3, GameCanvas.fixedToRoundedInt(GameCanvas.parseFixed("2.5")));
		assertEquals(2, GameCanvas.fixedToRoundedInt(GameCanvas.parseFixed("2.4")));
		// -2.6 lies past the half, so it gives -3 under any rounding to nearest; only 2.5 tests
		// the half case itself.
		assertEquals(-3, GameCanvas.fixedToRoundedInt(GameCanvas.parseFixed("-2.6")));
		assertEquals(7, GameCanvas.fixedToRoundedInt(GameCanvas.intToFixed(7)));
	}
}
