/**
 * Drives Bingo Blast through the menu for the tests, as a player drives it: keys pressed until their
 * effect shows, waits for the game's state, the card cursor and daubs, and its private fields read.
 */
final class BingoBlastPlay {
	static MainMenu menu;
	static BingoBlastCanvas game;

	private BingoBlastPlay() {
	}

	/** Brings the menu to the chooser for the tests that play through it. */
	static MainMenu toChooser() {
		menu = Emulator.toChooser();
		return menu;
	}

	/** Picks "start game" for Bingo Blast and waits for the game's mode choice. */
	static BingoBlastCanvas start() {
		press(Emulator.RIGHT, new Emulator.Condition() {
			public boolean holds() {
				return menu.levelIndex == 0;
			}
		});
		Emulator.pick(0);
		Emulator.waitForState(107);
		game = (BingoBlastCanvas) menu.currentScreen;
		waitState2(10);
		return game;
	}

	/** Presses the key, again if the game loop missed it, until its effect shows. */
	static void press(int key, Emulator.Condition effect) {
		for (int tries = 0; !effect.holds(); tries++) {
			if (tries == 3) {
				throw new AssertionError("no effect of key " + key);
			}
			Emulator.press(key);
			for (int i = 0; i < 100 && !effect.holds(); i++) {
				Emulator.pause(50);
			}
		}
	}

	static void pressOff(int key, final int state) {
		press(key, new Emulator.Condition() {
			public boolean holds() {
				return game.state2 != state;
			}
		});
	}

	/** Waits for a state of the game, up to a minute: the balls can have a long way to roll. */
	static void waitState2(int state) {
		long end = System.currentTimeMillis() + 60000;
		while (game.state2 != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for game state " + state);
			}
			Emulator.pause(50);
		}
	}

	/** Daubs the cell under the cursor when the game takes daubs. */
	static void daub(int key, int[] cell) {
		waitState2(2);
		press(key, daubed(cell));
	}

	static Emulator.Condition daubed(final int[] cell) {
		return new Emulator.Condition() {
			public boolean holds() {
				return grid()[cell[0]][cell[1]] == 0;
			}
		};
	}

	/** Waits for a ball carrying a number of the card (the one nearest the hole) and moves the cursor onto it. */
	static int[] aimAtABall() {
		Emulator.waitFor("a ball with a number of the card", new Emulator.Condition() {
			public boolean holds() {
				return target() != null;
			}
		});
		int[] cell = target();
		moveCursor(cell[0], cell[1]);
		return cell;
	}

	static int[] target() {
		MovingSprite[] balls = (MovingSprite[]) field("activeBalls");
		for (int i = balls.length - 1; i >= 0; i--) {
			for (int col = 0; col < 5; col++) {
				for (int row = 0; row < 5; row++) {
					if (balls[i] != null && balls[i].level > 0 && grid()[col][row] == balls[i].level) {
						return new int[] { col, row };
					}
				}
			}
		}
		return null;
	}

	static void moveCursor(int col, int row) {
		while (((Integer) field("selectedCol")).intValue() != col) {
			Emulator.press(((Integer) field("selectedCol")).intValue() < col ? Emulator.RIGHT : Emulator.LEFT);
		}
		while (((Integer) field("selectedRow")).intValue() != row) {
			Emulator.press(((Integer) field("selectedRow")).intValue() < row ? Emulator.DOWN : Emulator.UP);
		}
	}

	/**
	 * Leaves on the card only the given number, put at the top left where daubing it closes a row, a column
	 * and a diagonal (and, if asked, 91 at (4, 2), a number no ball carries, so that the card is not cleared).
	 */
	static void onlyOnTheCard(int number, boolean spare) {
		int[][] grid = grid();
		grid[0][0] = number;
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (col + row > 0) {
					grid[col][row] = spare && col == 4 && row == 2 ? 91 : 0;
				}
			}
		}
	}

	/** Daubs the cell with 91, a number no ball carries, after making misses push the balls 40 steps. */
	static void endByAMiss(int col, int row) {
		try {
			java.lang.reflect.Field penalty = BingoBlastCanvas.class.getDeclaredField("missPenalty");
			penalty.setAccessible(true);
			penalty.setInt(game, 40);
			moveCursor(col, row);
			while (penalty.getInt(game) == 40) { // a joker may take the daub instead
				if (game.state2 == 2) {
					grid()[col][row] = 91;
					Emulator.press(Emulator.FIRE);
				} else {
					Emulator.pause(50);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		waitState2(5);
	}

	static int[][] grid() {
		return (int[][]) field("tileGrid");
	}

	static Object field(String name) {
		return Emulator.field(BingoBlastCanvas.class, game, name);
	}
}
