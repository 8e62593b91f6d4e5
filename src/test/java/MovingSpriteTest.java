import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * A Bingo Blast ball rolling to a new place on the track, ticked by the test on a game that is not on the screen.
 */
public class MovingSpriteTest {
	private static final MainMenu menu = Emulator.toChooser();
	private BingoBlastCanvas game;
	private MovingSprite ball;

	@Before
	public void ball() throws Exception {
		game = new BingoBlastCanvas(menu);
		// Shown but never put on screen, so only the ticks below move the ball.
		game.show();
		ball = new MovingSprite(game, 0, -1);
	}

	@Test
	public void aBallEndsOnItsTarget() throws Exception {
		ball.setPosition(new int[] { 10, 20 });
		rollTo(50, 100);
		assertEquals(50, ball.position[0]);
		assertEquals(100, ball.position[1]);
	}

	@Test
	public void aBallRollsToTheOriginToo() throws Exception {
		ball.setPosition(new int[] { 40, 30 });
		rollTo(0, 0);
		assertEquals(0, ball.position[0]);
		assertEquals(0, ball.position[1]);
	}

	/** Moves the ball as the track does, and ticks it until the game counts it as arrived. */
	private void rollTo(int x, int y) throws Exception {
		Field moving = BingoBlastCanvas.class.getDeclaredField("scrollingCount");
		moving.setAccessible(true);
		// One sprite is counted in motion; its arrival must bring the count to 0.
		moving.setInt(game, 1);
		ball.moveTo(new int[] { x, y });
		// Ten ticks are taken as enough for these distances.
		for (int i = 0; i < 10; i++) {
			ball.canUpdate();
		}
		assertEquals("arrived", 0, moving.getInt(game));
	}
}
