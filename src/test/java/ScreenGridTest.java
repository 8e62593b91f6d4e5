import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A grid of cells chosen with the arrows, such as the game chooser, on a board of the test's own.
 */
public class ScreenGridTest {
	/**
	 * Initialised when the class loads, so the emulator is running before any test builds a grid.
	 */
	private static MainMenu menu = Emulator.start();

	@Test
	public void aOneColumnGridMovesToANewOrigin() {
		ScreenGrid grid = new ScreenGrid(1, new Host(), 1, 3, 0, 0, 100, 100);
		grid.setOriginY(150);
		// The board sprite is private, so it is read by reflection; its y position must follow the
		// new origin.
		assertEquals(150, ((Sprite) Emulator.field(ScreenGrid.class, grid, "board")).position[1]);
	}

	private static final class Host extends WidgetGroup implements Board {
		Host() {
			super(0, 0, 352, 416);
		}

		public Sprite createCell(int screenId, int col, int row) {
			return new Sprite(new Animation(new RectShape(-20, -20, 40, 40)));
		}

		public boolean acceptSelection(int screenId, Sprite board, int col, int row) {
			return false;
		}

		public void resetScreen(int screenId) {
		}
	}
}
