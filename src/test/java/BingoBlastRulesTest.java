import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules Bingo Blast's jobs rest on, played on a game that is not on the screen: only the test
 * ticks it. Reading the levels, dealing the card, bingo lines, chains and score, the miss penalty,
 * the special balls and the saved records.
 */
public class BingoBlastRulesTest {
	/**
	 * One menu serves the whole class; each test builds its own canvas on it, so records saved by
	 * one test stay visible to the next.
	 */
	private static final MainMenu menu = bingoChosen();
	private BingoBlastCanvas game;

	private static MainMenu bingoChosen() {
		final MainMenu menu = Emulator.toChooser();
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor("Bingo Blast on the chooser", new Emulator.Condition() {
			public boolean holds() {
				// One RIGHT press is expected to land on game index 0; the wait checks it rather
				// than assuming it.
				return menu.gameIndex == 0;
			}
		});
		return menu;
	}

	/** A round of level 1 with a card numbered 1..25 by column (centre free) and an empty track at rest. */
	@Before
	public void round() throws Exception {
		game = new BingoBlastCanvas(menu);
		game.show();
		// The round is started to build the canvas's state, and reset() then replaces what it
		// dealt with a known card and an empty track.
		call("startNewRound");
		reset();
	}

	/**
	 * Puts the round in a known state: no balls, counters at 0, miss penalty 7 and game state 2,
	 * where the game waits for the player. The card is indexed [col][row] and holds col * 5 + row
	 * + 1, so (1, 0) holds 6 and (0, 3) holds 4.
	 */
	private void reset() throws Exception {
		for (Sprite s = game.getFirstChild(); s != null; s = s.nextSibling) {
			if (s.timers[2] == 3 || s.timers[2] == 4) { // points and bingo flashes of an earlier daub
				s.listener = null;
				s.kill();
			}
		}
		MovingSprite[] balls = balls();
		for (int i = 0; i < balls.length; i++) {
			if (balls[i] != null) {
				balls[i].kill();
				balls[i] = null;
			}
		}
		((MovingSprite) get("nextBall")).kill();
		set("nextBall", new MovingSprite(game, 0, -1));
		for (String name : new String[] { "ballCount", "scrollingCount", "scrollSteps", "score", "chainCount",
				"idleCounter", "pendingAmount", "pendingBingos", "slideStep" }) {
			set(name, Integer.valueOf(0));
		}
		set("pendingAction", Byte.valueOf((byte) 0));
		set("missPenalty", Integer.valueOf(7));
		set("obstacles", new Vector());
		game.gameState = 2;
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				grid()[col][row] = col * 5 + row + 1;
			}
		}
		// The free centre is 0, the same mark a daubed cell has.
		grid()[2][2] = 0;
	}

	@Test
	public void everyLevelFileGivesAFortyPointTrackAndACardOnTheScreen() throws Exception {
		Animation[] tiles = (Animation[]) call("loadTileImages");
		Method build = BingoBlastCanvas.class.getDeclaredMethod("buildLevel", int.class, Animation[].class);
		build.setAccessible(true);
		int[][] first = null;
		// Levels 0 to 25 are built; each must fit the 352 x 416 screen the emulator opens with.
		for (int level = 0; level <= 25; level++) {
			set("tileSprites", new Vector[25]);
			set("obstacles", new Vector());
			build.invoke(game, Integer.valueOf(level), tiles);
			int[][] points = (int[][]) get("pathPoints");
			int[] card = (int[]) get("boardOrigin");
			assertTrue("card of level " + level, card[0] >= 0 && card[0] + 170 <= 352 && card[1] >= 0 && card[1] + 178 <= 416);
			for (int i = 0; i < 40; i++) {
				assertTrue("point " + i + " of level " + level, points[i][0] > 0 && points[i][0] < 352 && points[i][1] > 0 && points[i][1] < 416);
				if (i > 0) {
					double step = Math.hypot(points[i][0] - points[i - 1][0], points[i][1] - points[i - 1][1]);
					// Neighbouring track points lie 20 to 60 pixels apart.
					assertTrue("step " + i + " of level " + level + ": " + step, step >= 20 && step <= 60);
				}
			}
			int zones = ((Vector) get("obstacles")).size();
			assertEquals(get("levelObstacleCount"), Integer.valueOf(zones));
			// Levels with level % 25 below 8 have no zones, 20 to 24 have at least one, and 8 to
			// 19 may have any number. Level 25 gives 0 and so has none.
			assertTrue(level % 25 < 8 ? zones == 0 : level % 25 < 20 || zones > 0);
			if (level == 0) {
				first = points;
			}
		}
		assertArrayEquals("level 26 reads 0.dat again", first, (int[][]) get("pathPoints"));
	}

	@Test
	public void theCardHas24DifferentNumbersFiveFromEachWindowOfTheBallOrderAndAFreeCentre() throws Exception {
		call("shuffleBallOrder");
		call("dealTiles");
		int[] order = (int[]) get("ballOrder");
		int spread = ((Integer) get("slotSpread")).intValue();
		int[] perWindow = new int[5];
		Set<Integer> seen = new HashSet<Integer>();
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				int n = grid()[col][row];
				String text = (String) Emulator.field(TextLabel.class, ((TextLabel[][]) get("cellTexts"))[col][row], "text");
				if (col == 2 && row == 2) {
					assertEquals(0, n);
					assertEquals("", text);
					continue;
				}
				assertTrue(n >= 1 && n <= 90 && seen.add(Integer.valueOf(n)));
				// Numbers are shown with two digits, so 7 reads "07".
				assertEquals(n < 10 ? "0" + n : "" + n, text);
				int at = 0;
				while (order[at] != n) {
					at++;
				}
				perWindow[at / spread]++;
			}
		}
		for (int window = 0; window < 5; window++) {
			assertTrue(perWindow[window] == 5 || perWindow[window] == 4);
		}
	}

	@Test
	public void aDaubCompletingARowAColumnOrADiagonalScoresABingoAndBlastsTheNeighbours() throws Exception {
		// In each line the last cell is the one daubed and the others are cleared first. The
		// diagonals list four cells because the centre is already 0. The labels count from 1, and
		// the indexes are [col][row].
		int[][][] lines = {
				{ { 0, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 1, 1 } }, // row 2
				{ { 3, 0 }, { 3, 1 }, { 3, 2 }, { 3, 4 }, { 3, 3 } }, // column 4
				{ { 0, 0 }, { 1, 1 }, { 3, 3 }, { 4, 4 } }, // diagonal
				{ { 4, 0 }, { 3, 1 }, { 0, 4 }, { 1, 3 } } }; // the other diagonal
		for (int[][] line : lines) {
			reset();
			for (int i = 0; i < line.length - 1; i++) {
				grid()[line[i][0]][line[i][1]] = 0;
			}
			int[] last = line[line.length - 1];
			// The matching ball sits at 10, between two balls on each side. A bingo blasts 9 and
			// 11 but leaves 8 and 12.
			ball(0, 80, 8);
			ball(0, 81, 9);
			ball(0, grid()[last[0]][last[1]], 10);
			ball(0, 82, 11);
			ball(0, 83, 12);
			daub(last[0], last[1]);
			assertEquals(200, game.getScore());
			assertEquals(Integer.valueOf(5), get("pendingBingos"));
			assertEquals("bingo x 1", Emulator.field(TextLabel.class, get("titleText"), "text"));
			assertNull(balls()[9]);
			assertNull(balls()[11]);
			assertNotNull(balls()[8]);
			assertNotNull(balls()[12]);
		}
		// a row and a column at once: two bingos, two more balls blasted
		reset();
		for (int i = 0; i < 5; i++) {
			grid()[i][0] = 0;
			grid()[1][i] = 0;
		}
		grid()[1][0] = 6;
		for (int i = 7; i <= 13; i++) {
			// Only ball 10 carries a card number, 6; the others carry 87 and up, which are off the
			// card.
			ball(0, i == 10 ? 6 : 80 + i, i);
		}
		daub(1, 0);
		assertEquals(400, game.getScore());
		assertEquals(Integer.valueOf(9), get("pendingBingos"));
		assertNull(balls()[8]);
		assertNull(balls()[12]);
		assertNotNull(balls()[7]);
	}

	@Test
	public void quickDaubsBuildAChainThatMultipliesTheirPointsAndWaitingEndsIt() throws Exception {
		for (int row = 0; row < 4; row++) {
			ball(0, row + 1, row + 1);
		}
		// The step between totals is 25, 25, 50, 75: the first two daubs score 25 each, and the
		// third and fourth are multiplied by 2 and 3.
		int[] totals = { 25, 50, 100, 175 };
		for (int row = 0; row < 4; row++) {
			daub(0, row);
			assertEquals(totals[row], game.getScore());
		}
		assertEquals("chain x 3", Emulator.field(TextLabel.class, get("titleText"), "text"));
		// The idle count is checked in state 2, where the player is awaited; the daubs may have
		// left another state.
		game.gameState = 2;
		set("idleCounter", Integer.valueOf(48));
		game.tick((byte) 0);
		assertEquals(Integer.valueOf(0), get("chainCount"));
		assertEquals(Integer.valueOf(4), get("bestChain"));
		ball(0, 6, 5);
		daub(1, 0);
		// Once the chain has ended, a daub scores a plain 25 again: 175 + 25.
		assertEquals(200, game.getScore());
	}

	@Test
	public void aMissPushesTheBallsSevenStepsTowardsTheHoleThenOneStepMoreEachTime() throws Exception {
		// Four off-card balls sit behind the front ball at 4. The miss moves the front ball 7
		// steps to 11 and raises the penalty to 8, so the next miss moves it to 19.
		fill(4);
		MovingSprite front = ball(0, 81, 4);
		daub(0, 0);
		assertEquals(1, game.gameState);
		assertEquals(Integer.valueOf(8), get("missPenalty"));
		settle();
		assertEquals(11, indexOf(front));
		assertEquals(1, grid()[0][0]);
		for (MovingSprite b : balls()) {
			if (b != null && b.kind == 5) {
				b.kind = 0; // a joker would be used up instead of a miss
			}
		}
		((MovingSprite) get("nextBall")).kind = 0;
		daubANumberNoBallCarries();
		settle();
		assertEquals(19, indexOf(front));
	}

	@Test
	public void specialBallsAndScarabZonesActAsTheCodeSays() throws Exception {
		// joker: a number no ball carries uses up the joker nearest the hole, with no penalty
		ball(5, -1, 6);
		// Jokers sit at 6 and 9. The one at 9 is the one used up, so a higher index is nearer the
		// hole.
		ball(0, 80, 7);
		ball(5, -1, 9);
		daub(0, 0);
		assertNull(balls()[9]);
		assertNotNull(balls()[6]);
		assertEquals(0, grid()[0][0]);
		assertEquals(25, game.getScore());
		assertEquals(Integer.valueOf(7), get("missPenalty"));
		// ... and while the next ball is a joker, such a daub does nothing at all
		reset();
		set("nextBall", new MovingSprite(game, 5, -1));
		ball(0, 80, 3);
		daub(0, 0);
		assertEquals(1, grid()[0][0]);
		assertEquals(2, game.gameState);
		assertEquals(Integer.valueOf(7), get("missPenalty"));

		// bomb: triple points, and the balls on each side go too
		reset();
		ball(0, 80, 4);
		ball(7, 1, 5);
		ball(0, 81, 6);
		ball(0, 82, 7);
		daub(0, 0);
		// A bomb scores 3 x 25.
		assertEquals(75, game.getScore());
		assertNull(balls()[4]);
		assertNull(balls()[6]);
		assertNotNull(balls()[7]);

		// backwards ball: the track closes up, then rolls back three steps
		reset();
		fill(4);
		ball(6, 1, 4);
		MovingSprite front = ball(0, 81, 5);
		daub(0, 0);
		settle();
		// The front ball closes up from 5 to 4 and then rolls back three steps, to 1.
		assertEquals(1, indexOf(front));
		// ... and if that rolls the last ball off the track, the game waits for new balls
		reset();
		// The backward ball is the last but one. The ball behind it closes up to 0, rolls back 3
		// and leaves the track empty.
		ball(6, 1, 0);
		ball(0, 60, 1);
		daub(0, 0);
		settle();
		assertEquals(Integer.valueOf(0), get("ballCount"));

		// scarab ball: forward three steps, or back six on a scarab zone
		reset();
		fill(4);
		ball(8, 1, 4);
		front = ball(0, 81, 5);
		daub(0, 0);
		settle();
		// The front ball closes up to 4, then moves forward three steps to 7.
		assertEquals(7, indexOf(front));
		reset();
		zoneAt(10);
		fill(10);
		ball(8, 1, 10);
		front = ball(0, 81, 11);
		daub(0, 0);
		settle();
		// On the zone at 10, the front ball closes up to 10 and then rolls back six steps to 4.
		assertEquals(4, indexOf(front));

		// a plain ball daubed on a scarab zone pushes the track forward two steps
		reset();
		zoneAt(10);
		fill(10);
		ball(0, 1, 10);
		front = ball(0, 81, 11);
		daub(0, 0);
		settle();
		// The front ball closes up to 10 and is then pushed two steps further, to 12.
		assertEquals(12, indexOf(front));

		// indestructible ball: no number to daub, but a bingo next to it blasts it away
		reset();
		MovingSprite hard = ball(9, -1, 5);
		assertEquals(-1, hard.level);
		for (int col = 1; col < 5; col++) {
			grid()[col][0] = 0;
		}
		// Daubing (0, 0) completes row 0, and the ball at 6 is next to the indestructible ball at
		// 5.
		ball(0, 1, 6);
		daub(0, 0);
		assertNull(balls()[5]);
	}

	@Test
	public void progressAndBestsAreSavedInTheirRecordsAndReadBack() throws Exception {
		set("currentLevel", Integer.valueOf(7));
		set("startScore", Integer.valueOf(1234));
		call("saveProgress");
		DataInputStream saved = MainMenu.readRecord("BingoBlast");
		// The progress record holds the level and then the start score.
		assertEquals(7, saved.readInt());
		assertEquals(1234, saved.readInt());
		set("startScore", Integer.valueOf(0));
		assertEquals(Integer.valueOf(7), call("readSavedLevel"));
		assertEquals(Integer.valueOf(1234), get("startScore"));
		menu.clearRecord();
		// With the record cleared, the saved level reads as 0.
		assertEquals(Integer.valueOf(0), call("readSavedLevel"));

		// a level's best score and best time are kept apart
		set("levelCell", new int[] { 2, 1 });
		set("score", Integer.valueOf(500));
		set("startScore", Integer.valueOf(0));
		set("levelTime", Long.valueOf(30000));
		call("recordScore");
		set("score", Integer.valueOf(800));
		set("levelTime", Long.valueOf(20000));
		call("recordScore");
		int[][][] scores = (int[][][]) get("levelScores");
		// After a run of 500 in 30 s and one of 800 in 20 s, the cell holds score 500 and time 20.
		// Times are kept in whole seconds: 20000 ms gives 20.
		assertArrayEquals(new int[] { 500, 20 }, scores[2][1]);
		((boolean[][]) get("levelUnlocked"))[2][1] = true;
		set("bestLevel", Integer.valueOf(7));
		call("saveHighScores");

		BingoBlastCanvas next = new BingoBlastCanvas(menu);
		assertEquals(Integer.valueOf(7), Emulator.field(BingoBlastCanvas.class, next, "bestLevel"));
		boolean[][] unlocked = (boolean[][]) Emulator.field(BingoBlastCanvas.class, next, "levelUnlocked");
		assertTrue(unlocked[0][0] && unlocked[2][1] && !unlocked[3][1]);
		int[][][] read = (int[][][]) Emulator.field(BingoBlastCanvas.class, next, "levelScores");
		assertArrayEquals(new int[] { 500, 20 }, read[2][1]);
		// A level never recorded reads as score 0 and time Integer.MAX_VALUE.
		assertArrayEquals(new int[] { 0, Integer.MAX_VALUE }, read[3][1]);
	}

	/** Puts a ball on the track, its number taken out of the ball order as the game takes it. */
	private MovingSprite ball(int kind, int number, int index) throws Exception {
		int[] order = (int[]) get("ballOrder");
		for (int i = 0; i < order.length; i++) {
			if (order[i] == number) {
				// The number is taken out of the order so that it is not dealt or fed again.
				order[i] = -1;
			}
		}
		MovingSprite b = new MovingSprite(game, kind, number);
		// Only numbers 1 to 25, the numbers of the reset card, are marked as coming from the
		// queue.
		b.fromQueue = number > 0 && number <= 25;
		b.depth = 50;
		b.setPosition(((int[][]) get("pathSlots"))[index]);
		game.addLayer(b);
		balls()[index] = b;
		set("ballCount", Integer.valueOf(((Integer) get("ballCount")).intValue() + 1));
		return b;
	}

	/** Balls without a number of the card on the track from the entry up to index count - 1, as the game keeps them. */
	private void fill(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			ball(0, 60 + i, i);
		}
	}

	private void daubANumberNoBallCarries() throws Exception {
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				// Cells already 0 and numbers on the next ball or on any track ball are skipped.
				boolean carried = grid()[col][row] == 0 || ((MovingSprite) get("nextBall")).level == grid()[col][row];
				for (MovingSprite b : balls()) {
					carried |= b != null && b.level == grid()[col][row];
				}
				if (!carried) {
					daub(col, row);
					return;
				}
			}
		}
	}

	private void zoneAt(int index) throws Exception {
		Sprite zone = new Sprite(game.obstacleAnimation);
		zone.position[0] = ((int[][]) get("pathSlots"))[index][0];
		zone.position[1] = ((int[][]) get("pathSlots"))[index][1];
		((Vector) get("obstacles")).addElement(zone);
	}

	private void daub(int col, int row) throws Exception {
		set("selectedCol", Integer.valueOf(col));
		set("selectedRow", Integer.valueOf(row));
		call("checkMatch");
	}

	/** Ticks the game until the balls rest and it waits for the player again. */
	private void settle() {
		// At most 500 ticks are made. The tick count is passed as a byte, so it wraps.
		for (int i = 0; i < 500 && game.gameState != 2; i++) {
			game.tick((byte) i);
		}
		assertEquals(2, game.gameState);
	}

	private int indexOf(MovingSprite ball) throws Exception {
		MovingSprite[] balls = balls();
		for (int i = 0; i < balls.length; i++) {
			if (balls[i] == ball) {
				return i;
			}
		}
		return -1;
	}

	private MovingSprite[] balls() throws Exception {
		return (MovingSprite[]) get("activeBalls");
	}

	private int[][] grid() throws Exception {
		return (int[][]) get("tileGrid");
	}

	private Object get(String name) throws Exception {
		return Emulator.field(BingoBlastCanvas.class, game, name);
	}

	private void set(String name, Object value) throws Exception {
		Field f = BingoBlastCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	/**
	 * Only methods without parameters can be called this way.
	 */
	private Object call(String name) throws Exception {
		Method m = BingoBlastCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(game);
	}
}
