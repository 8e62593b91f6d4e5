import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base canvas that runs the game loop, queues key input and paints the scene.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
	/**
	 * Base value of the paint phase codes.
	 */
	final private static int PHASE_PAINT = 0x070000;

	private static int version = 18;

	public int pendingClip[];

	public static Platform engine;

	public static int clipRect[];

	public static int screenWidth = -1;

	public static int screenHeight = -1;

	private static MIDlet midlet;

	private int frameCount = 0;

	private Thread thread;

	private int fps = 0;

	private boolean running = false;

	public boolean paused = false;

	public static GameCanvas instance;

	public static String resourcePrefix = "/";

	public static boolean ready;

	private WidgetGroup scene;

	public static int viewWidth = 0;

	public static int viewHeight = 0;

	private static Graphics graphics;

	private static Random random = null;

	private int counter = 0;

	private Timer timer;

	private boolean[] keyStates = new boolean[100];

	private int queueSize = 0;

	private int[] keyEvents = new int[10];

	private int[] noKeyEvents = new int[10];

	private int[] keyEventsCurrent = new int[10];

	private int[] pressedPoint = new int[] { Integer.MIN_VALUE,
			Integer.MIN_VALUE };

	private int[] releasedPoint = new int[] { Integer.MIN_VALUE,
			Integer.MIN_VALUE };

	private int[] draggedPoint = new int[] { Integer.MIN_VALUE,
			Integer.MIN_VALUE };

	public String message = "";

	public boolean clipSet = false;

	public static int softKeyLeft = 0;

	public static int softKeyRight = 0;

	public static int clearKey = 0;

	public static boolean hidden = false;

	private int frameSkip = 1;

	static int frameCounter = 1;

	private static boolean painting = false;

	byte frame = 1;

	private boolean canPaint = true;

	public static boolean soundOn;

	public static boolean debug = false;

	public static final int[] colorBlack = { 0, 0, 0 };

	public static final int[] colorWhite = { 255, 255, 255 };

	public static final int[] colorRed = { 255, 0, 0 };

	public static int[] borderColor = { 161, 121, 74 };

	static {
		int[] colorGreen = { 0, 255, 0 };
		int[] colorBlue = { 0, 0, 255 };
		int[] colorCyan = { 0, 255, 255 };
		int[] colorMagenta = { 255, 0, 255 };
		int[] colorYellow = { 255, 255, 0 };
		int[] colorGray = { 128, 128, 128 };
	}

	public static void setUnitSize(int size) {
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	public static void setMidlet(MIDlet midlet) {
		GameCanvas.midlet = midlet;
	}

	/**
	 * Creates the canvas, its engine and its scene.
	 * 
	 * @param midlet
	 *            the owning MIDlet, or null to keep the current one
	 * @param screenWidthNew
	 *            unused
	 * @param screenHeightNew
	 *            unused
	 */
	public GameCanvas(MIDlet midlet, int screenWidthNew, int screenHeightNew) {
		System.out.println("MEAT Version " + version);
		instance = this;
		// createEngine runs before subclass field initialisers, and the engine must exist before
		// setCanvas.
		engine = createEngine();

		phase = PHASE_PAINT + 9;
		lastPhase = PHASE_PAINT;
		this.engine.setCanvas(this);

		// Sizes are read only while they are -1, so values set earlier are kept until stopGame
		// resets them.
		if (GameCanvas.screenWidth == -1) {
			GameCanvas.screenWidth = getWidth();
		}
		if (GameCanvas.screenHeight == -1) {
			GameCanvas.screenHeight = getHeight();
		}

		viewWidth = GameCanvas.screenWidth;
		viewHeight = GameCanvas.screenHeight;

		if (midlet != null) {
			GameCanvas.midlet = midlet;
		}
		clipRect = new int[4];
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = viewWidth;
		clipRect[3] = viewHeight;

		scene = new WidgetGroup();
		frameCounter = 1;
	}

	public final void setBackgroundColor(int[] args2) {
		scene.setColor(args2);
	}

	/**
	 * Initialises the game and starts the game loop thread.
	 */
	public final void startGame() {
		running = true;
		init();
		thread = new Thread(this);
		thread.start();
	}

	public final WidgetGroup getScene() {
		return scene;
	}

	public final void addLayer(Sprite widget) {
		scene.addLayer(widget);
	}

	public final void removeLayer(Sprite widget) {
		scene.removeChild(widget);
	}

	public static long lastTime = 0;

	/**
	 * Main, inner loop of the game
	 */
	public final void run() {
		long lastFpsTime = System.currentTimeMillis();
		lastTime = System.currentTimeMillis();

		resumeRequested = false;
		pauseRequested = false;
		while (running) {
			/*
			 * Move the queued key events into the key state table.
			 */
			synchronized (this) {
				// Swap the queue under the same lock as keyPressed/keyReleased so no event lands
				// between the copy and the reset.
				System.arraycopy(keyEvents, 0, keyEventsCurrent, 0, 10);
				System.arraycopy(noKeyEvents, 0, keyEvents, 0, 10);
				queueSize = 0;
			}

			int c = 0;
			// Negative entries are presses and positive ones releases; the first zero ends the
			// list, so key code 0 is never applied.
			while (c < 10 && keyEventsCurrent[c] != 0) {
				if (keyEventsCurrent[c] < 0) {
					int keyCode = 0 - keyEventsCurrent[c];
					// Only codes 0..99 fit the state table; others are ignored.
					if (keyCode < this.keyStates.length && keyCode >= 0) {
						onKeyDown(keyCode);
						keyStates[keyCode] = true;
						int gameKeyCode = getGameAction(keyCode);
						if (gameKeyCode > 0) {
							keyStates[gameKeyCode] = true;
						}
					}
				} else {
					int keyCode = keyEventsCurrent[c];
					if (keyCode < this.keyStates.length && keyCode >= 0) {
						keyStates[keyCode] = false;
						int gameKeyCode = getGameAction(keyCode);
						if (gameKeyCode > 0) {
							keyStates[gameKeyCode] = false;
						}
					}
				}
				c++;
			}

			// Only the latest press, drag and release since the last pass reach onPointer, always
			// in that order.
			handOnPointer(408033, pressedPoint);
			handOnPointer(408032, draggedPoint);
			handOnPointer(408031, releasedPoint);

			frameCounter--;
			/*
			 * Pause request from hideNotify() is handled here
			 */
			if (pauseRequested) {
				// Held keys are forgotten across focus changes so none stays down.
				clearKeyStates();
				if (!paused) {
					onPause();
				}
				paused = true;
				pauseRequested = false;
			}
			/*
			 * Resume request from showNotify() is handled here
			 */
			if (resumeRequested) {
				clearKeyStates();
				long now = System.currentTimeMillis();
				// A resume more than 15 s after lastTime pauses instead; lastTime is only set when
				// run starts and here.
				if (!paused && (now - lastTime) > 15000) {
					lastTime = now;
					onPause();
				} else {
					if (paused) {
						paused = false;
						onResume();
					}
				}
				resumeRequested = false;
			}
			/*
			 * The scene is only ticked while not paused and shown.
			 */
			if (paused == false && this.isShown()) {
				frameCount++;
				scene.tick(frame);
				update();
				scene.canTick(frame);
			}
			/*
			 * Is it time to request a repaint yet?
			 */
			if (frameCounter == 0) {
				repaintScreen();
				/*
				 * When a frame rate is set, wait until the timer wakes the
				 * loop.
				 */
				if (fps != 0) {
					synchronized (this) {
						try {
							if (fps != 0) {
								this.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
				// A repaint is requested once every frameSkip loop passes.
				frameCounter = frameSkip;
			}
			// frame is a byte and wraps from 127 to -128.
			frame++;
		}
		onStop();
	}

	/**
	 * Stops the game loop and the frame timer.
	 */
	public final synchronized boolean stopGame() {
		System.out.println("stop");
		if (timer != null) {
			timer.cancel();
		}
		// Reset to -1 so the next canvas reads its size from the display again.
		screenWidth = -1;
		screenHeight = -1;
		viewWidth = -1;
		viewHeight = -1;
		fps = 0;
		running = false;
		notifyAll();
		return true;
	}

	private static int phase;

	private static int lastPhase;

	/**
	 * Only render calls belong here; this can be called from another thread
	 * of the platform.
	 * 
	 * @param g
	 *            the graphics context.
	 */

	public void paint(Graphics g) {
		switch (phase) {
		case 65538:
		case 786433:
			if (canPaint) {
				return;
			}
			canPaint = true;
			break;
		default:
			break;
		}
		// The painting flag keeps a second paint from starting while one runs.
		if (running && !painting) {
			painting = true;
			graphics = g;

			if (clipSet == false || phase == 786433
					|| lastPhase == 1245184) {
				if (pendingClip == null) {
					g.setClip(clipRect[0], clipRect[1], clipRect[2],
							clipRect[3]);
					clipSet = true;
				}
			}

			// A pending clip is used for one paint only; clipRect is restored and clipSet cleared
			// so the next paint sets the normal clip again.
			if (pendingClip != null) {
				int[] view = clipRect;
				clipRect = pendingClip;
				graphics.setClip(clipRect[0], clipRect[1], clipRect[2],
						clipRect[3]);
				scene.paint(0, 0, graphics);
				clipRect = view;
				clipSet = false;
				pendingClip = null;
			} else {
				scene.paint(0, 0, graphics);
			}
			painting = false;
		} else {
			System.out.println("Not running or paint in progress " + running
					+ " " + painting);
		}
	}

	/**
	 * isEveryNthFrame() true or false.
	 * 
	 * @param cycleTime
	 *            number of frames per cycle.
	 * @return true on every cycleTime-th ticked frame
	 */
	public final boolean isEveryNthFrame(int cycleTime) {
		// frameCount counts ticked frames only; cycleTime 0 throws ArithmeticException.
		if (frameCount % cycleTime == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the frame rate. With 0 the loop runs without waiting; otherwise a
	 * timer wakes the loop fps times per second.
	 * 
	 * @param fps
	 *            frames per second, or 0
	 */
	public final void setFps(int fps) {
		this.fps = fps;
		if (timer != null) {
			timer.cancel();
		}
		if (fps == 0) {
			timer = null;
			synchronized (this) {
				this.notifyAll();
			}
			return;
		}

		NotifyTask timerTask = new NotifyTask(this);
		timer = new Timer();
		// The period is 1000 / fps ms, e.g. 25 fps gives 40 ms; fps above 1000 or below 0 gives a
		// period of 0 or less, which Timer rejects.
		timer.scheduleAtFixedRate(timerTask, 1000 / fps, 1000 / fps);

	}

	public static int randomInt(int range) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		if (range == 0) {
			return 0;
		}
		// The result lies in 0..|range|-1; the sign of % follows the dividend, so a negative range
		// works too.
		int result = (random.nextInt()) % range;
		return (result < 0 ? -result : result);
	}

	/**
	 * Requests a repaint of the clip area (or the whole canvas when a pending
	 * clip is set) and waits for it to be serviced.
	 */
	public final void repaintScreen() {
		if (clipRect == null) {
			clipRect = new int[] { 0, 0, viewWidth, viewHeight };
		}
		// canPaint stays false until serviceRepaints has returned.
		canPaint = false;
		if (pendingClip != null) {
			repaint();
		} else {
			repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		}
		serviceRepaints();
		canPaint = true;
	}

	public abstract void onPause();

	public abstract void onResume();

	public abstract void init();

	public abstract void update();

	public abstract void onStop();

	public abstract Platform createEngine();

	public static Image loadImage(String arg) {
		Image image = null;
		try {
			System.out.println("Loading Image:" + resourcePrefix + arg);
			image = Image.createImage(resourcePrefix + arg);
		} catch (Exception e) {
			System.out.println("Could not load image " + resourcePrefix + arg);
			e.printStackTrace();
		}
		if (image == null) {
			// When the image file cannot be loaded, the bytes are looked up by the same name in
			// /img.dat.
			byte[] data = findEntryBytes(Sprite.loadResource("/img.dat"), arg);
			image = Image.createImage(data, 0, data.length);
		}
		return image;
	}

	/**
	 * Finds a specific entry image.
	 * 
	 * @param in
	 *            input stream to look at
	 * @param name
	 *            the entry name
	 * @return an array of bytes for that file; reading fails when the entry
	 *         is not found
	 */

	public static byte[] findEntryBytes(InputStream in, String name) {
		// The archive is a run of headers [short name length][name bytes][int offset][int length];
		// offset counts from the end of the matching header, so the data for offset 20 starts 20
		// bytes after it.
		try {
			DataInputStream d = new DataInputStream(in);
			while (true) {
				// A name that is never found runs into end of stream, and the EOFException escapes
				// unchecked after the stream is closed.
				int len = d.readShort();
				byte[] temBuffer = new byte[len];
				readFully(in, temBuffer, temBuffer.length);
				// Names are decoded with the platform default charset.
				String s = new String(temBuffer);
				if (name.equals(s)) {
					// we found the resource name. Now read the offset and length
					// in bytes
					int offset = d.readInt();
					int l = d.readInt();
					d.skipBytes(offset);
					byte[] out = new byte[l];
					readFully(in, out, out.length);
					in.close();
					return out;
				}
				// skip 8 bytes, ie an offset and length
				d.skipBytes(8);
			}
		} catch (Throwable thrown) {
			try {
				in.close();
			} catch (Exception e) {
			}
			throw rethrow(thrown);
		}
	}

	/**
	 * The third argument is a byte count, not an offset; an early end of stream throws
	 * EOFException.
	 */
	private static int readFully(InputStream in, byte[] b, int off) {
		int i = 0;
		try {
			while (i < off) {
				int r = in.read(b, i, off - i);
				if (r >= 0) {
					i += r;
				} else {
					if (r < 0) {
						throw new EOFException();
					}
				}
			}
		} catch (Exception e) {
			throw rethrow(e);
		}
		return i;
	}

	public static Image createBlankImage(int w, int h) {
		Image image = Image.createImage(w, h);
		return image;
	}

	private boolean pauseRequested;

	private boolean resumeRequested;

	/**
	 * Requests resuming the game when it regains focus.
	 */
	public void showNotify() {
		resumeRequested = true;
		this.hidden = false;
	}

	/**
	 * Requests pausing the game when it loses focus.
	 */
	public void hideNotify() {
		this.hidden = true;
		if (paused == false) {
			pauseRequested = true;
		}
	}

	public final void clearKeyStates() {
		for (int i = this.keyStates.length - 1; i >= 0; i--) {
			this.keyStates[i] = false;
		}
	}

	public int getGameAction(int keyCode) {
		if (keyCode == softKeyLeft) {
			return 15;
		}
		if (keyCode == softKeyRight) {
			return 17;
		}
		if (keyCode == clearKey) {
			return 16;
		}
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.FIRE:
		case 15:
		case 17:
			return keyCode;

		case Canvas.KEY_POUND:
			return Canvas.KEY_POUND;
		case Canvas.KEY_STAR:
			return Canvas.KEY_STAR;
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case Canvas.KEY_NUM4:
			return Canvas.LEFT;
		case Canvas.KEY_NUM5:
			return Canvas.FIRE;
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT;
		case Canvas.KEY_NUM8:
			return Canvas.DOWN;

		}
		int action;
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
		// When the platform reports no action, the key code itself serves as the action.
		if (action != 0) {
			return action;
		}
		return keyCode;
	}

	public synchronized void keyPressed(int keyCode) {

		// Dropping events at 9 leaves slot 9 always zero, which ends the scan in run(); presses of
		// a key already held are dropped too.
		if (queueSize >= 9 || isKeyDown(keyCode)) {
			return;
		}
		int gameAction;
		boolean enqueue;
		try {

			gameAction = getGameAction(keyCode);
			// Soft keys and codes below 35 with an action are queued as their action code; other
			// negative codes are dropped.
			if (gameAction == 15
					|| gameAction == 17
					|| (keyCode < 35 && gameAction > 0)) {
				enqueue = true;
				keyCode = gameAction;
			} else {
				enqueue = false;
			}
		} catch (IllegalArgumentException errorWhat) {
			enqueue = false;

		}
		if (enqueue) {
			keyEvents[queueSize++] = 0 - keyCode;
			return;
		}
		if (keyCode >= 0) {
			keyEvents[queueSize++] = 0 - keyCode;
		}
	}

	public synchronized void keyReleased(int keyCode) {
		if (queueSize >= 9) {
			return;
		}
		try {
			int gameAction = getGameAction(keyCode);
			boolean enqueue;
			if (gameAction == 15
					|| gameAction == 17
					|| (keyCode < 35 && gameAction > 0)) {
				enqueue = true;
				keyCode = gameAction;
			} else {
				enqueue = false;
			}
			if (enqueue) {
				keyEvents[queueSize++] = keyCode;
				return;
			}
		} catch (IllegalArgumentException ignored) {

		}
		if (keyCode >= 0) {
			keyEvents[queueSize++] = keyCode;
		}
	}

	public void onKeyDown(int keyCode) {
	}

	/**
	 * 
	 * @param key
	 *            key code or game action
	 * @return whether the key is currently held down
	 */
	public final boolean isKeyDown(int key) {
		if (key < keyStates.length && key >= 0) {
			return keyStates[key];
		}
		return false;
	}

	/**
	 * subtractColor() Subtract two colors' values, clamped to 0..255
	 * 
	 * @param p
	 *            color one
	 * @param q
	 *            color two
	 */
	public static int[] subtractColor(int[] p, int[] q) {
		int[] newArray = new int[3];
		System.arraycopy(p, 0, newArray, 0, 3);
		// Components are clamped at 0; the 255 clamp only matters for inputs above 255.
		newArray[0] = (newArray[0] - q[0] < 0 ? 0 : (newArray[0] - q[0]));
		newArray[1] = (newArray[1] - q[1] < 0 ? 0 : (newArray[1] - q[1]));
		newArray[2] = (newArray[2] - q[2] < 0 ? 0 : (newArray[2] - q[2]));
		for (int q2 = 0; q2 < 3; q2++) {
			if (newArray[q2] > 255) {
				newArray[q2] = 255;
			}
		}
		return newArray;
	}

	/**
	 * unionRect() Unifies two rectangles, and returns them unified.
	 * 
	 * @param rectA
	 * @param rectB
	 */
	public static final int[] unionRect(int[] rectA, int[] rectB) {
		// Rectangles are {x, y, width, height}: {0,0,10,10} and {5,5,10,10} give {0,0,15,15}.
		int left = Math.min(rectA[0], rectB[0]);
		int right = Math.max(rectA[0] + rectA[2], rectB[0] + rectB[2]);
		int top = Math.min(rectA[1], rectB[1]);
		int bottom = Math.max(rectA[1] + rectA[3], rectB[1] + rectB[3]);
		return new int[] { left, top, right - left, bottom - top };
	}

	public static final boolean containsPoint(int x, int y, int[] rect) {
		// The right and bottom edges are included: (10, 10) lies in {0,0,10,10}.
		if ((x >= rect[0] && x <= rect[0] + rect[2])
				&& (y >= rect[1] && y <= rect[1] + rect[3])) {
			return true;
		}
		return false;
	}

	/**
	 * intersects() Tests if a rectangle intersects another rectangle
	 * 
	 * @param rectA
	 *            first rectangle (left, top, width, height)
	 * @param rectB
	 *            second rectangle (left, top, width, height)
	 * 
	 * @return whether the rectangles intersect
	 */
	public static final boolean intersects(int[] rectA, int[] rectB) {
		// Test if anchor rectangle intersects with another.
		if ((rectB[0] + rectB[2] > rectA[0])
				&& (rectB[1] + rectB[3] > rectA[1])) {
			// The comparisons are strict, so rectangles that only share an edge do not intersect.
			if ((rectB[0] < rectA[0] + rectA[2])
					&& (rectB[1] < rectA[1] + rectA[3])) {
				return true; // Yes, rectangles intersect!
			}
		}
		return false; // Rectangles do not intersect.
	}

	public static final int[] makeRect(int x, int y, int width, int height) {
		return new int[] { x, y, width, height };
	}

	/**
	 * Hands a stored pointer point on to onPointer once, from the game loop.
	 */
	private void handOnPointer(int type, int[] point) {
		// Integer.MIN_VALUE in x marks "no event".
		if (point[0] != Integer.MIN_VALUE) {
			onPointer(type, point[0], point[1]);
			point[0] = Integer.MIN_VALUE;
		}
	}

	public void onPointer(int type, int x, int y) {
	}

	public void pointerPressed(int x, int y) {
		pressedPoint[0] = x;
		pressedPoint[1] = y;
	}

	public void pointerReleased(int x, int y) {
		releasedPoint[0] = x;
		releasedPoint[1] = y;
	}

	public void pointerDragged(int x, int y) {
		draggedPoint[0] = x;
		draggedPoint[1] = y;
	}

	private static int decimalScale;

	public static final int fixedOne;

	public static final int fixedTwo;

	private static int fixedBits;

	private static int fixedHalf;

	public static final int fixedHalfOne;

	public static final int fixedMax;

	public static final int fixedMin;

	private static int fixedPrecision;

	static {
		// With 12 fraction bits fixedOne is 4096, fixedHalf 2047 and fixedPrecision 4 decimal
		// digits.
		fixedBits = 12;
		fixedHalf = fixedPow(2, fixedBits) / 2 - 1;
		fixedPrecision = (1 << fixedBits) / 1000;
		decimalScale = 10000;
		fixedOne = 1 << fixedBits;
		fixedTwo = 2 << fixedBits;
		fixedHalfOne = fixedOne / 2;
		fixedMax = Integer.MAX_VALUE - fixedHalf;
		fixedMin = Integer.MIN_VALUE + fixedHalf;
		// results are discarded
		fixedMul(12867, 2 << fixedBits);
		fixedDiv(12867, 2 << fixedBits);
	}

	public static int slowSpeed = fixedHalfOne;

	public static int defaultSpeed = fixedTwo;

	public static final int intToFixed(int i) {
		return i << fixedBits;
	}

	public static final int parseFixed(String str) {
		boolean neg = false;
		// Only a leading minus counts; "-0.5" gives -2048.
		if (str.indexOf('-') == 0) {
			neg = true;
			str = str.substring(1);
		}
		long frac = 0;
		int dpos = str.indexOf('.');
		if (dpos >= 0) {
			String frac_s = str.substring(dpos + 1);
			// Fraction digits are padded or cut to 4, e.g. "1.5" gives 5000 + 1 = 5001, and (5001
			// << 12) / 10000 = 2048, so the result is 6144.
			while (frac_s.length() < fixedPrecision) {
				frac_s += "0";
			}
			if (frac_s.length() > fixedPrecision) {
				frac_s = frac_s.substring(0, fixedPrecision);
			}
			frac = Long.parseLong(frac_s) + 1;
		} else {
			dpos = str.length();
		}
		long result = (Long.parseLong(str.substring(0, dpos)) << fixedBits)
				+ (frac << fixedBits) / decimalScale;
		return (int) ((neg) ? -result : result);
	}

	public static final int fixedToInt(int i_f) {
		boolean neg = false;
		// Shifting the magnitude truncates toward zero: -6144 (-1.5) gives -1, where a plain shift
		// gives -2.
		if (i_f < 0) {
			neg = true;
			i_f = -i_f;
		}
		i_f = i_f >> fixedBits;
		if (neg) {
			i_f = -i_f;
		}
		return i_f;
	}

	public static final int fixedToRoundedInt(int i_f) {
		boolean neg = false;
		if (i_f < 0) {
			neg = true;
			i_f = -i_f;
		}
		// Halves round away from zero: 6144 gives 2 and -6144 gives -2.
		if ((i_f & (fixedOne - 1)) >= fixedHalfOne) {
			i_f = (i_f >> fixedBits) + 1;
		} else {
			i_f = i_f >> fixedBits;
		}
		if (neg) {
			i_f = -i_f;
		}
		return i_f;
	}

	public static final int fixedMul(int i1_f, int i2_f) {
		// The long product avoids overflow, and adding fixedHalf rounds: 6144 * 8192 gives 12288
		// (1.5 * 2 = 3).
		return (int) (((long) i1_f * (long) i2_f + fixedHalf) >> fixedBits);
	}

	public static final int fixedDiv(int i1_f, int i2_f) {
		// The dividend is shifted by 24 bits so the quotient keeps 12 fraction bits after the
		// final shift: 6144 / 8192 gives 3072 (0.75); a zero divisor throws ArithmeticException.
		return (int) ((((long) i1_f << (fixedBits << 1)) / i2_f + fixedHalf) >> fixedBits);
	}

	public static final int fixedPow(int n, int p) {
		int res = n;
		// A negative p returns n unchanged; large results overflow int.
		if (p == 0) {
			return 1;
		}
		while (--p > 0) {
			res *= n;
		}
		return res;
	}

	public static final String padNumber(int num, int l) {
		String numS = String.valueOf(num);
		if (num < 0) {
			l++;
		}
		// A number too wide is replaced by all nines, e.g. padNumber(12345, 3) gives "999".
		if (numS.length() > l) {
			long max = 1;
			for (int ip = l; ip > 0; ip--) {
				max *= 10;
			}
			numS = String.valueOf(max - 1);
		}
		if (num >= 0) {
			while (numS.length() < l) {
				numS = "0" + numS;
			}
		} else {
			// the sign takes one of the l places
			String negNumS = numS.substring(1);
			while (negNumS.length() < (l - 1)) {
				negNumS = "0" + negNumS;
			}
			numS = "-" + negNumS;
		}
		return numS;
	}

	public static Vector<String> splitString(String s, char delim) {
		Vector<String> frags = new Vector<String>();
		if (s == null || s.length() == 0) {
			return frags;
		}
		int len = s.length();
		int pos = 0;
		int old_pos = 0;
		while (pos < len) {
			pos = s.indexOf(delim, old_pos);
			if (pos == -1) {
				pos = len;
			}
			// Empty fragments are dropped: "a,,b," gives [a, b].
			if (pos > old_pos) {
				frags.addElement(s.substring(old_pos, pos));
			}
			old_pos = pos + 1;
		}
		return frags;
	}

	public static final int[] subtractArrays(int a1[], int a2[]) {
		// a2 must be at least as long as a1.
		int[] a3 = new int[a1.length];
		for (int i = 0; i < a1.length; i++) {
			a3[i] = a1[i] - a2[i];
		}
		return a3;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so checked exceptions such as IOException leave
		// callers that declare no throws clause; the return type only lets callers write "throw
		// rethrow(e)".
		throw (T) thrown;
	}

}
