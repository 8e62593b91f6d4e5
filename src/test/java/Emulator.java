import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts MenuMIDlet once per test JVM in MicroEmulator's Headless host, on the
 * system class loader so that tests see the MIDlet's own classes, and presses
 * its keys as a player does.
 */
final class Emulator {
	/**
	 * STAR and POUND are the character codes of '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

	private Emulator() {
	}

	/** Starts the MIDlet (once) and waits until its menu state machine runs. */
	static synchronized MainMenu start() {
		if (GameCanvas.instance == null) {
			Thread host = new Thread(new Runnable() {
				public void run() {
					// The 352 x 416 screen is the size the level layout tests check against.
					Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "MenuMIDlet.jad",
							"--resizableDevice", "352", "416", "MenuMIDlet" });
				}
			});
			// A daemon thread, so the host does not keep the JVM alive after the tests.
			host.setDaemon(true);
			host.start();
		}
		waitFor("the menu", new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && state() != 0;
			}
		});
		return menu();
	}

	/** Starts and goes through the language list (the highlighted language) and the splash to the game chooser. */
	static MainMenu toChooser() {
		start();
		// The language list (116), the splash (102) and the chooser (103) each take one FIRE.
		waitForState(116);
		press(FIRE);
		waitForState(102);
		press(FIRE);
		waitForState(103);
		return menu();
	}

	/** The options list (state 111), opened from the chooser (103 or 110) when needed. */
	static ItemList options() {
		// FIRE opens the options only when pressed from the chooser while the chooser takes keys
		// (state 2).
		if (state() == 103 || state() == 110) {
			final ScreenGrid chooser = (ScreenGrid) field(MainMenu.class, menu(), "mainMenu");
			waitFor("the chooser to take keys", new Condition() {
				public boolean holds() {
					return ((Integer) field(ScreenGrid.class, chooser, "state")).intValue() == 2;
				}
			});
			press(FIRE);
			waitForState(111);
		}
		final ItemList list = (ItemList) field(MainMenu.class, menu(), "optionsPanel");
		waitFor("the options list to take keys", new Condition() {
			public boolean holds() {
				return ((Integer) field(ItemList.class, list, "state")).intValue() == 0;
			}
		});
		return list;
	}

	/** Moves the options list down to the item of the given kind and picks it with FIRE. */
	static void pick(int kind) {
		ItemList list = options();
		for (int i = 0; list.getSelectedKind() != kind; i++) {
			// Gives up after 13 DOWN presses.
			if (i > 12) {
				throw new AssertionError("no item of kind " + kind);
			}
			press(DOWN);
			list = options();
		}
		press(FIRE);
	}

	static MainMenu menu() {
		return (MainMenu) GameCanvas.instance;
	}

	static int state() {
		return ((Integer) field(MainMenu.class, menu(), "state")).intValue();
	}

	static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** Presses and releases a key, leaving the game loop a few frames for each. */
	static void press(int keyCode) {
		menu().keyPressed(keyCode);
		// 150 ms after each of press and release give the game loop time to see both.
		pause(150);
		menu().keyReleased(keyCode);
		pause(150);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so that callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		// Waits up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(50);
		}
	}

	static void waitForState(final int state) {
		waitFor("menu state " + state, new Condition() {
			public boolean holds() {
				return state() == state;
			}
		});
	}
}
