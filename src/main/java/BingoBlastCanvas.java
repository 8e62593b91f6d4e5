/*
 * Runs a bingo-style puzzle in which numbered balls creep along a path loaded from level data
 * toward an exit hole, while the player marks numbers on a 5x5 card to burst the matching balls. A
 * static layout profile chosen by gridSize fixes every sprite-sheet rectangle and screen offset.
 * createWidgets then builds the fonts, animations and two full-screen buffers, and startNewRound
 * loads the level, paints the static backdrop into pathImage, deals the card and rolls the first
 * balls in. updateGame advances a gameState machine: 1 and 6 scroll whole slots, 2 creeps balls
 * between slots, and others wait on dialogs, the map or the level selector; key, pointer and
 * sprite-listener callbacks change state and queue follow-up scrolls through pendingAction.
 * Per-level best scores, unlock flags and adventure progress are saved to record storage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board supplies the createCell, acceptSelection and resetScreen callbacks the level selector grid
 * calls. SpriteListener receives finished and timer events, which onSpriteFinished and
 * onSpriteEvent route by the tag each sprite carries in timers[2].
 */
public final class BingoBlastCanvas extends ArcadeGame implements Board, SpriteListener {
	/**
	 * Shared sprite sheet for every profile, loaded at most once by loadBlastImage and reused by
	 * all instances.
	 */
	private static Image blastImage;
	/**
	 * RGB triples drawLevelMarker uses for the filled disc and its outline on the level map.
	 */
	private static int[] markerFillColor = {33, 157, 245};
	private static int[] markerOutlineColor = {69, 103, 180};
	/**
	 * Stays -1 until the no-argument buildLevel loads the theme sound and stores the handle
	 * startTheme plays.
	 */
	private static int themeSound = -1;
	/**
	 * This and every layout field down to levelTopOffset are pixel sizes, sheet coordinates or
	 * screen offsets written once by initLayout for the current gridSize; they read zero until it
	 * has run.
	 */
	public static int blockWidth;
	public static int blockHeight;
	private static int boardSpriteY;
	private static int boardWidth;
	private static int boardHeight;
	/**
	 * Size of each of the 40 blank images kept in the pool that borrowImage serves.
	 */
	public static int pooledImageWidth;
	public static int pooledImageHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int edgeSpriteY;
	private static int edgeWidth;
	private static int edgeHeight;
	private static int cursorSpriteY;
	private static int cursorWidth;
	private static int cursorHeight;
	private static int burstSpriteY;
	private static int burstWidth;
	private static int burstHeight;
	public static int holeSpriteX;
	public static int holeWidth;
	public static int holeHeight;
	public static int obstacleSpriteY;
	public static int obstacleWidth;
	public static int obstacleHeight;
	private static int iconSpriteX;
	private static int iconSpriteY;
	private static int iconWidth;
	private static int iconHeight;
	private static int hintWidth;
	private static int hintHeight;
	private static int levelMarkerSpriteX;
	private static int levelMarkerSpriteY;
	private static int levelMarkerWidth;
	private static int levelMarkerHeight;
	private static int backgroundTileWidth;
	private static int backgroundTileHeight;
	private static int exitSpriteX;
	private static int exitWidth;
	private static int exitHeight;
	private static int obstacleBaseX;
	private static int obstacleBaseY;
	private static int obstacleBaseWidth;
	private static int obstacleBaseHeight;
	private static int decorWidth;
	private static int decorHeight;
	private static int pathSpriteY;
	private static int pathTileWidth;
	private static int pathTileHeight;
	private static int sideTileWidth;
	private static int sideTileHeight;
	private static int patternSpriteX;
	private static int patternSpriteY;
	private static int patternWidth;
	private static int patternHeight;
	public static int ballLabelOffsetX;
	public static int ballLabelOffsetY;
	private static int levelPanelWidth;
	private static int levelPanelHeight;
	private static int titleTop;
	private static int scoreTop;
	private static int gridTop;
	private static int gridLeft;
	private static int cellGapX;
	private static int cellGapY;
	private static int cursorOffsetX;
	private static int cursorOffsetY;
	private static int scoreTextColor;
	private static int messageTextColor;
	/**
	 * Added to every y coordinate read from level data in buildLevel, pushing the whole layout
	 * down on the profiles that set it.
	 */
	private static int levelTopOffset;
	/**
	 * Four in the GameCanvas fixed-point format, computed once when the class loads.
	 */
	public static final int FIXED_FOUR = GameCanvas.intToFixed(4);
	/**
	 * Single-frame animation over levelPanelImage, shared by every cell the level selector asks
	 * createCell to build.
	 */
	private Animation levelPanelAnimation;
	private Animation backgroundTile;
	public Animation blockAnimation;
	private Animation boardFrame;
	private Animation cursorAnimation;
	private Animation burstAnimation;
	private Animation boardBufferAnimation;
	private Animation pathBufferAnimation;
	private Animation bingoFlash;
	private Animation bingoFlashOverlay;
	public Animation holeAnimation;
	public Animation obstacleAnimation;
	private Animation levelMarkerAnimation;
	private Animation patternAnimation;
	private TextLabel titleText;
	private TextLabel scoreText;
	/**
	 * Card labels indexed [col][row] like tileGrid; a marked cell's label is set to the empty
	 * string.
	 */
	private TextLabel[][] cellTexts;
	private TextLabel leftHintText;
	private TextLabel rightHintText;
	private TextLabel messageText;
	private RectShape hintBorder;
	/**
	 * Pool of reusable images: borrowImage moves the last free one to usedImages and returnImage
	 * moves it back, so at most 40 can be out at once.
	 */
	private Vector freeImages;
	private Vector usedImages;
	/**
	 * Static backdrop for the current round: the tiled background, path tiles and obstacles.
	 * startNewRound paints it once, and restoreBackdrop copies it back over boardImage whenever
	 * the board must be repainted from scratch.
	 */
	private Image pathImage;
	private Graphics pathGraphics;
	/**
	 * Full-view buffer that boardActor shows at depth 0; the card, hints, dialogs and map are
	 * painted into it rather than kept as sprites.
	 */
	private Image boardImage;
	Graphics boardGraphics;
	private Image levelPanelImage;
	private Graphics levelPanelGraphics;
	/**
	 * One slot per path point. The ball in slot i is placed at pathSlots[i], slot 0 is the path
	 * start, the last slot is the exit, and a null entry is a gap.
	 */
	private MovingSprite[] activeBalls;
	private Sprite titleActor;
	private Sprite scoreActor;
	private Sprite cursorActor;
	private Sprite boardActor;
	private Sprite pathActor;
	private Sprite holeActor;
	private WidgetGroup leftHintGroup;
	private WidgetGroup rightHintGroup;
	/**
	 * Preview ball drawn at the first path point; spawnBall promotes it into slot 0 and makes a
	 * new preview.
	 */
	private MovingSprite nextBall;
	private WidgetGroup dialogGroup;
	/**
	 * Decoration sprites grouped by tile index. buildLevel fills them, drawBackground paints them
	 * once into boardImage, and the groups are then dropped.
	 */
	private Vector[] tileSprites;
	private Vector obstacles;
	private Sprite levelActor;
	private Sprite messageActor;
	BitmapFont titleFont;
	PackedFlags titleFontStyle;
	private BitmapFont labelFont;
	private PackedFlags labelStyle;
	private BitmapFont gameFont;
	private PackedFlags dialogStyle;
	private PackedFlags panelStyle;
	private BitmapFont hintFont;
	private PackedFlags hintStyle;
	/**
	 * Waypoints from the level data, 40 of them, with the last one at the exit hole.
	 */
	private int[][] pathPoints;
	/**
	 * Row of pathTable for the current slideStep; row 0 holds the exact waypoints.
	 */
	private int[][] pathSlots;
	/**
	 * Precomputed positions [subStep][point][x or y] that let balls creep smoothly between
	 * waypoints.
	 */
	private int[][][] pathTable;
	private long levelStartTime;
	private long pauseStartTime;
	private long levelTime;
	/**
	 * Score at the start of the current level, so score - startScore is what this level earned.
	 */
	private int startScore;
	private int score;
	/**
	 * Card numbers indexed [col][row]. Zero marks a cell already matched, and the centre starts at
	 * zero as the free square.
	 */
	private int[][] tileGrid;
	/**
	 * Number of non-null entries in activeBalls, raised by spawnBall and lowered by removeBall.
	 */
	private int ballCount;
	/**
	 * Position in ballOrder of the next number to draw; drawn entries are overwritten with -1 so
	 * the queue skips them.
	 */
	private int queueIndex;
	private int scrollSteps;
	/**
	 * Bingo flash sprites still alive; the title and cursor are restored only once this returns to
	 * zero.
	 */
	private int pendingBingos;
	private int scrollDirection;
	/**
	 * Balls still travelling to a new slot after moveTo. ballArrived lowers it, and updateGame
	 * waits for zero before the next scroll step.
	 */
	private int scrollingCount;
	private int selectedCol;
	private int selectedRow;
	/**
	 * Top-left screen corner of the card frame, read from level data.
	 */
	private int[] boardOrigin;
	private String levelLabel;
	/**
	 * Current level as [col, row] on the 5x5 level map, so level = row * 5 + col.
	 */
	private int[] levelCell = new int[2];
	private int bestLevel;
	/**
	 * Card number chosen last; removeBall lets a ball carrying this number set off obstacles.
	 */
	private int lastMatchValue;
	/**
	 * Frames spent in the play state since the last match; past 48 the chain ends.
	 */
	private int idleCounter;
	private int chainCounter;
	private int bestChain;
	private int chainCount;
	/**
	 * Sub-step index into pathTable; after pathSegments sub-steps every ball moves up one whole
	 * slot.
	 */
	private int slideStep;
	boolean blinkOn;
	/**
	 * Follow-up that handlePendingAction runs once a scroll ends: 1 pulls the chain back three
	 * slots, 2 starts the level-complete timer, 3 pushes the chain forward three, 4 scrolls by
	 * pendingAmount, 5 ends the game, and 0 means nothing.
	 */
	private byte pendingAction;
	/**
	 * Signed slot count built up by obstacle hits in removeBall and consumed by action 4.
	 */
	private int pendingAmount;
	/**
	 * Set by freezeBalls and cleared by resumeAnimations; setPaused freezes the balls only while
	 * it is false.
	 */
	private boolean ballsOffscreen;
	/**
	 * Slots a wrong pick pushes the chain forward; set to 7 for each round and raised by one per
	 * miss.
	 */
	private int missPenalty;
	/**
	 * Sub-steps per slot in pathTable; fewer means a faster creep. pathStep keeps the same count
	 * in fixed point for the divisions in buildPaths.
	 */
	private int pathSegments = 15;
	private int pathStep = GameCanvas.intToFixed(pathSegments);
	private int openingScrollSteps = 10;
	/**
	 * Width of the window in the shuffled order from which dealTiles draws each group of five card
	 * numbers. It is capped at 18, so five windows never need more than the 90 numbers.
	 */
	private int slotSpread = 10;
	/**
	 * Every spawnInterval-th ball created gets a roll for a special kind; advanceDifficulty lowers
	 * it to as little as 5.
	 */
	private int spawnInterval = 20;
	/**
	 * The numbers 1 to 90 in shuffled order, used both as the draw queue and as the source for
	 * dealing the card.
	 */
	private int[] ballOrder;
	/**
	 * Holds 3 until the player chooses a mode. It becomes 1 after picking a level from the
	 * selector and 2 for adventure play, which saves progress and walks the level map.
	 */
	private int gameMode = 3;
	private ScreenGrid levelSelector;
	private int markerX;
	private int markerY;
	private int mapOffsetY;
	private int mapOffsetX;
	private int mapHeight;
	/**
	 * Five localized area names, one per row of the level map; static and refilled by each
	 * constructor.
	 */
	private static String[] areaNames;
	/**
	 * Per level, indexed [col][row]: index 0 is the best score and index 1 the best time in
	 * seconds, with Integer.MAX_VALUE meaning no time yet.
	 */
	private int[][][] levelScores;
	private boolean[][] levelUnlocked;
	/**
	 * Marker coordinates on the map image, indexed [row][col], the reverse of levelScores and
	 * levelUnlocked.
	 */
	private int[][][] mapPositions;
	private int screenWidth;
	private int screenHeight;
	private int currentLevel;
	/**
	 * Raised whenever a special ball outside kinds 5 to 7 spawns and lowered by those kinds,
	 * shrinking the range of special kinds createBall can roll.
	 */
	private int sequenceBias;
	/**
	 * In createBall each obstacle doubles the weight subtracted from spawnInterval, so random
	 * specials come more often; the count also narrows the special-kind range.
	 */
	private int levelObstacleCount;
	private int spawnCounter;
	/**
	 * Last special kind created; createBall steps away from repeating it back to back.
	 */
	private int lastBallType;
	private boolean musicStarted;
	private static boolean layoutInitialized;
	/**
	 * Copy of ballsOffscreen taken at the moment of pausing.
	 */
	private boolean wereBallsOffscreen;
	/**
	 * Reused by findCellAt for its result, so a caller must read it before the next call.
	 */
	private int[] cellResult = new int[2];
	/**
	 * Key sequence that onGameKey matches as it is typed; a full match unlocks levels.
	 */
	private String cheatCode = "*24646#";
	private String cheatInput = "";

	static {
		int[] highlightColor = {204, 202, 41};
		// The layout values are filled in lazily by the first initLayout call.
		layoutInitialized = false;
	}

	/**
	 * The layout is set first because the sheet rectangles depend on it. A failed load leaves
	 * blastImage null, so the next call tries again.
	 */
	public static Image loadBlastImage() {
		initLayout();
		if (blastImage == null) {
			try {
				blastImage = GameCanvas.loadImage("blast.png");
			} catch (Exception e) {}
		}
		return blastImage;
	}

	/**
	 * initLayout returns at once after its first run, so later calls only rerun the superclass
	 * setup.
	 */
	public final void initConstants() {
		super.initConstants();
		initLayout();
	}

	/**
	 * Picks one of six profiles by gridSize, with 12 and any unlisted size taking the default.
	 * Most sheet rows are stacked, each starting where the one above ends. For gridSize 24 the
	 * obstacles start at y 272, the burst frames at 272 + 50 = 322 and the cursor frames at 322 +
	 * 50 = 372.
	 */
	private static void initLayout() {
		if (layoutInitialized) {
			return;
		}
		layoutInitialized = true;
		switch (gridSize) {
			case 8:
				{
					blockWidth = 14;
					blockHeight = 14;
					// The board frame starts two block heights down, below the block images.
					boardSpriteY = 14 << 1;
					boardWidth = 73;
					boardHeight = 89;
					edgeSpriteY = boardSpriteY + boardHeight;
					edgeWidth = 13;
					edgeHeight = 11;
					obstacleSpriteY = 128;
					obstacleWidth = 20;
					obstacleHeight = 20;
					burstSpriteY = obstacleSpriteY + obstacleHeight;
					burstWidth = 20;
					burstHeight = 20;
					cursorSpriteY = burstSpriteY + burstHeight;
					cursorWidth = 17;
					cursorHeight = 15;
					holeSpriteX = 73;
					holeWidth = 29;
					holeHeight = 29;
					// Icons sit to the right of the five edge frames that bingoFlash cuts from
					// this row.
					iconSpriteX = edgeWidth * 5;
					iconSpriteY = edgeSpriteY;
					iconWidth = 19;
					iconHeight = 19;
					hintWidth = 62;
					hintHeight = 12;
					pooledImageWidth = 11;
					pooledImageHeight = 7;
					levelMarkerSpriteX = 65;
					levelMarkerSpriteY = 117;
					levelMarkerWidth = 7;
					levelMarkerHeight = 7;
					cellWidth = 13;
					cellHeight = 11;
					backgroundTileWidth = gridSize * 6;
					backgroundTileHeight = gridSize * 6;
					exitSpriteX = backgroundTileWidth;
					exitWidth = 28;
					exitHeight = 28;
					obstacleBaseX = 128;
					obstacleBaseY = 128;
					obstacleBaseWidth = 0;
					obstacleBaseHeight = 0;
					decorWidth = 20;
					decorHeight = 20;
					pathSpriteY = backgroundTileHeight;
					pathTileWidth = 14;
					pathTileHeight = 14;
					sideTileWidth = gridSize << 2;
					sideTileHeight = gridSize << 2;
					patternSpriteX = 86;
					patternSpriteY = 116;
					patternWidth = 16;
					patternHeight = 17;
					ballLabelOffsetX = -1;
					ballLabelOffsetY = 3;
					int[][] levelPositions = {{54, 48}, {110, 66}, {51, 105}, {117, 131}, {56, 161}};
					titleTop = 4;
					scoreTop = 77;
					gridTop = 16;
					cursorOffsetY = 15;
					gridLeft = 2;
					cellGapX = 1;
					cellGapY = 1;
					cursorOffsetX = 2;
					scoreTextColor = -1;
					messageTextColor = -1;
					levelPanelWidth = gridSize * 11;
					levelPanelHeight = gridSize * 9;
					levelTopOffset = 0;
					return;
				}
			case 18:
				{
					blockWidth = 25;
					blockHeight = 25;
					boardSpriteY = 25 << 1;
					boardWidth = 127;
					boardHeight = 133;
					edgeSpriteY = boardSpriteY + boardHeight;
					edgeWidth = 20;
					edgeHeight = 16;
					obstacleSpriteY = edgeSpriteY + (edgeHeight << 1);
					obstacleWidth = 37;
					obstacleHeight = 37;
					burstSpriteY = obstacleSpriteY + obstacleHeight;
					burstWidth = 37;
					burstHeight = 37;
					cursorSpriteY = burstSpriteY + burstHeight;
					cursorWidth = 22;
					cursorHeight = 18;
					holeSpriteX = 127;
					holeWidth = 52;
					holeHeight = 51;
					iconSpriteX = edgeWidth * 5;
					iconSpriteY = edgeSpriteY;
					iconWidth = 19;
					iconHeight = 19;
					hintWidth = 118;
					hintHeight = 24;
					pooledImageWidth = 16;
					pooledImageHeight = 11;
					levelMarkerSpriteX = cursorWidth << 2;
					levelMarkerSpriteY = cursorSpriteY;
					levelMarkerWidth = 14;
					levelMarkerHeight = 14;
					cellWidth = 20;
					cellHeight = 16;
					backgroundTileWidth = gridSize * 6;
					backgroundTileHeight = gridSize * 6;
					exitSpriteX = backgroundTileWidth;
					exitWidth = 63;
					exitHeight = 63;
					obstacleBaseX = exitWidth + exitSpriteX;
					obstacleBaseY = 0;
					obstacleBaseWidth = 48;
					obstacleBaseHeight = 48;
					decorWidth = 45;
					decorHeight = 45;
					pathSpriteY = backgroundTileHeight;
					pathTileWidth = 30;
					pathTileHeight = 30;
					sideTileWidth = gridSize << 2;
					sideTileHeight = gridSize << 2;
					patternSpriteX = obstacleWidth << 2;
					patternSpriteY = obstacleSpriteY;
					patternWidth = 31;
					patternHeight = 31;
					ballLabelOffsetX = 0;
					ballLabelOffsetY = 5;
					int[][] levelPositions = {{54, 48}, {110, 66}, {51, 105}, {117, 131}, {56, 161}};
					titleTop = 4;
					scoreTop = 114;
					gridTop = 23;
					cursorOffsetX = 13;
					cursorOffsetY = 21;
					gridLeft = 12;
					cellGapX = 1;
					cellGapY = 2;
					scoreTextColor = 0;
					messageTextColor = 0;
					levelPanelWidth = gridSize * 11;
					levelPanelHeight = gridSize * 9;
					levelTopOffset = 0;
					return;
				}
			case 24:
				{
					blockWidth = 34;
					blockHeight = 34;
					boardSpriteY = 34 << 1;
					boardWidth = 170;
					boardHeight = 178;
					edgeSpriteY = boardSpriteY + boardHeight;
					edgeWidth = 26;
					edgeHeight = 22;
					obstacleSpriteY = 272;
					obstacleWidth = 50;
					obstacleHeight = 50;
					burstSpriteY = obstacleSpriteY + obstacleHeight;
					burstWidth = 50;
					burstHeight = 50;
					cursorSpriteY = burstSpriteY + burstHeight;
					cursorWidth = 34;
					cursorHeight = 30;
					holeSpriteX = blockWidth * 5;
					holeWidth = blockWidth << 1;
					holeHeight = blockHeight << 1;
					iconSpriteX = edgeWidth * 5;
					iconSpriteY = edgeSpriteY;
					iconWidth = 38;
					iconHeight = 38;
					// Wider screens get wider hint boxes, which are then capped so the left and
					// right boxes cannot meet. With viewWidth 320, 174 exceeds 320 / 2 - 24 / 4 =
					// 154, so the width becomes 154.
					hintWidth = GameCanvas.viewWidth <= 360 ? 174 : 208;
					hintHeight = 32;
					if (hintWidth > GameCanvas.viewWidth / 2 - gridSize / 4) {
						hintWidth = GameCanvas.viewWidth / 2 - gridSize / 4;
					}
					pooledImageWidth = 26;
					pooledImageHeight = 14;
					levelMarkerSpriteX = 172;
					levelMarkerSpriteY = 390;
					levelMarkerWidth = 18;
					levelMarkerHeight = 18;
					cellWidth = 26;
					cellHeight = 22;
					backgroundTileWidth = gridSize * 6;
					backgroundTileHeight = gridSize * 6;
					exitSpriteX = backgroundTileWidth;
					exitWidth = 84;
					exitHeight = 84;
					obstacleBaseX = exitWidth + exitSpriteX;
					obstacleBaseY = 0;
					obstacleBaseWidth = 64;
					obstacleBaseHeight = 64;
					decorWidth = 60;
					decorHeight = 60;
					pathSpriteY = backgroundTileHeight;
					pathTileWidth = 40;
					pathTileHeight = 40;
					sideTileWidth = gridSize << 2;
					sideTileHeight = gridSize << 2;
					patternSpriteX = obstacleWidth << 2;
					patternSpriteY = obstacleSpriteY;
					patternWidth = 28;
					patternHeight = 28;
					ballLabelOffsetX = 0;
					ballLabelOffsetY = 10;
					int[][] levelPositions = {{108, 96}, {220, 132}, {102, 210}, {234, 262}, {112, 322}};
					titleTop = 8;
					scoreTop = 154;
					gridTop = 32;
					cursorOffsetY = 30;
					gridLeft = 16;
					cellGapX = 2;
					cellGapY = 2;
					cursorOffsetX = 17;
					scoreTextColor = -1;
					messageTextColor = -1;
					levelPanelWidth = gridSize * 11;
					levelPanelHeight = gridSize * 9;
					levelTopOffset = 18;
					return;
				}
			case 36:
				{
					blockWidth = 50;
					blockHeight = 50;
					boardSpriteY = 50 << 1;
					boardWidth = 254;
					boardHeight = 266;
					edgeSpriteY = boardSpriteY + boardHeight;
					edgeWidth = 40;
					edgeHeight = 32;
					obstacleSpriteY = edgeSpriteY + (edgeHeight << 1);
					obstacleWidth = 74;
					obstacleHeight = 74;
					burstSpriteY = obstacleSpriteY + obstacleHeight;
					burstWidth = 74;
					burstHeight = 74;
					cursorSpriteY = burstSpriteY + burstHeight;
					cursorWidth = 44;
					cursorHeight = 36;
					holeSpriteX = 254;
					holeWidth = 104;
					holeHeight = 102;
					iconSpriteX = edgeWidth * 5;
					iconSpriteY = edgeSpriteY;
					iconWidth = 38;
					iconHeight = 38;
					hintWidth = 236;
					hintHeight = 48;
					pooledImageWidth = 32;
					pooledImageHeight = 22;
					levelMarkerSpriteX = cursorWidth << 2;
					levelMarkerSpriteY = cursorSpriteY;
					levelMarkerWidth = 28;
					levelMarkerHeight = 28;
					cellWidth = 40;
					cellHeight = 32;
					backgroundTileWidth = gridSize * 6;
					backgroundTileHeight = gridSize * 6;
					exitSpriteX = backgroundTileWidth;
					exitWidth = 126;
					exitHeight = 126;
					obstacleBaseX = exitWidth + exitSpriteX;
					obstacleBaseY = 0;
					obstacleBaseWidth = 96;
					obstacleBaseHeight = 96;
					decorWidth = 90;
					decorHeight = 90;
					pathSpriteY = backgroundTileHeight;
					pathTileWidth = 60;
					pathTileHeight = 60;
					sideTileWidth = gridSize << 2;
					sideTileHeight = gridSize << 2;
					patternSpriteX = obstacleWidth << 2;
					patternSpriteY = obstacleSpriteY;
					patternWidth = 62;
					patternHeight = 62;
					ballLabelOffsetX = 0;
					ballLabelOffsetY = 10;
					int[][] levelPositions = {{108, 96}, {220, 132}, {102, 210}, {234, 262}, {112, 322}};
					titleTop = 8;
					scoreTop = 228;
					gridTop = 46;
					cursorOffsetX = 26;
					cursorOffsetY = 42;
					gridLeft = 24;
					cellGapX = 2;
					cellGapY = 4;
					scoreTextColor = 0;
					messageTextColor = 0;
					levelPanelWidth = gridSize * 11;
					levelPanelHeight = gridSize * 9;
					levelTopOffset = 0;
					return;
				}
			case 48:
				{
					blockWidth = 68;
					blockHeight = 68;
					boardSpriteY = 68 << 1;
					boardWidth = 340;
					boardHeight = 356;
					edgeSpriteY = boardSpriteY + boardHeight;
					edgeWidth = 52;
					edgeHeight = 44;
					obstacleSpriteY = 544;
					obstacleWidth = 100;
					obstacleHeight = 100;
					burstSpriteY = obstacleSpriteY + obstacleHeight;
					burstWidth = 100;
					burstHeight = 100;
					cursorSpriteY = burstSpriteY + burstHeight;
					cursorWidth = 68;
					cursorHeight = 60;
					holeSpriteX = blockWidth * 5;
					holeWidth = blockWidth << 1;
					holeHeight = blockHeight << 1;
					iconSpriteX = edgeWidth * 5;
					iconSpriteY = edgeSpriteY;
					iconWidth = 76;
					iconHeight = 76;
					hintWidth = GameCanvas.viewWidth <= 720 ? 348 : 416;
					hintHeight = 64;
					if (hintWidth > GameCanvas.viewWidth / 2 - gridSize / 4) {
						hintWidth = GameCanvas.viewWidth / 2 - gridSize / 4;
					}
					pooledImageWidth = 52;
					pooledImageHeight = 28;
					levelMarkerSpriteX = 344;
					levelMarkerSpriteY = 780;
					levelMarkerWidth = 36;
					levelMarkerHeight = 36;
					cellWidth = 52;
					cellHeight = 44;
					backgroundTileWidth = gridSize * 6;
					backgroundTileHeight = gridSize * 6;
					exitSpriteX = backgroundTileWidth;
					exitWidth = 168;
					exitHeight = 168;
					obstacleBaseX = exitWidth + exitSpriteX;
					obstacleBaseY = 0;
					obstacleBaseWidth = 128;
					obstacleBaseHeight = 128;
					decorWidth = 120;
					decorHeight = 120;
					pathSpriteY = backgroundTileHeight;
					pathTileWidth = 80;
					pathTileHeight = 80;
					sideTileWidth = gridSize << 2;
					sideTileHeight = gridSize << 2;
					patternSpriteX = obstacleWidth << 2;
					patternSpriteY = obstacleSpriteY;
					patternWidth = 56;
					patternHeight = 56;
					ballLabelOffsetX = 0;
					ballLabelOffsetY = 20;
					int[][] levelPositions = {{216, 192}, {440, 264}, {204, 420}, {468, 524}, {224, 644}};
					titleTop = 16;
					scoreTop = 308;
					gridTop = 64;
					cursorOffsetY = 60;
					gridLeft = 32;
					cellGapX = 4;
					cellGapY = 4;
					cursorOffsetX = 34;
					scoreTextColor = -2;
					messageTextColor = -2;
					levelPanelWidth = gridSize * 11;
					levelPanelHeight = gridSize * 9;
					levelTopOffset = 36;
					return;
				}
			default:
				{
					blockWidth = 17;
					blockHeight = 17;
					boardSpriteY = 17 << 1;
					boardWidth = 85;
					boardHeight = 89;
					edgeSpriteY = boardSpriteY + boardHeight;
					edgeWidth = 13;
					edgeHeight = 11;
					obstacleSpriteY = 136;
					obstacleWidth = 25;
					obstacleHeight = 25;
					burstSpriteY = obstacleSpriteY + obstacleHeight;
					burstWidth = 25;
					burstHeight = 25;
					cursorSpriteY = burstSpriteY + burstHeight;
					cursorWidth = 17;
					cursorHeight = 15;
					holeSpriteX = blockWidth * 5;
					holeWidth = blockWidth << 1;
					holeHeight = blockHeight << 1;
					iconSpriteX = edgeWidth * 5;
					iconSpriteY = edgeSpriteY;
					iconWidth = 19;
					iconHeight = 19;
					hintWidth = GameCanvas.viewWidth <= 176 ? 87 : 100;
					hintHeight = 16;
					pooledImageWidth = 13;
					pooledImageHeight = 7;
					levelMarkerSpriteX = 86;
					levelMarkerSpriteY = 195;
					levelMarkerWidth = 9;
					levelMarkerHeight = 9;
					cellWidth = 13;
					cellHeight = 11;
					backgroundTileWidth = gridSize * 6;
					backgroundTileHeight = gridSize * 6;
					exitSpriteX = backgroundTileWidth;
					exitWidth = 42;
					exitHeight = 42;
					obstacleBaseX = exitWidth + exitSpriteX;
					obstacleBaseY = 0;
					obstacleBaseWidth = 32;
					obstacleBaseHeight = 32;
					decorWidth = 30;
					decorHeight = 30;
					pathSpriteY = backgroundTileHeight;
					pathTileWidth = 20;
					pathTileHeight = 20;
					sideTileWidth = gridSize << 2;
					sideTileHeight = gridSize << 2;
					patternSpriteX = obstacleWidth << 2;
					patternSpriteY = obstacleSpriteY;
					patternWidth = 19;
					patternHeight = 19;
					ballLabelOffsetX = 0;
					ballLabelOffsetY = 5;
					int[][] levelPositions = {{54, 48}, {110, 66}, {51, 105}, {117, 131}, {56, 161}};
					titleTop = 4;
					scoreTop = 77;
					gridTop = 16;
					cursorOffsetY = 15;
					gridLeft = 9;
					cellGapX = 1;
					cellGapY = 1;
					cursorOffsetX = 9;
					scoreTextColor = -1;
					messageTextColor = -1;
					levelPanelWidth = gridSize * 11;
					levelPanelHeight = gridSize * 9;
					levelTopOffset = 0;
					return;
				}
		}
	}

	/**
	 * Restarts the theme only if a pause has cleared musicStarted.
	 */
	public final void resumeMusic() {
		startTheme();
	}

	/**
	 * musicStarted keeps repeated calls from restarting the theme; setPaused clears it so the
	 * theme plays again after a pause.
	 */
	private void startTheme() {
		if (!musicStarted) {
			musicStarted = true;
			MainMenu.playSound(themeSound, 0);
		}
	}

	public final int getScore() {
		return score;
	}

	/**
	 * Sets up default progress, with only the first level unlocked and no best times, then
	 * overlays whatever the saved record holds. If reading fails part way, values read before the
	 * failure stay and the rest keep their defaults.
	 */
	public BingoBlastCanvas(MainMenu host) {
		super(host);
		areaNames = new String[]{host.getLocalized("M_LOST_PYRAMID"), host.getLocalized("M_BURIED_PALACE"),
				host.getLocalized("M_DEAD_CITY"), host.getLocalized("M_SUNKEN_TOMB"),
				host.getLocalized("M_OVERGROWN_TEMPLE")};
		levelScores = new int[5][5][2];
		levelUnlocked = new boolean[5][5];
		levelUnlocked[0][0] = true;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				// Integer.MAX_VALUE as the best time means any finished time counts as a new best.
				levelScores[col][row][1] = Integer.MAX_VALUE;
			}
		}
		try {
			// Record layout: bestLevel, then for each row and column an unlock flag, best score
			// and best time, in the same order saveHighScores writes them.
			DataInputStream stream = MainMenu.readRecord("BingoBlastData");
			bestLevel = stream.readInt();
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 5; col++) {
					levelUnlocked[col][row] = stream.readBoolean();
					levelScores[col][row][0] = stream.readInt();
					levelScores[col][row][1] = stream.readInt();
				}
			}
			stream.close();
		} catch (Exception e) {}
		screenWidth = MainMenu.gameWidth;
		screenHeight = MainMenu.gameHeight;
	}

	/**
	 * Falls back to the generic level word plus a one-based number when no per-level name is
	 * localized, so level 6 shows as level 7.
	 */
	private final String getLevelName(int level) {
		String name;
		if ((name = display.getLocalized("M_LOC_" + level)) == null || name.length() == 0) {
			name = display.getLocalized("G_LEVEL") + " " + (level + 1);
		}
		return name;
	}

	/**
	 * Dialog, map and selector states return without touching the board. In play, pausing freezes
	 * the balls into the buffer, redraws the card without its numbers so they are hidden, and
	 * saves the level score if it beats the best. Resuming shifts levelStartTime by the paused
	 * span so the level time leaves it out: a 5000 ms pause moves the start 5000 ms later.
	 */
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		if (!paused && gameState != 23010805) {
			startTheme();
		} else if (paused) {
			musicStarted = false;
		}
		System.out.println("PAUSE " + paused + " gameState is: " + gameState + " balls_rendered_offscreen:" + ballsOffscreen
				+ " were_balls_offscreen:" + wereBallsOffscreen);
		switch (gameState) {
			case 4:
			case 5:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 23010805:
			case 23010806:
				return;
			default:
				{
					if (paused) {
						pauseStartTime = System.currentTimeMillis();
						int levelScore = score - startScore;
						wereBallsOffscreen = ballsOffscreen;
						if (!ballsOffscreen) {
							freezeBalls();
						}
						drawBoard(false);
						// Saves the level's best score at pause time too, not only when
						// recordScore runs after the level ends.
						if (levelScore > levelScores[levelCell[0]][levelCell[1]][0]) {
							levelScores[levelCell[0]][levelCell[1]][0] = levelScore;
							saveHighScores();
						}
						return;
					}
					// Fresh Graphics objects are fetched for both buffers before anything is
					// repainted into them.
					pathGraphics = pathImage.getGraphics();
					boardGraphics = boardImage.getGraphics();
					long pausedFor = System.currentTimeMillis() - pauseStartTime;
					levelStartTime += pausedFor;
					// resumeAnimations puts the backdrop, card and preview back and makes the
					// balls visible again.
					resumeAnimations();
					drawBoard(true);
					if (gameState == 23010805) {
						drawBoard(false);
					}
					return;
				}
		}
	}

	// side 2 is the left soft key hint, anything else the right one
	private void showHint(int side, String text) {
		if (side == 2) {
			leftHintText.setText(text);
			// An empty text only updates the label and paints nothing, so the old hint pixels stay
			// in the buffer until something repaints that corner.
			if (text.length() > 0) {
				// Paints the patterned backdrop first, then the label, then the border over both,
				// all into the bottom-left hint box.
				fillPattern(boardGraphics, new int[]{0, GameCanvas.viewHeight - hintHeight, hintWidth, hintHeight});
				leftHintGroup.paintIfVisible(0, 0, boardGraphics);
				hintBorder.paint(boardGraphics, 0, GameCanvas.viewHeight - hintHeight);
			}
		} else {
			rightHintText.setText(text);
			if (text.length() > 0) {
				fillPattern(boardGraphics, new int[]{GameCanvas.viewWidth - hintWidth, GameCanvas.viewHeight - hintHeight, hintWidth, hintHeight});
				rightHintGroup.paintIfVisible(0, 0, boardGraphics);
				hintBorder.paint(boardGraphics, GameCanvas.viewWidth - hintWidth, GameCanvas.viewHeight - hintHeight);
			}
		}
	}

	/**
	 * Builds the fonts, styles, animations, text labels, image pool and the full-screen board
	 * buffer, then places the board, title, score and cursor sprites. show and continueGame call
	 * it before anything is drawn. pathSegments is reset to 15 here, and later advanceDifficulty
	 * loops apply the per-level changes on top.
	 */
	private void createWidgets() {
		pathSegments = 15;
		pathStep = GameCanvas.intToFixed(pathSegments);
		try {
			if (false) {
				throw (IOException) null;
			}
			if ("/MaxxiBold20px.gfnt".equals("")) {
				titleFont = display.getFont();
			} else {
				titleFont = new BitmapFont("/MaxxiBold20px.gfnt");
			}
			titleFontStyle = new PackedFlags(scoreTextColor, 3, 34, 32767);
			labelFont = titleFont;
			labelStyle = new PackedFlags(-1, 3, 34, 32767);
			gameFont = display.getGameFont();
			dialogStyle = new PackedFlags(messageTextColor, 3, 58, GameCanvas.viewWidth - GameCanvas.viewWidth / 4);
			panelStyle = new PackedFlags(messageTextColor, 3, 58, levelPanelWidth);
			hintFont = gameFont;
			hintStyle = new PackedFlags(-1, 3, 34, 0);
		} catch (IOException e) {
			titleFont = null;
			e.printStackTrace();
		}
		// Full-view buffer that boardActor shows at depth 0, the lowest depth set in this class.
		boardImage = GameCanvas.createBlankImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
		boardGraphics = boardImage.getGraphics();
		boardBufferAnimation = new Animation(boardImage);
		Image image = loadBlastImage();
		blockAnimation = new Animation(image, 0, 0, blockWidth, blockHeight, 10, 15, 5);
		blockAnimation.pause();
		boardFrame = new Animation(image, 0, boardSpriteY, boardWidth, boardHeight, 1);
		cursorAnimation = new Animation(image, 0, cursorSpriteY, cursorWidth, cursorHeight, 4);
		burstAnimation = new Animation(image, 0, burstSpriteY, burstWidth, burstHeight, 4);
		bingoFlash = new Animation(image, 0, edgeSpriteY, edgeWidth, edgeHeight, 5);
		// For gridSize 12, 24 and 48 the overlay is five blank RectShape frames instead of a
		// second sheet row. checkMatch pairs frame selectedCol from each animation to make a flash
		// sprite, so on those sizes the edge image alternates with a blank frame.
		if (gridSize != 12 && gridSize != 24 && gridSize != 48) {
			bingoFlashOverlay = new Animation(image, 0, edgeSpriteY + edgeHeight, edgeWidth, edgeHeight, 5);
		} else {
			bingoFlashOverlay = new Animation((byte) 0);
			for (int i = 0; i < 5; i++) {
				bingoFlashOverlay.addFrame(new RectShape());
			}
		}
		holeAnimation = new Animation(image, holeSpriteX, 0, holeWidth, holeHeight, 4, 16, 127);
		holeAnimation.setPlayMode(1);
		holeAnimation.setFrameDelay(2);
		new Animation(image, iconSpriteX, iconSpriteY, iconWidth, iconHeight, 1);
		levelMarkerAnimation = new Animation(image, levelMarkerSpriteX, levelMarkerSpriteY, levelMarkerWidth, levelMarkerHeight, 3, 15, 127);
		levelMarkerAnimation.setFrameDelay(2);
		obstacleAnimation = new Animation(image, 0, obstacleSpriteY, obstacleWidth, obstacleHeight, 4);
		obstacleAnimation.setPlayMode(1);
		obstacleAnimation.setFrameDelay(2);
		// Sets the bounds to a square one block wide, centred on the sprite origin, instead of the
		// full frame size.
		obstacleAnimation.setBounds(new int[]{0 - blockWidth / 2, 0 - blockWidth / 2, blockWidth, blockWidth});
		patternAnimation = new Animation(image, patternSpriteX, patternSpriteY, patternWidth, patternHeight, 3, 16, 127);
		titleText = new TextLabel(labelFont, labelStyle, display.getLocalized("G_LEVEL"), null);
		scoreText = new TextLabel(labelFont, labelStyle, padNumber(0, 7), null);
		cellTexts = new TextLabel[5][5];
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				// Seven-character placeholder text; dealTiles replaces it with each cell's number.
				cellTexts[col][row] = new TextLabel(labelFont, labelStyle, "0000000", null);
			}
		}
		usedImages = new Vector();
		freeImages = new Vector();
		// Pool of 40 blank images, as many as there are path slots.
		for (int i = 0; i < 40; i++) {
			Image pooled = GameCanvas.createBlankImage(pooledImageWidth, pooledImageHeight);
			freeImages.addElement(pooled);
		}
		RectShape cellFrame;
		(cellFrame = new RectShape(0, 0, cellWidth + cellGapX, cellHeight + cellGapY)).filled = false;
		new Animation(cellFrame);
		hintBorder = new RectShape(0, 0, hintWidth - 1, hintHeight - 1);
		hintBorder.setColor(GameCanvas.borderColor);
		hintBorder.filled = false;
		int hintShift;
		// Small upward nudge, in pixels, for the hint labels on some profiles.
		switch (gridSize) {
			case 8:
				hintShift = 0;
				break;
			case 12:
				hintShift = -1;
				break;
			case 36:
				hintShift = -6;
				break;
			default:
				hintShift = -4;
				break;
		}
		leftHintText = new TextLabel(hintFont, hintStyle, "", null);
		leftHintGroup = new WidgetGroup();
		Sprite leftHint;
		(leftHint = new Sprite(new Animation(leftHintText))).position[0] = hintWidth / 2;
		// Each hint label is centred in its hintWidth box at its screen edge and bottom-aligned
		// just above the screen bottom.
		leftHint.setBottom(screenHeight + hintShift);
		leftHintGroup.addLayer(leftHint);
		rightHintText = new TextLabel(hintFont, hintStyle, "", null);
		rightHintGroup = new WidgetGroup();
		Sprite rightHint;
		(rightHint = new Sprite(new Animation(rightHintText))).position[0] = screenWidth - hintWidth / 2;
		rightHint.setBottom(screenHeight + hintShift);
		rightHintGroup.addLayer(rightHint);
		boardActor = new Sprite(boardBufferAnimation);
		boardActor.setTop(0);
		boardActor.position[0] = screenWidth / 2;
		boardActor.depth = 0;
		addLayer(boardActor);
		// Runs only while gameMode still has its starting value 3, so the splash appears behind
		// the first mode-choice dialog.
		if (gameMode == 3) {
			try {
				new Animation(GameCanvas.loadImage(MainMenu.splashFile)).paint(boardGraphics, screenWidth / 2, screenHeight / 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		titleActor = new Sprite(new Animation(titleText));
		titleActor.setTop(titleTop);
		titleActor.position[0] = boardWidth / 2;
		scoreActor = new Sprite(new Animation(scoreText));
		scoreActor.setTop(scoreTop);
		scoreActor.position[0] = boardWidth / 2;
		cursorActor = new Sprite(cursorAnimation);
		// Tag 9 routes the cursor's timer events to onSpriteEvent, where event 2 opens the
		// level-complete summary and event 5 the game over dialog.
		cursorActor.timers[2] = 9;
		cursorActor.listener = this;
		// The cursor stays hidden until startNewRound shows it.
		cursorActor.makeInvisible();
		addLayer(cursorActor);
		boardOrigin = new int[2];
		tileGrid = new int[5][5];
		ballOrder = new int[90];
		levelCell = new int[]{0, 0};
		setupMapPositions();
	}

	/**
	 * Sets marker positions for the six sizes that have map art. For 24 and 48, every y is then
	 * raised by 2 and 4 pixels respectively.
	 */
	private void setupMapPositions() {
		mapPositions = new int[5][][];
		switch (gridSize) {
			case 8:
				mapPositions[0] = new int[][]{{25, 28}, {38, 33}, {46, 35}, {55, 34}, {63, 33}};
				mapPositions[1] = new int[][]{{68, 45}, {86, 56}, {78, 55}, {69, 53}, {60, 52}};
				mapPositions[2] = new int[][]{{21, 66}, {41, 76}, {49, 77}, {58, 77}, {66, 76}};
				mapPositions[3] = new int[][]{{71, 91}, {83, 100}, {74, 101}, {65, 100}, {57, 100}};
				mapPositions[4] = new int[][]{{24, 109}, {71, 116}, {80, 117}, {89, 118}, {97, 120}};
				break;
			case 12:
				mapPositions[0] = new int[][]{{35, 52}, {56, 61}, {68, 62}, {79, 60}, {91, 59}};
				mapPositions[1] = new int[][]{{94, 76}, {124, 87}, {110, 91}, {95, 88}, {79, 86}};
				mapPositions[2] = new int[][]{{30, 105}, {54, 118}, {65, 122}, {77, 121}, {88, 120}};
				mapPositions[3] = new int[][]{{97, 140}, {118, 152}, {106, 154}, {95, 154}, {79, 154}};
				mapPositions[4] = new int[][]{{34, 166}, {76, 179}, {95, 176}, {115, 178}, {138, 182}};
				break;
			case 18:
				mapPositions[0] = new int[][]{{48, 68}, {81, 80}, {97, 79}, {113, 77}, {129, 76}};
				mapPositions[1] = new int[][]{{128, 98}, {165, 116}, {150, 117}, {134, 114}, {111, 111}};
				mapPositions[2] = new int[][]{{41, 136}, {73, 152}, {88, 157}, {104, 156}, {120, 154}};
				mapPositions[3] = new int[][]{{132, 181}, {164, 193}, {150, 198}, {128, 198}, {107, 198}};
				mapPositions[4] = new int[][]{{47, 214}, {102, 230}, {129, 227}, {156, 229}, {188, 234}};
				break;
			case 24:
				mapPositions[0] = new int[][]{{71, 103}, {116, 120}, {138, 121}, {161, 119}, {185, 116}};
				mapPositions[1] = new int[][]{{188, 149}, {247, 171}, {223, 178}, {193, 172}, {161, 168}};
				mapPositions[2] = new int[][]{{61, 205}, {111, 232}, {133, 237}, {157, 236}, {179, 232}};
				mapPositions[3] = new int[][]{{194, 272}, {239, 293}, {216, 299}, {193, 298}, {161, 298}};
				mapPositions[4] = new int[][]{{69, 322}, {154, 345}, {191, 340}, {233, 344}, {279, 352}};
				break;
			case 36:
				mapPositions[0] = new int[][]{{96, 136}, {162, 160}, {194, 158}, {226, 154}, {258, 152}};
				mapPositions[1] = new int[][]{{256, 196}, {330, 232}, {300, 234}, {268, 228}, {222, 222}};
				mapPositions[2] = new int[][]{{82, 272}, {146, 304}, {176, 314}, {208, 312}, {240, 308}};
				mapPositions[3] = new int[][]{{264, 362}, {328, 386}, {300, 396}, {256, 396}, {214, 396}};
				mapPositions[4] = new int[][]{{94, 428}, {204, 460}, {258, 454}, {312, 458}, {376, 468}};
				break;
			case 48:
				mapPositions[0] = new int[][]{{142, 206}, {232, 240}, {276, 242}, {322, 238}, {370, 232}};
				mapPositions[1] = new int[][]{{376, 298}, {494, 342}, {446, 356}, {386, 344}, {322, 336}};
				mapPositions[2] = new int[][]{{122, 410}, {222, 464}, {266, 474}, {314, 472}, {358, 464}};
				mapPositions[3] = new int[][]{{388, 544}, {478, 586}, {432, 598}, {386, 596}, {322, 596}};
				mapPositions[4] = new int[][]{{138, 644}, {308, 690}, {382, 680}, {466, 688}, {558, 704}};
				break;
			default:
				break;
		}
		if (gridSize == 24) {
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 5; col++) {
					mapPositions[row][col][1] -= 2;
				}
			}
			return;
		}
		if (gridSize == 48) {
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 5; col++) {
					mapPositions[row][col][1] -= 4;
				}
			}
		}
	}

	/**
	 * Copies the round's static backdrop over the board buffer and draws the first hole frame at
	 * the exit. Before the first round, with no pathActor yet, it does nothing.
	 */
	private void restoreBackdrop() {
		if (pathActor != null) {
			pathActor.paintIfVisible(0, 0, boardGraphics);
			holeAnimation.setFrameIndex(0);
			if (pathPoints != null) {
				holeAnimation.paint(boardGraphics, pathPoints[pathPoints.length - 1][0], pathPoints[pathPoints.length - 1][1]);
			}
		}
	}

	/**
	 * Fills in 1 to 90, then swaps each position with a random one.
	 */
	private void shuffleBallOrder() {
		for (int i = 0; i < 90; i++) {
			ballOrder[i] = i + 1;
		}
		for (int i = 0; i < 90; i++) {
			int other = GameCanvas.randomInt(90);
			int t = ballOrder[i];
			ballOrder[i] = ballOrder[other];
			ballOrder[other] = t;
		}
	}

	// picks 25 numbers, each group of five drawn from a window of slotSpread numbers
	private void dealTiles() {
		// Works on a copy, so ballOrder itself stays whole for drawing balls.
		Vector numbers = new Vector();
		for (int i = 0; i < ballOrder.length; i++) {
			numbers.addElement(new Integer(ballOrder[i]));
		}
		int[] dealt = new int[25];
		int base = 0;
		int count = 0;
		while (count < 25) {
			for (int group = 0; group < 5 && count < 25; group++) {
				// Each group picks from the first slotSpread unused entries after base, and the
				// entries left over in that window are then skipped by raising base. With
				// slotSpread 10, the first group takes 5 of entries 0 to 9; the five left over sit
				// at 0 to 4, base becomes 5, and the next group picks from the next ten.
				int remaining = slotSpread;
				for (int j = 0; j < 5 && count < 25; count++, j++) {
					int index = base + GameCanvas.randomInt(remaining);
					dealt[count] = ((Integer) numbers.elementAt(index)).intValue();
					remaining--;
					numbers.removeElementAt(index);
				}
				base += remaining;
			}
		}
		// Swapping mixes the five groups so that no column or row corresponds to a single window.
		for (int i = 0; i < 25; i++) {
			int other = GameCanvas.randomInt(25);
			int t = dealt[i];
			dealt[i] = dealt[other];
			dealt[other] = t;
		}
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				tileGrid[col][row] = dealt[col * 5 + row];
				cellTexts[col][row].setText(padNumber(tileGrid[col][row], 2));
			}
		}
		// The centre is the free square, and its zero counts as marked in every line check.
		tileGrid[2][2] = 0;
		cellTexts[2][2].setText("");
	}

	/**
	 * Cuts the 25 tile animations for the current map row from "l<row>.png" and its optional "x"
	 * sheet, so all five levels of an area share tiles. Index 0 is the exit, 1 an obstacle base, 2
	 * to 11 pieces from the path rows, 12 a decoration, and 13 and 14 side fillers. Any failure
	 * yields 25 empty animations, so the level still builds with blank tiles.
	 */
	private Animation[] loadTileImages() {
		Animation[] tiles;
		try {
			Image image = GameCanvas.loadImage("l" + levelCell[1] % 5 + ".png");
			tiles = new Animation[25];
			backgroundTile = new Animation(image, 0, 0, backgroundTileWidth, backgroundTileHeight, 1);
			tiles[0] = new Animation(image, exitSpriteX, 0, exitWidth, exitHeight, 1);
			// The smallest profile has no obstacle base and no large path pieces, so those entries
			// stay null there.
			if (gridSize > 8) {
				tiles[1] = new Animation(image, obstacleBaseX, obstacleBaseY, obstacleBaseWidth, obstacleBaseHeight, 1);
			}
			tiles[2] = new Animation(image, 0, pathSpriteY, pathTileWidth, pathTileHeight, 1);
			tiles[3] = new Animation(image, pathTileWidth, pathSpriteY, pathTileWidth, pathTileHeight, 1);
			tiles[4] = new Animation(image, pathTileWidth << 1, pathSpriteY, pathTileWidth, pathTileHeight, 1);
			tiles[5] = new Animation(image, pathTileWidth * 3, pathSpriteY, pathTileWidth, pathTileHeight, 1);
			tiles[6] = new Animation(image, pathTileWidth << 2, pathSpriteY, pathTileWidth, pathTileHeight, 1);
			tiles[7] = new Animation(image, pathTileWidth * 5, pathSpriteY, pathTileWidth, pathTileHeight, 1);
			if (gridSize > 8) {
				tiles[8] = new Animation(image, 0, pathSpriteY + pathTileWidth, pathTileWidth << 1, pathTileHeight << 1, 1);
			}
			if (gridSize > 8) {
				tiles[9] = new Animation(image, pathTileWidth << 1, pathSpriteY + pathTileWidth, pathTileWidth << 1, pathTileHeight << 1, 1);
			}
			if (gridSize > 8) {
				tiles[10] = new Animation(image, pathTileWidth << 2, pathSpriteY + pathTileWidth, pathTileWidth << 1, pathTileHeight << 1, 1);
			}
			if (gridSize > 8) {
				tiles[11] = new Animation(image, pathTileWidth * 6, pathSpriteY + pathTileWidth, pathTileWidth << 1, pathTileHeight << 1, 1);
			}
			tiles[12] = new Animation(image, backgroundTileWidth, exitHeight, decorWidth, decorHeight, 1);
			if (gridSize > 8) {
				tiles[15] = new Animation(image, backgroundTileWidth + decorWidth, pathSpriteY - (gridSize << 1), gridSize << 1, gridSize, 1);
				tiles[16] = new Animation(image, backgroundTileWidth + decorWidth, pathSpriteY - gridSize, gridSize << 1, gridSize, 1);
				tiles[17] = new Animation(image, backgroundTileWidth + decorWidth + (gridSize << 1), pathSpriteY - (gridSize << 1), pathTileWidth, gridSize << 1, 1);
				tiles[18] = new Animation(image, backgroundTileWidth + decorWidth + (gridSize << 1) + pathTileWidth, pathSpriteY - (gridSize << 1), gridSize, gridSize, 1);
				tiles[19] = new Animation(image, backgroundTileWidth + decorWidth + (gridSize << 1) + pathTileWidth, pathSpriteY - gridSize, gridSize, gridSize, 1);
				tiles[20] = new Animation(image, obstacleBaseX, obstacleBaseY + obstacleBaseHeight, gridSize << 1, gridSize, 1);
				tiles[21] = new Animation(image, obstacleBaseX + obstacleBaseWidth, 0, gridSize, gridSize << 1, 1);
				tiles[22] = new Animation(image, obstacleBaseX + obstacleBaseWidth, gridSize << 1, gridSize, gridSize << 1, 1);
				tiles[23] = new Animation(image, pathTileWidth * 6, pathSpriteY, pathTileWidth, pathTileWidth, 1);
				tiles[24] = new Animation(image, pathTileWidth * 7, pathSpriteY, pathTileWidth, pathTileWidth, 1);
			} else {
				tiles[15] = new Animation(image, 68, 30, 24, 12, 1);
				tiles[16] = new Animation(image, 76, 6, 24, 12, 1);
				tiles[17] = new Animation(image, 100, 6, 24, 12, 1);
				tiles[18] = new Animation(image, 92, 18, 20, 24, 1);
				tiles[19] = new Animation(image, 112, 18, 12, 12, 1);
				tiles[20] = new Animation(image, 112, 30, 12, 12, 1);
				tiles[21] = new Animation(image, 86, 42, 20, 20, 1);
				tiles[22] = new Animation(image, 106, 42, 20, 20, 1);
				tiles[23] = new Animation();
				tiles[24] = new Animation();
			}
			Image sideImage = GameCanvas.loadImage("l" + levelCell[1] % 5 + "x.png");
			// A missing or unreadable side sheet leaves the two side filler tiles blank.
			if (sideImage == null) {
				tiles[13] = new Animation();
				tiles[14] = new Animation();
			} else {
				try {
					tiles[13] = new Animation(sideImage, 0, 0, sideTileWidth, sideTileHeight, 1);
					tiles[14] = new Animation(sideImage, sideTileWidth, 0, sideTileWidth, sideTileHeight, 1);
				} catch (Exception e) {
					tiles[13] = new Animation();
					tiles[14] = new Animation();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			tiles = new Animation[25];
			for (int i = 0; i < 25; i++) {
				tiles[i] = new Animation();
			}
		}
		return tiles;
	}

	/**
	 * Paints a full-screen background from backgroundTile, then every tile sprite from buildLevel
	 * through one group. tileSprites is dropped afterwards, so this runs once per round after
	 * buildLevel. Column and row counts round down and add one tile: a 240-pixel width with
	 * 108-pixel tiles gives 3 columns.
	 */
	private void drawBackground() {
		// A solid fill goes underneath so any gap the tiles leave is covered.
		boardGraphics.setColor(255, 0, 0);
		boardGraphics.fillRect(0, 0, screenWidth, screenHeight);
		int x = 0;
		int y = 0;
		int columns = screenWidth / backgroundTileWidth + 1;
		int rows = screenHeight / backgroundTileWidth + 1;
		Sprite tile = new Sprite(backgroundTile);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				tile.setLeft(x);
				tile.setTop(y);
				tile.paintIfVisible(0, 0, boardGraphics);
				x += backgroundTileWidth;
			}
			x = 0;
			y += backgroundTileWidth;
		}
		WidgetGroup group = new WidgetGroup();
		for (int i = 0; i < 25; i++) {
			if (tileSprites[i] != null) {
				Enumeration enumeration = tileSprites[i].elements();
				while (enumeration.hasMoreElements()) {
					group.addLayer((Sprite) enumeration.nextElement());
				}
			}
		}
		group.paintIfVisible(0, 0, boardGraphics);
		tileSprites = null;
	}

	/**
	 * Clips to the strip above the grid so only the title part of the frame and the title text are
	 * repainted, then restores the full-view clip.
	 */
	private void drawTitle() {
		boardGraphics.setClip(boardOrigin[0], boardOrigin[1], boardWidth, gridTop);
		boardFrame.paint(boardGraphics, boardOrigin[0] + boardWidth / 2, boardOrigin[1] + boardHeight / 2);
		titleActor.paintIfVisible(boardOrigin[0], boardOrigin[1], boardGraphics);
		boardGraphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
	}

	/**
	 * Repaints the frame, title and score at boardOrigin and, when drawNumbers is set, every card
	 * label at its cell centre. Passing false hides the numbers, as setPaused does. It ends by
	 * re-placing the cursor.
	 */
	private void drawBoard(boolean drawNumbers) {
		int x = boardOrigin[0];
		int y = boardOrigin[1];
		boardFrame.paint(boardGraphics, x + boardWidth / 2, y + boardHeight / 2);
		titleActor.paintIfVisible(x, y, boardGraphics);
		scoreActor.paintIfVisible(x, y, boardGraphics);
		// Each label's x is its cell centre: gridLeft plus half a cell, advancing one cell plus
		// gap per column.
		int textX = gridLeft + cellWidth / 2;
		int textY = gridTop;
		int savedCol = selectedCol;
		int savedRow = selectedRow;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				if (drawNumbers) {
					cellTexts[col][row].paint(boardGraphics, textX + x, textY + y);
				}
				textX += cellWidth + cellGapX;
			}
			textX = gridLeft + cellWidth / 2;
			textY += cellHeight + cellGapY;
		}
		selectedCol = savedCol;
		selectedRow = savedRow;
		updateCursorPosition();
	}

	/**
	 * Hands out the most recently freed image; the pool must not be empty.
	 */
	public final Image borrowImage() {
		Image image = (Image) freeImages.elementAt(freeImages.size() - 1);
		freeImages.removeElementAt(freeImages.size() - 1);
		usedImages.addElement(image);
		return image;
	}

	/**
	 * A null argument is ignored.
	 */
	public final void returnImage(Image image) {
		if (image != null) {
			usedImages.removeElement(image);
			freeImages.addElement(image);
		}
	}

	/**
	 * Calls draw on every child sprite tagged 2, cast to MovingSprite, and records that balls are
	 * now drawn into the buffer; resumeAnimations undoes this.
	 */
	private void freezeBalls() {
		for (Sprite s = getFirstChild(); s != null; s = s.nextSibling) {
			if (s.timers[2] == 2) {
				((MovingSprite) s).draw();
			}
		}
		ballsOffscreen = true;
	}

	/**
	 * Reverses freezeBalls: the backdrop and card are repainted, the preview is drawn again, and
	 * every ball in a slot is made visible.
	 */
	private void resumeAnimations() {
		restoreBackdrop();
		drawBoard(true);
		if (nextBall != null) {
			nextBall.draw();
		}
		for (int i = 0; i < activeBalls.length; i++) {
			if (activeBalls[i] != null) {
				activeBalls[i].makeVisible();
			}
		}
		ballsOffscreen = false;
	}

	/**
	 * Entry point: builds all widgets, offers the two modes on the soft-key hints, and waits in
	 * state 10 for onGameKey to choose. The prompt sits three grid units above the screen bottom,
	 * or two on the 12 and 18 profiles.
	 */
	public final void show() {
		currentLevel = 0;
		createWidgets();
		showHint(2, display.getLocalized("M_TIME_TRIAL"));
		showHint(5, display.getLocalized("M_ADVENTURE"));
		dialogGroup = new WidgetGroup();
		TextLabel label = new TextLabel(gameFont, dialogStyle, display.getLocalized("M_CHOOSE_GAME_MODE"), null);
		Sprite s;
		(s = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
		if (gridSize != 12 && gridSize != 18) {
			s.position[1] = GameCanvas.viewHeight - gridSize * 3;
		} else {
			s.position[1] = GameCanvas.viewHeight - (gridSize << 1);
		}
		dialogGroup.addLayer(s);
		addLayer(dialogGroup);
		gameState = 10;
	}

	/**
	 * Draws the marker for one level as a disc plus outline, with diameter gridSize / 3 (8 pixels
	 * for gridSize 24). It leaves markerX and markerY at that level's map spot, and callers move
	 * levelActor there afterwards.
	 */
	private final void drawLevelMarker(int level) {
		setLevelIndex(level);
		markerX = mapPositions[levelCell[1]][levelCell[0]][0];
		markerY = mapPositions[levelCell[1]][levelCell[0]][1];
		int size = gridSize / 3;
		ArcShape fill;
		(fill = new ArcShape(0 - size / 2, 0 - size / 2, size, size)).setColor(markerFillColor);
		Animation marker = new Animation(fill);
		RectShape outline;
		(outline = new ArcShape(0 - size / 2, 0 - size / 2, size, size)).setColor(markerOutlineColor);
		outline.filled = false;
		marker.addFrame(outline);
		marker.setFrameIndex(0);
		marker.paint(boardGraphics, markerX + centerX + mapOffsetX, markerY + mapOffsetY);
		marker.setFrameIndex(1);
		marker.paint(boardGraphics, markerX + centerX + mapOffsetX, markerY + mapOffsetY);
	}

	/**
	 * Clears the hint boxes, blacks out the buffer and centres map.png on screen; the offsets turn
	 * negative when the map is bigger than the view. If loading fails, the offsets stay zero and
	 * mapHeight keeps its old value.
	 */
	private void drawMap() {
		showHint(2, "");
		showHint(5, "");
		mapOffsetY = 0;
		mapOffsetX = 0;
		try {
			boardGraphics.setColor(0, 0, 0);
			boardGraphics.fillRect(0, 0, screenWidth, screenHeight);
			Image map = GameCanvas.loadImage("map.png");
			mapOffsetY = (GameCanvas.viewHeight - map.getHeight()) / 2;
			mapOffsetX = (GameCanvas.viewWidth - map.getWidth()) / 2;
			mapHeight = map.getHeight();
			boardGraphics.drawImage(map, centerX + mapOffsetX, mapOffsetY, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 12 waits for either a key, handled in onGameKey, or the marker's timer event tagged
	 * 14; both close the map and start the round.
	 */
	private final void awaitRoundStart() {
		gameState = 12;
		levelActor.timers[2] = 14;
		levelActor.setListenerTimer(100, (byte) 6);
		levelActor.listener = this;
	}

	/**
	 * Adds the area caption just under the map, pulled up to stay on screen; setLevelMessage
	 * replaces its placeholder text at once.
	 */
	private final void showLevelIntro(int level) {
		System.out.println("Hello, world!");
		messageText = new TextLabel(gameFont, display.getTextLayout(), "hello, world!", null);
		messageActor = new Sprite(new Animation(messageText));
		messageActor.setTop(mapOffsetY + mapHeight);
		messageActor.position[0] = GameCanvas.viewWidth / 2;
		if (messageActor.getBottom() > GameCanvas.viewHeight) {
			messageActor.setBottom(GameCanvas.viewHeight);
		}
		addLayer(messageActor);
		setLevelMessage(level);
	}

	/**
	 * Shows the adventure map before a level: markers for every earlier level are drawn and
	 * levelActor is placed on the last one. For level 0 it waits at once. Otherwise tag 12 makes
	 * onSpriteEvent draw the new level's marker, hop the actor onto it and then wait.
	 */
	private void startLevel() {
		startTheme();
		drawMap();
		System.out.println("Multi_Lingual is true");
		showLevelIntro(currentLevel);
		int level = 0;
		drawLevelMarker(0);
		for (; level < currentLevel; level++) {
			drawLevelMarker(level);
		}
		levelActor = new Sprite(markerX + centerX + mapOffsetX, markerY + mapOffsetY, levelMarkerAnimation);
		addLayer(levelActor);
		if (currentLevel == 0) {
			awaitRoundStart();
			return;
		}
		gameState = 13;
		levelActor.setListenerTimer(24, (byte) 6);
		levelActor.timers[2] = 12;
		levelActor.listener = this;
	}

	/**
	 * Maps a level to its area caption in ranges 0-4, 5-9, 10-14, 15-19 and 20-23, with the exit
	 * caption for 24 and beyond; level 12 shows the third area.
	 */
	private final void setLevelMessage(int level) {
		if (level < 5) {
			messageText.setText(display.getLocalized("M_LOST_PYRAMID"));
			return;
		}
		if (level < 10) {
			messageText.setText(display.getLocalized("M_BURIED_PALACE"));
			return;
		}
		if (level < 15) {
			messageText.setText(display.getLocalized("M_DEAD_CITY"));
			return;
		}
		if (level < 20) {
			messageText.setText(display.getLocalized("M_SUNKEN_TOMB"));
			return;
		}
		if (level < 24) {
			messageText.setText(display.getLocalized("M_OVERGROWN_TEMPLE"));
			return;
		}
		messageText.setText(display.getLocalized("M_EXIT"));
	}

	/**
	 * Shows the map after loading a save. Only marker 0 is drawn first; then tag 13 with userData
	 * 0 makes onSpriteEvent draw one further marker per timer until it reaches currentLevel. For
	 * level 3 the events draw 1, 2 and 3 and then wait.
	 */
	private void resumeLevel() {
		drawMap();
		drawLevelMarker(0);
		levelActor = new Sprite(markerX + centerX + mapOffsetX, markerY + mapOffsetY, levelMarkerAnimation);
		showLevelIntro(0);
		if (currentLevel > 0) {
			gameState = 13;
			levelActor.setListenerTimer(6, (byte) 6);
			levelActor.timers[2] = 13;
			levelActor.userData = new Integer(0);
			levelActor.listener = this;
		} else {
			awaitRoundStart();
		}
		addLayer(levelActor);
	}

	/**
	 * Leaves the map: clears any clip and removes the marker and caption sprites.
	 */
	private void closeMap() {
		setClipRect((int[]) null);
		removeChild(levelActor);
		if (messageActor != null) {
			messageActor.kill();
		}
	}

	private void closeDialog() {
		showHint(2, "");
		showHint(5, "");
		dialogGroup.kill();
		dialogGroup = null;
	}

	/**
	 * Sets up the shared panel image that every cell is drawn into, and a selector grid with one
	 * row for the first area plus one per later area whose first level is unlocked. With rows 1
	 * and 3 unlocked that gives 3 rows. State 9 then sends keys to the selector.
	 */
	private void showLevelSelector() {
		startTheme();
		levelPanelImage = GameCanvas.createBlankImage(levelPanelWidth, levelPanelHeight);
		levelPanelGraphics = levelPanelImage.getGraphics();
		levelPanelAnimation = new Animation(levelPanelImage);
		int rows = 1;
		for (int row = 1; row < 5; row++) {
			if (levelUnlocked[0][row]) {
				rows++;
			}
		}
		levelSelector = new ScreenGrid(10, this, 5, rows, 0, 0, screenWidth / 2, screenHeight / 2);
		levelSelector.setOffsetX(gridSize / 3);
		levelSelector.setOffsetY(gridSize / 3);
		gameState = 9;
	}

	/**
	 * Called by the selector for each cell. It renders the level number, area, and either the
	 * level name or the locked text into the one shared panel image; unlocked levels also get
	 * their best score and any best time. It returns a group holding that image and an outline
	 * frame, and each call repaints the shared image.
	 */
	public final Sprite createCell(int id, int column, int row) {
		WidgetGroup group = new WidgetGroup();
		TextLabel numberLabel = new TextLabel(gameFont, panelStyle, String.valueOf(row * 5 + column + 1), null);
		Sprite number;
		(number = new Sprite(new Animation(numberLabel))).setBottom(0 - (gridSize << 1));
		group.addLayer(number);
		TextLabel areaLabel = new TextLabel(gameFont, panelStyle, areaNames[row], null);
		Sprite area;
		(area = new Sprite(new Animation(areaLabel))).setTop(number.getBottom() + gridSize / 4);
		group.addLayer(area);
		String name;
		if (levelUnlocked[column][row]) {
			name = getLevelName(row * 5 + column);
		} else {
			name = display.getLocalized("M_LOCKED");
		}
		TextLabel nameLabel = new TextLabel(gameFont, panelStyle, name, null);
		Sprite nameSprite;
		(nameSprite = new Sprite(new Animation(nameLabel))).setTop(gridSize / 2);
		group.addLayer(nameSprite);
		if (levelUnlocked[column][row]) {
			TextLabel scoreLabel = new TextLabel(gameFont, panelStyle,
					display.getLocalized("G_SCORE") + ": " + padNumber(levelScores[column][row][0], 7), null);
			Sprite scoreSprite;
			(scoreSprite = new Sprite(new Animation(scoreLabel))).setTop(nameSprite.getBottom() + gridSize / 4);
			group.addLayer(scoreSprite);
			if (levelScores[column][row][1] < Integer.MAX_VALUE) {
				TextLabel timeLabel = new TextLabel(gameFont, panelStyle,
						display.getLocalized("M_TIME") + ": " + levelScores[column][row][1] + "s", null);
				Sprite timeSprite;
				(timeSprite = new Sprite(new Animation(timeLabel))).setTop(scoreSprite.getBottom() + gridSize / 4);
				group.addLayer(timeSprite);
			}
		}
		int[] box;
		(box = new int[4])[0] = 0 - levelPanelWidth / 2;
		box[1] = 0 - levelPanelHeight / 2;
		box[2] = levelPanelWidth;
		box[3] = levelPanelHeight;
		// Puts the content a third of the way down the free space: a 216-pixel panel with 120
		// pixels of text starts it 32 pixels from the top.
		group.setTop((levelPanelHeight - group.getBounds()[3]) / 3);
		group.position[0] = levelPanelWidth / 2;
		fillPattern(levelPanelGraphics, new int[]{0, 0, levelPanelWidth, levelPanelHeight});
		group.paintIfVisible(0, 0, levelPanelGraphics);
		WidgetGroup cell;
		(cell = new WidgetGroup()).addLayer(new Sprite(levelPanelAnimation));
		RectShape frame;
		(frame = new RectShape(box[0], box[1], box[2], box[3])).filled = false;
		cell.addLayer(new Sprite(new Animation(frame)));
		return cell;
	}

	/**
	 * Locked levels are refused. An accepted cell blinks with a lifetime of 24 under tag 11, and
	 * onSpriteFinished then starts that level.
	 */
	public final boolean acceptSelection(int id, Sprite cell, int column, int row) {
		if (levelUnlocked[column][row]) {
			cell.setBlinkDelay(1);
			cell.setLifetime((short) 24);
			cell.timers[2] = 11;
			cell.listener = this;
			currentLevel = row * 5 + column;
			return true;
		}
		return false;
	}

	public final void resetScreen(int id) {}

	/**
	 * Sets up a fresh adventure: no score carried in, level 0.
	 */
	private void resetScore() {
		score = 0;
		startScore = 0;
		currentLevel = 0;
		setLevelIndex(currentLevel);
	}

	/**
	 * Stores a better level score and a better whole-second time for the level in levelCell, then
	 * moves startScore up to score so the next level counts from zero; 83450 ms is stored as 83.
	 * Callers must run it before levelCell moves to the next level.
	 */
	private final void recordScore() {
		int levelScore;
		if ((levelScore = score - startScore) > levelScores[levelCell[0]][levelCell[1]][0]) {
			levelScores[levelCell[0]][levelCell[1]][0] = levelScore;
		}
		startScore = score;
		if (levelTime / 1000L < levelScores[levelCell[0]][levelCell[1]][1]) {
			levelScores[levelCell[0]][levelCell[1]][1] = (int) levelTime / 1000;
		}
		saveHighScores();
	}

	/**
	 * Takes every ball and the hole out of the scene without bursting them.
	 */
	private final void clearBalls() {
		for (int i = 0; i < activeBalls.length; i++) {
			if (activeBalls[i] != null) {
				removeChild(activeBalls[i]);
			}
		}
		removeChild(holeActor);
	}

	/**
	 * Order matters here. The tile groups and obstacle list must exist before buildLevel fills
	 * them, and buildPaths needs the waypoints. drawBackground consumes the tile groups into
	 * boardImage, and that image plus the obstacles is then copied into pathImage as the backdrop
	 * restoreBackdrop reuses. Counters are reset, a fresh card is dealt and the first ball is
	 * spawned before the opening scroll starts in state 1.
	 */
	private void startNewRound() {
		startTheme();
		setLevelIndex(currentLevel);
		slideStep = 0;
		tileSprites = new Vector[25];
		obstacles = new Vector();
		missPenalty = 7;
		spawnCounter = 0;
		Animation[] tiles = loadTileImages();
		buildLevel(currentLevel, tiles);
		buildPaths();
		drawBackground();
		System.gc();
		// The backdrop buffer is created once and reused by later rounds.
		if (pathImage == null) {
			pathImage = GameCanvas.createBlankImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
			pathGraphics = pathImage.getGraphics();
			pathBufferAnimation = new Animation(pathImage);
			pathActor = new Sprite(pathBufferAnimation);
			pathActor.setTop(0);
			pathActor.position[0] = screenWidth / 2;
			pathActor.setAnimation(pathBufferAnimation);
		}
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		pathGraphics.drawImage(boardImage, 0, 0, 20);
		Enumeration enumeration = obstacles.elements();
		while (enumeration.hasMoreElements()) {
			((Sprite) enumeration.nextElement()).paintIfVisible(0, 0, pathGraphics);
		}
		activeBalls = new MovingSprite[pathPoints.length];
		nextBall = null;
		ballCount = 0;
		queueIndex = 0;
		scrollSteps = 0;
		scrollingCount = 0;
		ballsOffscreen = false;
		gameState = 2;
		selectedCol = 2;
		selectedRow = 2;
		levelLabel = getLevelName(levelCell[1] * 5 + levelCell[0]);
		titleText.setText(levelLabel);
		shuffleBallOrder();
		dealTiles();
		restoreBackdrop();
		drawBoard(true);
		addScore(0);
		spawnBall();
		updateCursorPosition();
		// The hole sits on the last of the 40 waypoints and is shown only when the chain is long,
		// as updateGame decides.
		holeActor = new Sprite(pathPoints[39][0], pathPoints[39][1], holeAnimation);
		holeActor.depth = 12;
		addLayer(holeActor);
		holeActor.makeInvisible();
		cursorActor.makeVisible();
		// Brings the first balls in before play begins.
		startScroll(openingScrollSteps);
		levelStartTime = System.currentTimeMillis();
		backgroundTile = null;
	}

	/**
	 * Applies one level's worth of difficulty and is replayed once per level when jumping ahead.
	 * Levels 1, 6, 11 and so on take one sub-step off the creep (down to 10) and shorten
	 * spawnInterval (down to 5). Levels 2, 7, 12 and so on widen slotSpread up to 18. Starting
	 * from 15, 20 and 10, going from level 0 to 7 yields pathSegments 13, spawnInterval 18 and
	 * slotSpread 12.
	 */
	private final void advanceDifficulty() {
		if (currentLevel == 0) {
			return;
		}
		switch (currentLevel % 5) {
			case 1:
				if (pathSegments > 10) {
					pathSegments--;
					pathStep = GameCanvas.intToFixed(pathSegments);
				}
				if (spawnInterval > 5) {
					spawnInterval--;
					return;
				}
				break;
			case 2:
				if (slotSpread < 18) {
					slotSpread++;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Splits a level into map row and column: 13 becomes row 2, column 3. Negative levels clamp to
	 * level 0.
	 */
	private void setLevelIndex(int level) {
		if (level < 0) {
			level = 0;
		}
		levelCell[1] = level / 5;
		levelCell[0] = level - levelCell[1] * 5;
	}

	// precomputes pathSegments interpolated positions between neighbouring path points
	private void buildPaths() {
		pathTable = new int[pathSegments][pathPoints.length][2];
		pathSlots = pathTable[0];
		int[] from = new int[2];
		int[] to = new int[2];
		int[] step = new int[2];
		// For each neighbouring pair, step is the offset divided by pathSegments in fixed point,
		// and row s gets the point s steps along. From x 10 to 40 with 15 segments each step is 2,
		// so row 5 holds 20.
		for (int i = 0; i < pathPoints.length - 1; i++) {
			from[0] = GameCanvas.intToFixed(pathPoints[i][0]);
			from[1] = GameCanvas.intToFixed(pathPoints[i][1]);
			to[0] = GameCanvas.intToFixed(pathPoints[i + 1][0]);
			to[1] = GameCanvas.intToFixed(pathPoints[i + 1][1]);
			int[] delta = GameCanvas.subtractArrays(to, from);
			step[0] = GameCanvas.fixedDiv(delta[0], pathStep);
			step[1] = GameCanvas.fixedDiv(delta[1], pathStep);
			for (int segment = 0; segment < pathSegments; segment++) {
				pathTable[segment][i][0] = GameCanvas.fixedToInt(from[0]);
				pathTable[segment][i][1] = GameCanvas.fixedToInt(from[1]);
				from[0] += step[0];
				from[1] += step[1];
			}
		}
		// The last waypoint has no successor, so every row keeps it at its exact position.
		for (int segment = 0; segment < pathSegments; segment++) {
			pathTable[segment][pathPoints.length - 1][0] = pathPoints[pathPoints.length - 1][0];
			pathTable[segment][pathPoints.length - 1][1] = pathPoints[pathPoints.length - 1][1];
		}
	}

	/**
	 * Computes the centre of the selected cell: with gridSize 24, boardOrigin x 100 and column 2,
	 * x is 100 + 17 + 2 * 28 + 13 = 186.
	 */
	private void updateCursorPosition() {
		int halfWidth = cellWidth / 2;
		int stepX = cellWidth + cellGapX;
		int halfHeight = cellHeight / 2;
		int stepY = cellHeight + cellGapY;
		cursorActor.position[0] = boardOrigin[0] + cursorOffsetX + selectedCol * stepX + halfWidth;
		cursorActor.position[1] = boardOrigin[1] + cursorOffsetY + selectedRow * stepY + halfHeight;
	}

	/**
	 * Promotes the preview into slot 0 and creates a new preview; the very first call has no
	 * preview, so it makes two balls. Slot 0 is overwritten, so callers shift the chain first.
	 */
	private void spawnBall() {
		MovingSprite previous = nextBall;
		nextBall = createBall();
		nextBall.depth = 40;
		nextBall.setPosition(pathPoints[0]);
		nextBall.draw();
		if (previous == null) {
			previous = createBall();
		}
		previous.depth = 50;
		activeBalls[0] = previous;
		previous.setPosition(pathSlots[0]);
		addLayer(previous);
		ballCount++;
		previous.makeVisible();
	}

	/**
	 * Loops until it has a ball. A roll for a special kind happens on every spawnInterval-th ball,
	 * or at random with odds of one in chance. Specials 5 and 9 carry no number, while 6, 7, 8 and
	 * 10 take a queued number still on the card. An ordinary ball takes the next queued number,
	 * using its card column as its kind when the number is on the card, and a random kind 0 to 4
	 * when no kind was set. A draw that finds no usable number starts the loop over.
	 */
	private MovingSprite createBall() {
		int kind;
		int level;
		boolean fromQueue;
		while (true) {
			kind = -1;
			level = -1;
			fromQueue = false;
			spawnCounter++;
			int specialWeight = 1;
			for (int i = 0; i < levelObstacleCount; i++) {
				specialWeight <<= 1;
			}
			int chance;
			// More obstacles subtract a larger weight and make random specials likelier, but the
			// odds never exceed one in five; spawnInterval 20 with two obstacles gives one in 16.
			if ((chance = spawnInterval - specialWeight) < 5) {
				chance = 5;
			}
			if (spawnCounter % spawnInterval == 0 || GameCanvas.randomInt(chance) == 0) {
				int range;
				// The kinds on offer grow with the level and shrink with sequenceBias and
				// obstacles: currentLevel 3 with no bias and no obstacles allows kinds 5 to 8.
				if ((range = Math.min(currentLevel + 1 - sequenceBias - levelObstacleCount, 5)) < 0) {
					range = 0;
				}
				// Repeating the last special steps one kind down; stepping below 5 falls back to
				// min(currentLevel + 1, 8).
				if ((kind = 5 + GameCanvas.randomInt(range)) == lastBallType && --kind < 5) {
					kind = Math.min(currentLevel + 1, 8);
				}
				// From level 19, a wildcard roll becomes kind 10, stays 5 or becomes an ordinary
				// ball, one third each.
				if (currentLevel >= 19 && kind == 5) {
					switch (GameCanvas.randomInt(3)) {
						case 0:
							kind = 10;
							break;
						case 1:
							kind = 5;
							break;
						case 2:
							kind = -1;
							break;
						default:
							break;
					}
				}
				// Later levels upgrade some kind 6 or 7 rolls into kind 9 or 10, more often and
				// from more kinds as the level rises.
				if (currentLevel >= 23) {
					if ((kind == 6 || kind == 7) && GameCanvas.randomInt(3) == 0) {
						if (GameCanvas.randomInt(2) == 0) {
							kind = 9;
							sequenceBias++;
						} else {
							kind = 10;
						}
					}
				} else if (currentLevel >= 19) {
					if ((kind == 6 || kind == 7) && GameCanvas.randomInt(4) == 0) {
						if (GameCanvas.randomInt(2) == 0) {
							kind = 9;
							sequenceBias++;
						} else {
							kind = 10;
						}
					}
				} else if (currentLevel >= 17) {
					if (kind == 6 && GameCanvas.randomInt(3) == 0) {
						if (GameCanvas.randomInt(2) == 0) {
							kind = 9;
							sequenceBias++;
						} else {
							kind = 10;
						}
					}
				} else if (currentLevel >= 14 && kind == 6 && GameCanvas.randomInt(4) == 0) {
					if (GameCanvas.randomInt(2) == 0) {
						kind = 9;
						sequenceBias++;
					} else {
						kind = 10;
					}
				}
				// Kind 8 acts on obstacles, so levels without obstacles get a wildcard instead.
				if (kind == 8 && levelObstacleCount == 0) {
					kind = 5;
				}
				// Specials 5 to 7 ease the bias; other specials raise it.
				switch (kind) {
					case -1:
						break;
					case 5:
					case 6:
					case 7:
						if (sequenceBias > 0) {
							sequenceBias--;
						}
						break;
					default:
						sequenceBias++;
						break;
				}
				if (kind != -1) {
					lastBallType = kind;
				}
			}
			if (kind == 5 || kind == 9) {
				break;
			}
			if (kind != 6 && kind != 7 && kind != 8) {
				if (kind == 10) {
					level = pickQueuedBall();
					kind = -1;
				} else {
					// The number is consumed from the queue even when it is not on the card.
					int next = ballOrder[queueIndex];
					ballOrder[queueIndex] = -1;
					advanceQueueIndex();
					level = next;
				}
				if (level == -1) {
					continue;
				}
				int column;
				if ((column = findTileColumn(level)) >= 0) {
					kind = column;
					fromQueue = true;
				}
			} else {
				if ((level = pickQueuedBall()) == -1) {
					continue;
				}
				fromQueue = true;
			}
			if (kind == -1) {
				kind = GameCanvas.randomInt(5);
			}
			break;
		}
		// fromQueue marks a ball whose number must go back to the queue if the ball is removed
		// without being matched.
		MovingSprite ball;
		(ball = new MovingSprite(this, kind, level)).fromQueue = fromQueue;
		return ball;
	}

	/**
	 * Returns the column holding number on the card, or -1 when the number is absent or already
	 * marked.
	 */
	private final int findTileColumn(int number) {
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (tileGrid[col][row] == number) {
					return col;
				}
			}
		}
		return -1;
	}

	// takes the next queued number that is still on the card, or -1 if none is left
	private final int pickQueuedBall() {
		int number = ballOrder[queueIndex];
		int index = queueIndex;
		// Skips drawn entries and numbers not on the card, wrapping around; coming full circle
		// back to queueIndex means nothing usable is left.
		for (; number < 0 || findTileColumn(number) < 0; number = ballOrder[index]) {
			index++;
			if (index == ballOrder.length) {
				index = 0;
			}
			if (index == queueIndex) {
				return -1;
			}
		}
		ballOrder[index] = -1;
		// Entries skipped over stay queued; the head moves only when the head itself was taken.
		if (index == queueIndex) {
			advanceQueueIndex();
		}
		return number;
	}

	/**
	 * Moves the head to the next undrawn entry, wrapping at 90.
	 */
	private void advanceQueueIndex() {
		do {
			queueIndex++;
			if (queueIndex == ballOrder.length) {
				queueIndex = 0;
			}
		} while (ballOrder[queueIndex] < 0);
	}

	/**
	 * Puts a number back just ahead of the head: it walks backwards to the nearest drawn slot and
	 * stores the number there, so that number is the next one drawn.
	 */
	private void pushQueuedBall(int number) {
		do {
			queueIndex--;
			if (queueIndex < 0) {
				queueIndex = ballOrder.length - 1;
			}
		} while (ballOrder[queueIndex] > 0);
		ballOrder[queueIndex] = number;
	}

	// removes up to count balls spreading outwards from center
	private void removeBallsAround(int center, int count) {
		// Starts at center, then alternates one step left and one step right. The centre is
		// removed on the first left step and counts toward limit. Numbers of queued neighbours go
		// back to the queue, but the centre's does not. With count 3 and balls at 9, 10 and 11
		// around center 10, all three go in two passes.
		int limit = Math.min(count, ballCount);
		int left = center;
		int right = center;
		int removed = 0;
		while (removed < limit) {
			if (left >= 0) {
				if (activeBalls[left] != null) {
					if (left != center && activeBalls[left].fromQueue) {
						pushQueuedBall(activeBalls[left].level);
					}
					removeBall(left);
					removed++;
				}
				left--;
			}
			if (right < 40) {
				if (activeBalls[right] != null) {
					if (right != center && activeBalls[right].fromQueue) {
						pushQueuedBall(activeBalls[right].level);
					}
					removeBall(right);
					removed++;
				}
				right++;
			}
			if (left < 0 && right >= 40) {
				break;
			}
		}
	}

	/**
	 * Bursts one ball, frees its slot and moves to state 3. A ball carrying the chosen number, a
	 * transparent ball or one without a number also hits every obstacle its bounds touch. Each hit
	 * queues action 4 and adds 2 slots for a plain ball or subtracts 6 for kind 8, so a plain ball
	 * on two obstacles pushes the chain 4 forward.
	 */
	private void removeBall(int index) {
		if (activeBalls[index] != null) {
			activeBalls[index].kill();
			int[] bounds = activeBalls[index].getBounds();
			if (activeBalls[index].level == lastMatchValue || activeBalls[index].transparent || activeBalls[index].level == -1) {
				Enumeration enumeration = obstacles.elements();
				while (enumeration.hasMoreElements()) {
					Sprite obstacle = (Sprite) enumeration.nextElement();
					if (GameCanvas.intersects(bounds, obstacle.getAnimationBounds())) {
						// userData links an obstacle to its running flash, so an obstacle has at
						// most one flash at a time; onSpriteFinished case 7 clears the link.
						if (obstacle.userData == null) {
							Animation flash;
							(flash = new Animation((byte) 0)).setFrames(obstacleAnimation.getFrames());
							flash.setPlayMode(1);
							flash.setMaxLoops(1);
							flash.setFrameDelay(2);
							Sprite flashActor;
							(flashActor = new Sprite(obstacle.position[0], obstacle.position[1], flash)).depth = 35;
							flashActor.timers[2] = 7;
							flashActor.listener = this;
							obstacle.userData = flashActor;
							flashActor.userData = obstacle;
							addLayer(flashActor);
						}
						pendingAction = 4;
						if (activeBalls[index].kind == 8) {
							pendingAmount -= 6;
						} else if (activeBalls[index].kind < 5) {
							pendingAmount += 2;
						}
					}
				}
			}
			gameState = 3;
			Animation burst;
			(burst = new Animation((byte) 0)).setFrames(burstAnimation.getFrames());
			burst.setMaxLoops(1);
			Sprite burstActor;
			(burstActor = new Sprite(activeBalls[index].position[0], activeBalls[index].position[1], burst)).timers[2] = 1;
			addLayer(burstActor);
			activeBalls[index] = null;
			ballCount--;
		}
	}

	/**
	 * True when the sprite's bounds meet any obstacle's bounds in the current level.
	 */
	final boolean overlapsObstacle(Sprite s) {
		int[] bounds = s.getBounds();
		Enumeration enumeration = obstacles.elements();
		while (enumeration.hasMoreElements()) {
			if (GameCanvas.intersects(bounds, ((Sprite) enumeration.nextElement()).getBounds())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Positive steps push the chain toward the exit; zero or negative steps pull it back. The
	 * first step runs now, and updateGame runs the rest as each one finishes.
	 */
	private void startScroll(int steps) {
		scrollSteps = Math.abs(steps);
		scrollDirection = steps > 0 ? 1 : -1;
		gameState = 1;
		stepScroll();
	}

	/**
	 * Forward: spawns into an empty chain, moves each ball one slot up with an animated move, and
	 * empties slot 0 for updateGame to fill. Backward: the ball in slot 0 is burst and its number
	 * put back at the queue head, then the chain moves one slot down. Once no balls remain, play
	 * resumes and any pending action runs.
	 */
	private void stepScroll() {
		if (scrollDirection > 0) {
			if (ballCount == 0) {
				spawnBall();
			}
			for (int i = activeBalls.length - 1; i > 0; i--) {
				activeBalls[i] = activeBalls[i - 1];
				if (activeBalls[i] != null) {
					scrollingCount++;
					activeBalls[i].moveTo(pathSlots[i]);
				}
			}
			activeBalls[0] = null;
			return;
		}
		if (activeBalls[0] != null) {
			int number = activeBalls[0].level;
			removeBall(0);
			pushQueuedBall(number);
		}
		gameState = 1;
		if (ballCount == 0) {
			gameState = 2;
			handlePendingAction();
			return;
		}
		for (int i = 0; i < activeBalls.length - 1; i++) {
			activeBalls[i] = activeBalls[i + 1];
			if (activeBalls[i] != null) {
				activeBalls[i].moveTo(pathSlots[i]);
				scrollingCount++;
			}
		}
	}

	/**
	 * Final adventure screen; state 15 waits for a key, which leads to the game over dialog.
	 */
	private void showAdventureComplete() {
		restoreBackdrop();
		drawBoard(true);
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(display.getLocalized("M_ADVENTURE_COMPLETE"));
		buffer.append(" \n ");
		buffer.append(display.getLocalized("M_ALL_LEVELS_UNLOCKED"));
		dialogGroup = new WidgetGroup();
		String text = buffer.toString();
		TextLabel label;
		(label = new TextLabel(gameFont, dialogStyle, text, new int[]{gridSize, gridSize, gridSize, gridSize})).filled = false;
		Sprite s;
		(s = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
		s.position[1] = GameCanvas.viewHeight / 3;
		fillPattern(boardGraphics, s.getBounds());
		s.paintIfVisible(0, 0, boardGraphics);
		addLayer(dialogGroup);
		gameState = 15;
	}

	/**
	 * Shows the final score and whether display.updateScore took it as a high score, then waits in
	 * state 5. A timer tagged 15 on the dialog later makes onSpriteEvent call onKey(53).
	 */
	private void showGameOver() {
		restoreBackdrop();
		drawBoard(true);
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(display.getLocalized("G_GAME_OVER"));
		buffer.append(" \n ");
		buffer.append(display.getLocalized("G_SCORE") + ": " + score);
		buffer.append(" \n ");
		if (display.updateScore(score)) {
			buffer.append(display.getLocalized("G_NEW_HIGH_SCORE"));
		} else {
			String noHighScore;
			if ((noHighScore = display.getLocalized("G_NO_HIGH_SCORE")) != null) {
				buffer.append(noHighScore);
			}
		}
		dialogGroup = new WidgetGroup();
		String text = buffer.toString();
		TextLabel label;
		(label = new TextLabel(gameFont, dialogStyle, text, new int[]{gridSize, gridSize, gridSize, gridSize})).filled = false;
		Sprite s;
		(s = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
		s.position[1] = GameCanvas.viewHeight / 3;
		fillPattern(boardGraphics, s.getBounds());
		s.paintIfVisible(0, 0, boardGraphics);
		addLayer(dialogGroup);
		dialogGroup.timers[2] = 15;
		dialogGroup.setListenerTimer(128, (byte) 0);
		dialogGroup.listener = this;
		gameState = 5;
	}

	/**
	 * Asks whether to replay the same level: the right soft-key hint says yes, the left says no,
	 * and state 11 waits for the answer.
	 */
	private void showPlayAgain() {
		restoreBackdrop();
		drawBoard(true);
		TextLabel label;
		(label = new TextLabel(gameFont, dialogStyle, display.getLocalized("M_PLAY_AGAIN"), new int[]{gridSize, gridSize, gridSize, gridSize})).filled = false;
		dialogGroup = new WidgetGroup();
		Sprite s;
		(s = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
		s.position[1] = GameCanvas.viewHeight / 3;
		fillPattern(boardGraphics, s.getBounds());
		s.paintIfVisible(0, 0, boardGraphics);
		addLayer(dialogGroup);
		showHint(5, display.getLocalized("G_YES"));
		showHint(2, display.getLocalized("G_NO"));
		gameState = 11;
	}

	/**
	 * Fills rect with pattern frame 1, then frame 0 along its top and frame 2 along its bottom,
	 * clipping to rect and restoring the caller's clip afterwards. Columns and fill rows are
	 * counted from the screen origin, not from the rectangle: with a 16-pixel tile the centres
	 * fall at 8, 24, 40 and so on.
	 */
	private void fillPattern(Graphics g, int[] rect) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int half = patternAnimation.getDefaultBounds()[2] / 2;
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		int x = half;
		int y = half;
		int right = rect[0] + rect[2];
		int bottom = rect[1] + rect[3];
		patternAnimation.setFrameIndex(1);
		while (y - half < bottom) {
			for (; x - half < right; x += patternAnimation.getDefaultBounds()[2]) {
				patternAnimation.paint(g, x, y);
			}
			y += patternAnimation.getDefaultBounds()[3];
			x = half;
		}
		int topX = half;
		patternAnimation.setFrameIndex(0);
		for (; topX - half < right; topX += patternAnimation.getDefaultBounds()[2]) {
			patternAnimation.paint(g, topX, rect[1] + half);
		}
		int bottomX = half;
		int bottomY = bottom - half;
		patternAnimation.setFrameIndex(2);
		for (; bottomX - half < right; bottomX += patternAnimation.getDefaultBounds()[2]) {
			patternAnimation.paint(g, bottomX, bottomY);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Reads and clears the action before dispatching, and clears both fields again after dispatch;
	 * the amount survives until then because action 4 needs it.
	 */
	private void handlePendingAction() {
		byte action = pendingAction;
		pendingAction = 0;
		switch (action) {
			case 1:
				startScroll(-3);
				break;
			case 2:
				// Waits 24 timer units on the cursor, whose event 2 opens the level summary; state
				// 8 does nothing in the meantime.
				cursorActor.setListenerTimer(24, (byte) 2);
				gameState = 8;
				break;
			case 3:
				startScroll(3);
				break;
			case 4:
				startScroll(pendingAmount);
				break;
			case 5:
				display.requestGameEnd();
				break;
			default:
				break;
		}
		pendingAction = 0;
		pendingAmount = 0;
	}

	/**
	 * Counterpart to the scrollingCount increment made for every moveTo.
	 */
	final void ballArrived() {
		scrollingCount--;
	}

	/**
	 * Snaps every ball to its slot in the current pathSlots row, without animation.
	 */
	private void updateBallPositions() {
		for (int i = 0; i < activeBalls.length; i++) {
			if (activeBalls[i] != null) {
				activeBalls[i].setPosition(pathSlots[i]);
			}
		}
	}

	/**
	 * Closes the first gap among the first ballCount slots by moving every later ball one slot
	 * back. It then sets a backward scroll, so updateGame waits for the balls and calls this
	 * again; one gap is closed per call. With balls in slots 0, 2 and 3 and ballCount 3, the gap
	 * is found at 1.
	 */
	private boolean compactBalls() {
		for (int i = 0; i < ballCount; i++) {
			if (activeBalls[i] == null) {
				for (; i < activeBalls.length - 1; i++) {
					activeBalls[i] = activeBalls[i + 1];
					if (activeBalls[i] != null) {
						activeBalls[i].moveTo(pathSlots[i]);
						scrollingCount++;
					}
				}
				activeBalls[i] = null;
				gameState = 1;
				scrollDirection = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Tags the sprite with index + 100, records it in its tile group and adds it to the scene.
	 * Callers remove it again at once, because drawBackground paints the groups into the buffer.
	 */
	private Sprite addSprite(Animation[] tiles, int index, int x, int y, int depth) {
		Sprite s;
		(s = new Sprite(tiles[index])).position[0] = x;
		s.position[1] = y;
		s.depth = depth;
		s.timers[2] = (short) (index + 100);
		tileSprites[index].addElement(s);
		addLayer(s);
		return s;
	}

	/**
	 * Loads layout number level mod 25 from the level archive: board origin, path waypoints, tile
	 * groups and obstacles. Coordinates are stored for a reference screen width, then scaled by 1,
	 * 2 or 4 and centred. With gridSize 24 on a 360-wide view, left is 20 and a stored x of 50
	 * becomes 120. Read errors are printed, and whatever was read before them stays.
	 */
	private void buildLevel(int level, Animation[] tiles) {
		int levelWidth = GameCanvas.viewWidth;
		switch (gridSize) {
			case 8:
				levelWidth = 128;
				break;
			case 12:
				levelWidth = 176;
				break;
			case 18:
				levelWidth = 240;
				break;
			case 24:
				levelWidth = 320;
				break;
			case 36:
				levelWidth = 480;
				break;
			case 48:
				levelWidth = 640;
				break;
			default:
				break;
		}
		int left = (GameCanvas.viewWidth - levelWidth) / 2;
		int scale;
		switch (gridSize) {
			case 24:
			case 36:
				scale = 2;
				break;
			case 48:
				scale = 4;
				break;
			default:
				scale = 1;
				break;
		}
		pathPoints = new int[40][2];
		try {
			String fileName = "/12px.dat";
			if ("/12px.dat".equals("")) {
				switch (gridSize) {
					case 18:
					case 36:
						fileName = "18px.dat";
						break;
					default:
						fileName = "12px.dat";
						break;
				}
			}
			byte[] data = GameCanvas.findEntryBytes(Sprite.loadResource(fileName), level % 25 + ".dat");
			DataInputStream stream;
			(stream = new DataInputStream(new ByteArrayInputStream(data))).readInt();
			// The leading int and two strings of the record are read past.
			stream.readUTF();
			stream.readUTF();
			// pointCount must not exceed the 40 waypoint slots.
			boardOrigin[0] = stream.readShort() * scale + left;
			boardOrigin[1] = stream.readShort() * scale + levelTopOffset;
			int pointCount = stream.readInt();
			for (int i = 0; i < pointCount; i++) {
				pathPoints[i][0] = stream.readShort() * scale + left;
				pathPoints[i][1] = stream.readShort() * scale + levelTopOffset;
			}
			int groupCount = stream.readInt();
			for (int group = 0; group < groupCount; group++) {
				tileSprites[group] = new Vector(10);
				byte count = stream.readByte();
				for (int i = 0; i < count; i++) {
					int x = stream.readShort() * scale + left;
					int y = stream.readShort() * scale + levelTopOffset;
					byte depth = stream.readByte();
					// Path pieces in groups 2 to 11 all get depth 25; other groups get at most 19.
					switch (group) {
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
							depth = 25;
							break;
						default:
							if (depth > 19) {
								depth = 19;
							}
							break;
					}
					// Adding and then removing leaves the sprite only in its tile group, ready for
					// drawBackground's single paint.
					removeChild(addSprite(tiles, group, x, y, depth));
				}
			}
			byte obstacleCount = stream.readByte();
			levelObstacleCount = obstacleCount;
			for (int i = 0; i < obstacleCount; i++) {
				int x = stream.readShort() * scale + left;
				int y = stream.readShort() * scale + levelTopOffset;
				Sprite obstacle;
				(obstacle = new Sprite(obstacleAnimation)).position[0] = x;
				obstacle.position[1] = y;
				// Obstacles are tagged 7, kept in the obstacle list and left out of the scene;
				// startNewRound paints them into the backdrop.
				obstacle.timers[2] = 7;
				obstacle.depth = 35;
				obstacles.addElement(obstacle);
				addLayer(obstacle);
				obstacle.depth = 35;
				removeChild(obstacle);
				if (gridSize > 8) {
					removeChild(addSprite(tiles, 1, x, y, 20));
				}
			}
			// The exit tile goes under the last waypoint.
			removeChild(addSprite(tiles, 0, pathPoints[39][0], pathPoints[39][1], 20));
			stream.close();
			// screens larger than the level layout get decoration tiles around it
			boolean fillSides = false;
			// Side filling starts only when the view exceeds the profile's reference size in
			// either direction.
			switch (gridSize) {
				case 8:
					if (GameCanvas.viewWidth <= 128 && GameCanvas.viewHeight <= 160) {
						break;
					}
					fillSides = true;
					break;
				case 12:
					if (GameCanvas.viewWidth <= 176 && GameCanvas.viewHeight <= 220) {
						break;
					}
					fillSides = true;
					break;
				case 18:
					if (GameCanvas.viewWidth <= 240 && GameCanvas.viewHeight <= 320) {
						break;
					}
					fillSides = true;
					break;
				case 24:
					if (GameCanvas.viewWidth <= 352 && GameCanvas.viewHeight <= 416) {
						break;
					}
					fillSides = true;
					break;
				case 36:
					if (GameCanvas.viewWidth <= 480 && GameCanvas.viewHeight <= 640) {
						break;
					}
					fillSides = true;
					break;
				case 48:
					if (GameCanvas.viewWidth <= 704 && GameCanvas.viewHeight <= 832) {
						break;
					}
					fillSides = true;
					break;
				default:
					break;
			}
			// Columns of random side tiles fill outward from the layout's left edge, from its
			// right edge to the screen edge, and below boardPixels across the width.
			if (fillSides) {
				int tileWidth = tiles[13].getDefaultBounds()[2];
				int tileHeight = tiles[13].getDefaultBounds()[3];
				int leftX = left - tileWidth / 2 - gridSize;
				int leftY = tileHeight / 2;
				while (leftX > 0 - tileWidth / 2) {
					for (; leftY < screenHeight + tileHeight / 2; leftY += tileHeight) {
						Sprite s;
						if (GameCanvas.randomInt(2) == 0) {
							s = addSprite(tiles, 13, leftX, leftY, 19);
						} else {
							s = addSprite(tiles, 14, leftX, leftY, 19);
						}
						removeChild(s);
					}
					leftX -= tileWidth;
					leftY = tileHeight / 2;
				}
				int rightX = GameCanvas.viewWidth - left + tileWidth / 2 + gridSize;
				int rightY = tileHeight / 2;
				while (rightX < GameCanvas.viewWidth + tileWidth / 2) {
					for (; rightY < screenHeight + tileHeight / 2; rightY += tileHeight) {
						Sprite s;
						if (GameCanvas.randomInt(2) == 0) {
							s = addSprite(tiles, 13, rightX, rightY, 19);
						} else {
							s = addSprite(tiles, 14, rightX, rightY, 19);
						}
						removeChild(s);
					}
					rightX += tileWidth;
					rightY = tileHeight / 2;
				}
				int bottomX = rightX - (tileWidth << 1);
				int bottomY = boardPixels + tileHeight / 2 + gridSize;
				while (bottomX > tileWidth) {
					for (; bottomY < GameCanvas.viewHeight + tileHeight / 2; bottomY += tileHeight) {
						Sprite s;
						if (GameCanvas.randomInt(2) == 0) {
							s = addSprite(tiles, 13, bottomX, bottomY, 19);
						} else {
							s = addSprite(tiles, 14, bottomX, bottomY, 19);
						}
						removeChild(s);
					}
					bottomX -= tileWidth;
					bottomY = boardPixels + tileHeight / 2 + gridSize;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a pick of the selected cell. Nothing happens for a marked cell, or when no ball
	 * carries the number but the preview does or is a wildcard. Otherwise the ball with the
	 * number, or failing that the wildcard nearest the exit, is burst, the cell is marked, and its
	 * row, column and diagonal are checked. A match scores and may queue a follow-up scroll; a
	 * miss ends the chain and pushes the chain forward by missPenalty, which then grows.
	 */
	private void checkMatch() {
		int number = tileGrid[selectedCol][selectedRow];
		lastMatchValue = number;
		boolean found = false;
		String message = "";
		MovingSprite ball = null;
		int ballIndex = -1;
		if (number == 0) {
			return;
		}
		for (int i = 0; i < activeBalls.length; i++) {
			if (activeBalls[i] != null && activeBalls[i].level == number) {
				ball = activeBalls[i];
				ballIndex = i;
				found = true;
				break;
			}
		}
		if (!found) {
			if (nextBall != null && (nextBall.level == number || nextBall.kind == 5)) {
				return;
			}
			// Scanning from the exit end picks the wildcard closest to the hole.
			for (int i = 39; i >= 0; i--) {
				if (activeBalls[i] != null && activeBalls[i].kind == 5) {
					ball = activeBalls[i];
					ballIndex = i;
					found = true;
					break;
				}
			}
		}
		if (found) {
			cellTexts[selectedCol][selectedRow].setText("");
			tileGrid[selectedCol][selectedRow] = 0;
			int col = selectedCol;
			int row = selectedRow;
			int bingos = 0;
			boolean complete = true;
			boolean[][] bingo = new boolean[5][5];
			// tileGrid is [col][row], so varying the first index walks the selected row.
			for (int i = 0; i < 5; i++) {
				if (tileGrid[i][row] > 0) {
					complete = false;
				}
			}
			if (complete) {
				for (int i = 0; i < 5; i++) {
					bingo[i][row] = true;
				}
				bingos++;
			} else {
				complete = true;
			}
			for (int i = 0; i < 5; i++) {
				if (tileGrid[col][i] > 0) {
					complete = false;
				}
			}
			if (complete) {
				for (int i = 0; i < 5; i++) {
					bingo[col][i] = true;
				}
				bingos++;
			} else {
				complete = true;
			}
			// A cell off both diagonals cannot complete one; the free centre counts as marked on
			// both.
			if (col == row) {
				for (int i = 0; i < 5; i++) {
					if (tileGrid[i][i] > 0) {
						complete = false;
					}
				}
				if (complete) {
					for (int i = 0; i < 5; i++) {
						bingo[i][i] = true;
					}
				}
			} else if (col == 4 - row) {
				for (int i = 0; i < 5; i++) {
					if (tileGrid[i][4 - i] > 0) {
						complete = false;
					}
				}
				if (complete) {
					for (int i = 0; i < 5; i++) {
						bingo[i][4 - i] = true;
					}
				}
			} else {
				complete = false;
			}
			if (complete) {
				bingos++;
			}
			// Adds a flash over every cell of each completed line and hides the cursor, with each
			// flash counted in pendingBingos. The loop borrows selectedCol and selectedRow to
			// place the cursor, then restores them.
			if (bingos > 0) {
				int savedCol = selectedCol;
				int savedRow = selectedRow;
				int cell = 0;
				selectedCol = 0;
				while (selectedCol < 5) {
					selectedRow = 0;
					while (selectedRow < 5) {
						if (bingo[selectedCol][selectedRow]) {
							updateCursorPosition();
							Sprite flash;
							(flash = new Sprite(cursorActor.position[0], cursorActor.position[1], new Animation(bingoFlash.getFrame(selectedCol)))).animation.addFrame(bingoFlashOverlay.getFrame(selectedCol));
							flash.animation.setFrameDelay(2);
							flash.timers[2] = 4;
							flash.listener = this;
							// Even cells start on the other frame, so neighbouring flashes blink
							// out of step.
							if (cell % 2 == 0) {
								flash.animation.setFrameIndex(1);
							}
							flash.setLifetime((short) 16);
							addLayer(flash);
							pendingBingos++;
						}
						cell++;
						selectedRow++;
					}
					selectedCol++;
				}
				cursorActor.makeInvisible();
				selectedCol = savedCol;
				selectedRow = savedRow;
				updateCursorPosition();
			}
			int points;
			int multiplier;
			// A bingo scores 200 times the number of lines made and bursts 2 balls per line plus 1
			// around the match, or plus 3 for kind 7. Otherwise a match scores 25 times the chain
			// length, tripled and bursting 3 balls for kind 7. Two lines with a plain ball score
			// 400 and burst 5 balls; a chain of 3 shows "25x3".
			if (bingos > 0) {
				int extra;
				if (ball.kind == 7) {
					extra = 3;
				} else {
					extra = 1;
				}
				points = 200;
				multiplier = bingos;
				removeBallsAround(ballIndex, (bingos << 1) + extra);
				message = "bingo x " + bingos;
			} else {
				points = 25;
				multiplier = chainCount > 1 ? chainCount : 1;
				if (ball.kind == 7) {
					multiplier *= 3;
					removeBallsAround(ballIndex, 3);
				} else {
					removeBall(ballIndex);
				}
				if (chainCount > 1) {
					message = display.getLocalized("M_CHAIN") + " x " + chainCount;
				}
			}
			// A match within 48 idle frames of the last one lengthens the chain.
			if (idleCounter < 48) {
				chainCount++;
			}
			idleCounter = 0;
			int[] position = ball.position;
			String pointsText = points + (multiplier > 1 ? "x" + multiplier : "");
			TextLabel label = new TextLabel(titleFont, titleFontStyle, pointsText, null);
			Sprite popup;
			(popup = new Sprite(position[0], position[1], new Animation(label))).timers[2] = 3;
			// Tag 3: onSpriteEvent swaps the rising points label for a burst, and onSpriteFinished
			// resumes play when the burst ends.
			popup.listener = this;
			popup.setMoveLimits(0, Integer.MAX_VALUE, Integer.MAX_VALUE);
			popup.removeOutsideLimits();
			popup.setListenerTimer(12, (byte) 3);
			addLayer(popup);
			BounceScroller rise;
			(rise = new BounceScroller(popup, 16)).setEdge(3, 0 - gridSize / 3);
			popup.setVerticalAnchor(rise);
			if (message.length() > 1) {
				titleText.setText(message);
			}
			// Kind 6 pulls the chain back and kind 8 pushes it forward, unless an obstacle hit
			// already queued an action.
			if (ball.kind == 6 && pendingAction == 0) {
				pendingAction = 1;
			} else if (ball.kind == 8 && pendingAction == 0) {
				pendingAction = 3;
			}
			addScore(points * multiplier);
			// Balls are drawn into the buffer while the popup runs; onSpriteFinished brings them
			// back.
			freezeBalls();
			return;
		}
		resetChain();
		startScroll(missPenalty);
		missPenalty++;
	}

	/**
	 * Also repaints the card. The score shows seven digits, so 1234 reads 0001234.
	 */
	private void addScore(int points) {
		score += points;
		scoreText.setText(padNumber(score, 7));
		drawBoard(true);
	}

	/**
	 * Returns false while any card number remains. On a cleared card it removes the preview, hides
	 * the cursor and records the level time. It then either scrolls every remaining ball back off
	 * the path with action 2 queued or, with no balls left, starts the level-complete timer at
	 * once.
	 */
	private boolean checkBoardCleared() {
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				if (tileGrid[row][col] > 0) {
					return false;
				}
			}
		}
		restoreBackdrop();
		nextBall.kill();
		drawBoard(true);
		cursorActor.makeInvisible();
		if (ballCount > 0) {
			pendingAction = 2;
			startScroll(0 - ballCount);
		} else {
			cursorActor.setListenerTimer(24, (byte) 2);
			gameState = 8;
		}
		levelTime = System.currentTimeMillis() - levelStartTime;
		return true;
	}

	/**
	 * Bursts the ball at the exit and scrolls 40 slots in state 6. There updateGame removes each
	 * ball that reaches the exit until none remain, then starts the game over timer.
	 */
	private void startGameOver() {
		restoreBackdrop();
		nextBall.kill();
		drawBoard(true);
		cursorActor.makeInvisible();
		removeBall(activeBalls.length - 1);
		startScroll(40);
		gameState = 6;
	}

	/**
	 * Counts finished chains and keeps the longest one.
	 */
	private void resetChain() {
		if (chainCount > 0) {
			chainCounter++;
			if (chainCount > bestChain) {
				bestChain = chainCount;
			}
		}
		chainCount = 0;
	}

	/**
	 * The first switch, for play states only, toggles blinkOn every 12 frames and shows the hole
	 * only with more than 33 balls or during the game over run. In the second switch, states 1 and
	 * 6 wait for every moving ball to arrive, then handle the exit slot and snap the balls. They
	 * then run the next scroll step, a compaction, the pending action or the return to play. State
	 * 2 creeps the chain one sub-step every third frame, so with 15 sub-steps a ball crosses a
	 * slot every 45 frames.
	 */
	public final boolean updateGame() {
		switch (gameState) {
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
				break;
			default:
				if (display.isEveryNthFrame(12)) {
					blinkOn = !blinkOn;
				}
				if (holeActor == null) {
					break;
				}
				if (ballCount <= 33 && gameState != 6) {
					holeActor.makeInvisible();
					break;
				}
				holeActor.makeVisible();
				break;
		}
		switch (gameState) {
			case 1:
			case 6:
				if (scrollingCount == 0) {
					if (scrollDirection > 0) {
						// In a forward scroll, a ball in the exit slot ends the game. During the
						// game over run it is removed instead, and an empty chain starts the game
						// over dialog timer.
						if (activeBalls[activeBalls.length - 1] != null) {
							if (gameState == 1) {
								updateBallPositions();
								startGameOver();
								return true;
							}
							removeBall(activeBalls.length - 1);
							gameState = 6;
							if (ballCount == 0) {
								gameState = 7;
								cursorActor.setListenerTimer(24, (byte) 5);
								return true;
							}
						} else if (gameState == 1) {
							spawnBall();
						}
					}
					updateBallPositions();
					scrollSteps--;
					if (scrollSteps > 0) {
						stepScroll();
						break;
					}
					if (!compactBalls()) {
						if (pendingAction > 0) {
							handlePendingAction();
							break;
						}
						gameState = 2;
						checkBoardCleared();
					}
				}
				break;
			case 2:
				if (display.isEveryNthFrame(3)) {
					slideStep++;
					// After the last sub-step, the chain shifts up a slot without animation and
					// restarts at sub-step 0, ending the game if a ball lands in the exit slot.
					if (slideStep == pathSegments) {
						slideStep = 0;
						for (int i = activeBalls.length - 1; i > 0; i--) {
							activeBalls[i] = activeBalls[i - 1];
						}
						activeBalls[0] = null;
						if (activeBalls[activeBalls.length - 1] != null) {
							pathSlots = pathTable[slideStep];
							updateBallPositions();
							startGameOver();
						} else {
							spawnBall();
							pathSlots = pathTable[slideStep];
							updateBallPositions();
						}
					} else {
						pathSlots = pathTable[slideStep];
						updateBallPositions();
					}
				}
				idleCounter++;
				if (idleCounter > 48) {
					resetChain();
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Left-pads with zeros to at least digits characters; longer numbers come back unchanged.
	 */
	private static String padNumber(int value, int digits) {
		String text;
		for (text = String.valueOf(value); text.length() < digits; text = "0" + text) {}
		return text;
	}

	/**
	 * Handles sprites whose life ended, by tag. Tag 3 is the points popup: play resumes, then gaps
	 * close or the card is checked. Tag 4 is a bingo flash, and the last one restores the title
	 * and cursor. Tag 7 is an obstacle flash, which unlinks from its obstacle. Tag 11 is a
	 * selector cell: the panel is freed, the score zeroed, difficulty replayed up to the chosen
	 * level, and that level started.
	 */
	public final void onSpriteFinished(Sprite s) {
		switch (s.timers[2]) {
			case 3:
				if (pendingBingos == 0) {
					titleText.setText(levelLabel);
					drawBoard(true);
					cursorActor.makeVisible();
				}
				resumeAnimations();
				gameState = 2;
				if (!compactBalls()) {
					checkBoardCleared();
				}
				break;
			case 4:
				pendingBingos--;
				if (pendingBingos == 0) {
					titleText.setText(levelLabel);
					drawBoard(true);
					cursorActor.makeVisible();
					return;
				}
				break;
			case 7:
				((Sprite) s.userData).userData = null;
				return;
			case 11:
				{
					levelSelector.kill();
					levelPanelAnimation.clearFrames();
					levelPanelAnimation = null;
					levelPanelGraphics = null;
					levelPanelImage = null;
					int targetLevel = currentLevel;
					score = 0;
					currentLevel = 0;
					while (currentLevel < targetLevel) {
						currentLevel++;
						advanceDifficulty();
					}
					startNewRound();
					return;
				}
			default:
				break;
		}
	}

	public final boolean onSpriteUpdate(Sprite s) {
		return true;
	}

	public final boolean onAnchorEvent(Sprite s, int x, int y) {
		return true;
	}

	/**
	 * Handles timer events by tag: 3 swaps a popup for a burst, 9 is the cursor (event 2 for the
	 * level summary, event 5 for game over), and 12 and 13 move the map marker. Tag 14 starts the
	 * round after the map wait, and 15 calls onKey(53) when a dialog's timer fires.
	 */
	public final void onSpriteEvent(Sprite s, int event) {
		switch (s.timers[2]) {
			case 3:
				{
					Animation burst;
					(burst = new Animation((byte) 0)).setFrames(burstAnimation.getFrames());
					burst.setNextAnimation((Animation) null);
					burst.setMaxLoops(1);
					s.setAnimation(burst);
					break;
				}
			case 9:
				switch (event) {
					case 2:
						{
							StringBuffer buffer;
							(buffer = new StringBuffer()).append(display.getLocalized("G_LEVEL_COMPLETE"));
							buffer.append(" \n ");
							buffer.append(display.getLocalized("M_BEST_CHAIN") + ": " + bestChain);
							buffer.append(" \n ");
							buffer.append(display.getLocalized("G_LEVEL_SCORE") + ": " + (score - startScore));
							buffer.append(" \n ");
							buffer.append(display.getLocalized("M_TIME") + ": " + levelTime / 1000L + "s");
							// The best-score and best-time flags are worked out here, before
							// recordScore stores the new values in onGameKey state 4.
							boolean bestScore = false;
							boolean bestTime = false;
							if (score - startScore > levelScores[levelCell[0]][levelCell[1]][0]) {
								bestScore = true;
							}
							if (levelTime / 1000L < levelScores[levelCell[0]][levelCell[1]][1]) {
								bestTime = true;
							}
							if (bestScore && bestTime) {
								buffer.append(" \n ");
								buffer.append(display.getLocalized("M_BEST_SCORE_TIME"));
							} else if (bestTime) {
								buffer.append(" \n ");
								buffer.append(display.getLocalized("M_BEST_TIME"));
							} else if (bestScore) {
								buffer.append(" \n ");
								buffer.append(display.getLocalized("M_BEST_SCORE"));
							}
							dialogGroup = new WidgetGroup();
							String text = buffer.toString();
							TextLabel label;
							(label = new TextLabel(gameFont, dialogStyle, text, new int[]{gridSize, gridSize, gridSize, gridSize})).filled = false;
							Sprite summary;
							(summary = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
							summary.position[1] = GameCanvas.viewHeight / 2;
							fillPattern(boardGraphics, summary.getBounds());
							summary.paintIfVisible(0, 0, boardGraphics);
							dialogGroup.timers[2] = 15;
							dialogGroup.setListenerTimer(128, (byte) 0);
							dialogGroup.listener = this;
							addLayer(dialogGroup);
							gameState = 4;
							cursorActor.makeInvisible();
							listener = null;
							break;
						}
					case 5:
						// A lost adventure is saved at the level it was lost on, with no carried
						// score.
						startScore = 0;
						if (gameMode == 2) {
							saveProgress();
						}
						showGameOver();
						cursorActor.makeInvisible();
						listener = null;
						return;
					default:
						break;
				}
				return;
			case 12:
				drawLevelMarker(currentLevel);
				levelActor.position[0] = markerX + centerX + mapOffsetX;
				levelActor.position[1] = markerY + mapOffsetY;
				awaitRoundStart();
				return;
			case 13:
				{
					// userData holds the last level whose marker has been drawn.
					int level = ((Integer) s.userData).intValue();
					level++;
					drawLevelMarker(level);
					levelActor.position[0] = markerX + centerX + mapOffsetX;
					levelActor.position[1] = markerY + mapOffsetY;
					if (level == currentLevel) {
						awaitRoundStart();
					} else {
						levelActor.userData = new Integer(level);
						levelActor.setListenerTimer(6, (byte) 6);
					}
					setLevelMessage(level);
					return;
				}
			case 14:
				closeMap();
				startNewRound();
				return;
			case 15:
				onKey(53);
				return;
			default:
				break;
		}
	}

	/**
	 * Hit-tests each cell's rectangle, placed with the cursor offsets so it matches where the
	 * cursor frames the cell; returns the shared cellResult or null.
	 */
	private int[] findCellAt(int x, int y) {
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (GameCanvas.containsPoint(x, y, new int[]{boardOrigin[0] + cursorOffsetX + col * (cellWidth + cellGapX), boardOrigin[1] + cursorOffsetY + row * (cellHeight + cellGapY), cellWidth, cellHeight})) {
					cellResult[0] = col;
					cellResult[1] = row;
					return cellResult;
				}
			}
		}
		return null;
	}

	/**
	 * In play, event 408031 on an unmarked cell selects and checks it, while 408032 or 408033 only
	 * move the cursor and show the hovered number in the title; off a cell the title reverts to
	 * the level name. In other states, 408033 acts as key 53. Returns true when the event was
	 * consumed.
	 */
	public final boolean handlePointer(int event, int x, int y) {
		if (super.handlePointer(event, x, y)) {
			return true;
		}
		int[] cell = null;
		if (display.activeDialog == null) {
			switch (gameState) {
				case 1:
				case 3:
					break;
				case 2:
					switch (event) {
						case 408031:
							if ((cell = findCellAt(x, y)) != null && tileGrid[cell[0]][cell[1]] != 0) {
								titleText.setText(getLevelName(currentLevel));
								drawTitle();
								selectedCol = cell[0];
								selectedRow = cell[1];
								updateCursorPosition();
								checkMatch();
								break;
							}
							titleText.setText(getLevelName(currentLevel));
							drawTitle();
							break;
						case 408032:
						case 408033:
							{
								int[] hovered;
								if ((hovered = findCellAt(x, y)) != null && tileGrid[hovered[0]][hovered[1]] != 0) {
									titleText.setText(String.valueOf(tileGrid[hovered[0]][hovered[1]]));
									drawTitle();
									selectedCol = hovered[0];
									selectedRow = hovered[1];
									updateCursorPosition();
								} else {
									titleText.setText(getLevelName(currentLevel));
									drawTitle();
								}
								return true;
							}
						default:
							break;
					}
					break;
				default:
					if (event == 408033) {
						onKey(53);
					}
					return true;
			}
			if (cell != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First feeds the key into the cheat matcher, then maps it to a game action, and routes the
	 * action by gameState. '#' and '*' are kept as themselves so the dialogs can treat them like
	 * soft keys.
	 */
	public final void onGameKey(int keyCode) {
		switch (keyCode) {
			case 35:
				cheatInput = cheatInput + "#";
				break;
			case 42:
				cheatInput = cheatInput + "*";
				break;
			case 50:
				cheatInput = cheatInput + "2";
				break;
			case 51:
				cheatInput = cheatInput + "3";
				break;
			case 52:
				cheatInput = cheatInput + "4";
				break;
			case 53:
				cheatInput = cheatInput + "5";
				break;
			case 54:
				cheatInput = cheatInput + "6";
				break;
			case 55:
				cheatInput = cheatInput + "7";
				break;
			case 56:
				cheatInput = cheatInput + "8";
				break;
			case 57:
				cheatInput = cheatInput + "9";
				break;
			default:
				cheatInput = "";
				break;
		}
		// A key that breaks the prefix resets the input. Matching all of cheatCode unlocks levels
		// 0 to 23, clears every best time and writes a save at level 24 with a score of 1000.
		if (cheatInput.length() > 0 && !cheatInput.equals(cheatCode.substring(0, cheatInput.length()))) {
			cheatInput = "";
		} else if (cheatInput.length() == cheatCode.length()) {
			TextLabel label = new TextLabel(display.getGameFont(), display.getTextLayout(), "Levels 1-24 Unlocked!", null);
			Sprite notice = new Sprite(GameCanvas.viewWidth / 2, GameCanvas.viewHeight / 2, new Animation(label));
			addLayer(notice);
			notice.setLifetime((short) 48);
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 5; col++) {
					levelScores[col][row][1] = Integer.MAX_VALUE;
					if (row * 5 + col < 24) {
						levelUnlocked[col][row] = true;
					}
				}
			}
			saveHighScores();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out;
				(out = new DataOutputStream(buffer)).writeInt(24);
				out.writeInt(1000);
				out.close();
				display.saveData(buffer.toByteArray());
			} catch (Exception e) {}
			cheatInput = "";
		}
		int action = display.getGameAction(keyCode);
		if (keyCode == 35) {
			action = 35;
		} else if (keyCode == 42) {
			action = 42;
		}
		// Directions wrap around the card edges; fire checks the pick only in the play state, not
		// during scrolls or bursts.
		switch (gameState) {
			case 1:
			case 2:
			case 3:
				switch (action) {
					case 1:
						selectedRow--;
						if (selectedRow < 0) {
							selectedRow = 4;
						}
						updateCursorPosition();
						return;
					case 2:
						selectedCol--;
						if (selectedCol < 0) {
							selectedCol = 4;
						}
						updateCursorPosition();
						return;
					case 5:
						selectedCol++;
						if (selectedCol > 4) {
							selectedCol = 0;
						}
						updateCursorPosition();
						return;
					case 6:
						selectedRow++;
						if (selectedRow > 4) {
							selectedRow = 0;
						}
						updateCursorPosition();
						return;
					case 8:
						if (gameState == 2) {
							checkMatch();
						}
						return;
					default:
						return;
				}
			// Runs after the level summary. In adventure mode the last level goes to the
			// completion screen. Otherwise the finished level's flag is set and recordScore runs
			// before setLevelIndex, so it credits the finished level; difficulty then rises and
			// the map shows the next level. Outside adventure mode it records the score and offers
			// a replay.
			case 4:
				dialogGroup.kill();
				if (gameMode == 2) {
					if (currentLevel == 24) {
						restoreBackdrop();
						freezeBalls();
						showAdventureComplete();
						levelUnlocked[levelCell[0]][levelCell[1]] = true;
						saveProgress();
						recordScore();
						return;
					}
					clearBalls();
					levelUnlocked[levelCell[0]][levelCell[1]] = true;
					currentLevel++;
					if (currentLevel > bestLevel) {
						bestLevel = currentLevel;
					}
					recordScore();
					advanceDifficulty();
					saveProgress();
					display.updateScore(score);
					setLevelIndex(currentLevel);
					startLevel();
					return;
				}
				recordScore();
				showPlayAgain();
				return;
			// After game over, adventure mode offers to carry on in state 17; otherwise the replay
			// prompt appears.
			case 5:
				if (gameMode == 2) {
					dialogGroup.kill();
					restoreBackdrop();
					drawBoard(true);
					TextLabel label = new TextLabel(gameFont, dialogStyle, display.getLocalized("M_CARRY_ON"), new int[]{gridSize, gridSize, gridSize, gridSize});
					label.filled = false;
					dialogGroup = new WidgetGroup();
					Sprite s;
					(s = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
					s.position[1] = GameCanvas.viewHeight / 3;
					fillPattern(boardGraphics, s.getBounds());
					s.paintIfVisible(0, 0, boardGraphics);
					addLayer(dialogGroup);
					showHint(5, display.getLocalized("G_YES"));
					showHint(2, display.getLocalized("G_NO"));
					gameState = 17;
					return;
				}
				dialogGroup.kill();
				showPlayAgain();
				return;
			case 9:
				levelSelector.onKey(keyCode);
				return;
			// Mode choice: actions 15 and 2 or '*' open the level selector. Actions 17 and 5 or
			// '#' start adventure mode, asking first in state 16 before erasing a save that
			// reached beyond level 0.
			case 10:
				if (action != 15 && action != 2 && keyCode != 42) {
					if (action == 17 || action == 5 || keyCode == 35) {
						gameMode = 2;
						closeDialog();
						if (readSavedLevel() == 0) {
							resetScore();
							startLevel();
							return;
						}
						TextLabel label = new TextLabel(gameFont, dialogStyle, display.getLocalized("G_ERASE_WARNING"), new int[]{gridSize, gridSize, gridSize, gridSize});
						label.filled = false;
						dialogGroup = new WidgetGroup();
						Sprite s;
						(s = new Sprite(new Animation(label))).position[0] = GameCanvas.viewWidth / 2;
						s.position[1] = GameCanvas.viewHeight / 3;
						fillPattern(boardGraphics, s.getBounds());
						s.paintIfVisible(0, 0, boardGraphics);
						addLayer(dialogGroup);
						showHint(5, display.getLocalized("G_START_NEW"));
						showHint(2, display.getLocalized("G_USE_SAVED"));
						gameState = 16;
					}
					return;
				}
				gameMode = 1;
				closeDialog();
				showLevelSelector();
				return;
			// Replay prompt: the yes keys restart the same level from a zero score, and the no
			// keys end the game.
			case 11:
				if (action != 15 && action != 2 && keyCode != 42) {
					if (action == 17 || action == 5 || keyCode == 35) {
						showHint(2, "");
						showHint(5, "");
						score = 0;
						startScore = 0;
						clearBalls();
						startNewRound();
						dialogGroup.kill();
					}
					return;
				}
				display.requestGameEnd();
				return;
			case 12:
				closeMap();
				startNewRound();
				return;
			case 15:
				dialogGroup.kill();
				showGameOver();
				return;
			// Erase prompt: 15 or '*' resume the save, falling through to a fresh start if loading
			// throws; 17 or '#' clear the record and start from level 0.
			case 16:
				switch (action) {
					case 15:
					case 42:
						try {
							loadSaved();
							return;
						} catch (Exception e) {
							break;
						}
					case 17:
					case 35:
						break;
					default:
						return;
				}
				display.clearRecord();
				resetScore();
				startLevel();
				return;
			// Carry-on prompt after an adventure loss: no ends the game, yes replays the level
			// with the score reset.
			case 17:
				switch (action) {
					case 2:
					case 15:
					case 42:
						display.requestGameEnd();
						return;
					case 5:
					case 17:
					case 35:
						showHint(2, "");
						showHint(5, "");
						score = 0;
						startScore = 0;
						clearBalls();
						startNewRound();
						dialogGroup.kill();
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Reads the progress record, level first and then the score carried in. It sets startScore as
	 * a side effect and returns 0 when there is no readable record.
	 */
	private final int readSavedLevel() {
		int level;
		try {
			DataInputStream stream;
			level = (stream = display.readData()).readInt();
			startScore = stream.readInt();
			stream.close();
		} catch (Exception e) {
			level = 0;
		}
		return level;
	}

	/**
	 * Resumes adventure from the progress record: builds the widgets, replays difficulty once per
	 * level up to the saved one, and shows the map with the marker walking to it.
	 */
	public final void continueGame() {
		int level;
		try {
			DataInputStream stream;
			level = (stream = display.readData()).readInt();
			startScore = stream.readInt();
			stream.close();
		} catch (Exception e) {
			level = 0;
		}
		createWidgets();
		gameMode = 2;
		score = startScore;
		currentLevel = 0;
		while (currentLevel < level) {
			currentLevel++;
			advanceDifficulty();
		}
		setLevelIndex(currentLevel);
		resumeLevel();
		score = startScore;
	}

	/**
	 * Performs the same resume as continueGame, for when the widgets already exist.
	 */
	private void loadSaved() {
		int level;
		try {
			DataInputStream stream;
			level = (stream = display.readData()).readInt();
			startScore = stream.readInt();
			stream.close();
		} catch (Exception e) {
			level = 0;
		}
		gameMode = 2;
		score = startScore;
		currentLevel = 0;
		while (currentLevel < level) {
			currentLevel++;
			advanceDifficulty();
		}
		setLevelIndex(currentLevel);
		resumeLevel();
		score = startScore;
	}

	/**
	 * Writes level, then startScore, the layout readSavedLevel and loadSaved read back; failures
	 * are ignored.
	 */
	private void saveProgress() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeInt(currentLevel);
			out.writeInt(startScore);
			out.close();
			display.saveData(buffer.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Drops both screen buffers so they can be collected, and saves the best scores.
	 */
	public final void hide() {
		boardBufferAnimation.clearFrames();
		boardImage = null;
		boardGraphics = null;
		if (pathBufferAnimation != null) {
			pathBufferAnimation.clearFrames();
		}
		pathImage = null;
		pathGraphics = null;
		System.gc();
		saveHighScores();
	}

	/**
	 * Loads the sound set, keeping the theme's handle for startTheme.
	 */
	public final void buildLevel() {
		display.loadSound("j_fa");
		display.loadSound("click");
		display.loadSound("smartbomb");
		display.loadSound("explosion");
		display.loadSound("levelup");
		display.loadSound("foul");
		display.loadSound("gameover");
		display.loadSound("bonus");
		themeSound = display.loadSound("theme");
	}

	/**
	 * Writes the same layout the constructor reads back.
	 */
	private void saveHighScores() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeInt(bestLevel);
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 5; col++) {
					out.writeBoolean(levelUnlocked[col][row]);
					out.writeInt(levelScores[col][row][0]);
					out.writeInt(levelScores[col][row][1]);
				}
			}
			out.close();
			MainMenu.writeRecord("BingoBlastData", buffer.toByteArray());
		} catch (Exception e) {
		}
	}

	public final boolean confirmQuit() {
		showQuitDialog();
		return false;
	}

	public final Renderable createDrawables() {
		return new RectShape();
	}

	public final void onShow() {}
}
