/*
 * Runs a puzzle screen on a Java ME canvas. Pieces on a grid are picked up, shifted left or right,
 * and fall; they clear when they touch matching pieces. A level is read from a packed resource
 * file into one int per cell, the board is drawn into an offscreen image, and falling or clearing
 * pieces are animated through sprite and anchor callbacks that come back to this class. Each grid
 * int packs walls in bits 0-3, the cell value in bits 4-7, a bit 0x100 meaning a sprite currently
 * draws the cell, and a second flag 0x200. gameState steers every path: key handling, updateGame,
 * onAnchorEvent and onSpriteFinished all switch on it, so each step must set the next state before
 * it returns. Progress is stored as one bit per solved level plus three counters in a record
 * store, and initPuzzleConstants must run before loadScreen because every sprite rectangle is
 * derived from its static sizes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as its own SpriteListener: every sprite or anchor that sets listener to this reports back
 * through onSpriteUpdate, onAnchorEvent or onSpriteFinished, which route the event by the current
 * gameState.
 */
public final class PuzzleScreen extends ArcadeGame implements SpriteListener
{

    /**
     * Shared sprite sheet loaded once by loadAddledImage; the piece, cursor, edge, counter and
     * button animations are all cut from rectangles of this image.
     */
    private static Image addledImage;
    /**
     * undoMove restarts this timestamp when more than undoTimerPeriod milliseconds have passed
     * since it was last set, and updateGame also sets it when play starts.
     */
    private long undoTimerStart;
    /**
     * Length of the undo timer period in milliseconds; the constructor sets it to 180000, which is
     * three minutes.
     */
    private long undoTimerPeriod;

    /**
     * Selects between two complete looks: palettes, layout sizes, level files (up to 260 levels
     * instead of 200), floor decoration, sprite loaders and music. It is only assigned here.
     */
    private static boolean modernStyle = true;
    /**
     * Sound handles returned by display.loadSound in loadSounds and passed to playMusic; the four
     * fields pick gameplay, menu, level-clear and unlock/complete music.
     */
    private static int gameplayMusic;
    private static int menuMusic;
    private static int clearMusic;
    private static int fanfareMusic;
    /**
     * RGB triples, three ints each, assigned by initPuzzleConstants according to modernStyle. They
     * colour plain-style walls and shadows, preview walls, empty preview cells and the frame drawn
     * around soft keys and dialogs.
     */
    private static int[] frameColor;
    private static int[] fillColor;
    private static int[] lineColor;
    private static int[] emptyCellColor;
    private static int[] wallColor;
    private static int[] edgeColor;
    private static int[] accentColor;
    private static int[] shadowColor;
    /**
     * One RGB triple per cell value 1-6, indexed by value - 1; drawCellTiles fills the inner
     * square of a preview piece with it.
     */
    private static int[][] lightTileColors = new int[][]{
        {0x9e, 0xf4, 0x68},
        {0xde, 0xeb, 0x81},
        {0xfe, 0xbe, 0xbe},
        {0xff, 0xa5, 0x35},
        {0x02, 0xa5, 0xf7},
        {0xe3, 0xd6, 0x3f}
    };
    /**
     * Outer colour of a preview piece, indexed the same way as lightTileColors; the bevel lines
     * are derived from it by GameCanvas.subtractColor with a 20,20,20 shade.
     */
    private static int[][] darkTileColors = new int[][]{
        {0x54, 0xb2, 0x2b},
        {0xe3, 0xda, 0x33},
        {0xee, 0x79, 0x79},
        {0xff, 0x70, 0x00},
        {0x02, 0x77, 0xf7},
        {0xe8, 0x2c, 0x1e}
    };
    /**
     * Pixel size of one board cell and of each frame cut from the sheets. Every branch of
     * initPuzzleConstants sets both to the same number, which is what lets many loops step rows by
     * tileWidth.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Sheet coordinates derived from the tile size. For example, with tileWidth 19 cellSpriteX is
     * 76 and cellSpriteY is 38; loadScreen uses these to cut the selector frame.
     */
    private static int cellSpriteX;
    private static int cellSpriteY;
    /**
     * Vertical sheet offsets of the two four-frame cursor arrow animations, two and three tiles
     * down; loadScreen passes pipeSpriteX as a y coordinate.
     */
    private static int pipeSpriteX;
    private static int pipeSpriteY;
    /**
     * Top of the 30-frame edge strip used for walls and corners.
     */
    private static int iconSpriteY;
    /**
     * Rectangle of countSprite, whose two frames mark the shown level as solved (frame 0) or
     * unsolved (frame 1) in the header.
     */
    private static int hudSpriteX;
    private static int hudSpriteY;
    private static int hudWidth;
    private static int hudHeight;
    /**
     * Rectangle of borderPattern, whose three frames tile the top row, middle and bottom row of
     * buttons and dialogs.
     */
    private static int bottomSpriteX;
    private static int bottomSpriteY;
    private static int bottomWidth;
    private static int bottomHeight;
    /**
     * Size of each soft-key button at the bottom corners. redrawBoard and the menu repaint stop
     * buttonHeight above the bottom so the buttons survive.
     */
    private static int buttonWidth;
    private static int buttonHeight;
    /**
     * Rectangle of pieceFrameSprite; its frame 1 is painted along open top and bottom board edges
     * and frame 0 along open left and right edges.
     */
    private static int tileSpriteX;
    private static int tileSpriteY;
    private static int tileSpriteWidth;
    private static int tileSpriteHeight;
    /**
     * Public sizes five tiles wide and two tiles high; for example, 95 by 38 pixels at gridSize 8.
     */
    public static int boardPixelWidth;
    public static int boardPixelHeight;
    /**
     * Public icon sizes per grid size; the 12 branch also uses iconSizeY to place bottomSpriteY.
     */
    public static int iconSizeX;
    public static int iconSizeY;
    /**
     * Rectangle of the small per-value icons drawn in the centre of full-size preview pieces.
     */
    private static int sideSpriteX;
    private static int sideSpriteY;
    private static int sideWidth;
    private static int sideHeight;
    /**
     * margin is the offset from the board origin to the first cell and the amount walls are
     * shifted; inset is the wall thickness and the extra border around the board; shadowOffset
     * equals margin and shifts the shadow layer.
     */
    private static int margin;
    private static int inset;
    private static int shadowOffset;
    /**
     * Fixed-point values handed to the cursor's BounceScroller as edges 905071 and 905072.
     */
    private static int panelSpacingX;
    private static int panelSpacingY;
    /**
     * Fixed-point values handed to a falling piece's ScrollAnchor as edges 21100210 and 21100212.
     */
    private static int panelSpriteX;
    private static int panelSpriteY;
    /**
     * Side of the square level preview at full size. drawPreview, drawCellTiles and updateGame
     * compare previewSize with it to know when the preview is fully grown.
     */
    private static int panelWidth;
    /**
     * Extra border around the preview that drawPreview repaints with background so a shrinking
     * preview leaves no trace.
     */
    private static int panelBorder;
    private static int panelY;
    /**
     * Vertical positions of the level title, subtitle and piece-count row in drawLevelHeader.
     */
    private static int titleY;
    private static int subtitleY;
    private static int listY;
    private static int listSpacing;
    /**
     * Used by drawLevelHeader as an x position: the solved count is painted at x = textY and the
     * solved marker at viewWidth - textY.
     */
    private static int textY;
    /**
     * Vertical offset used when painting the soft-key label groups.
     */
    private static int labelPadding;
    /**
     * Reseeded with fixed seeds (0 in parseLevel and drawTiles, 5 for grass) before each
     * decorating pass, so the same layout comes back on every draw.
     */
    private static Random randomGen;
    /**
     * Nine animations indexed by cell value - 1: values 1-6 are two-frame pieces from the first
     * sheet row, value 7 is empty, and values 8 and 9 are single frames, with value 9 getting an
     * extra RectShape frame.
     */
    public Animation[] cellSprites;
    /**
     * Per-value icons drawn in preview pieces; at gridSize 8 they are empty animations.
     */
    private Animation[] tileIcons;
    private Animation borderPattern;
    private Animation backgroundSprite;
    /**
     * Floor animations shared by all screens and built once by loadSpritesFull or
     * loadSpritesSimple. Each loader builds only some of them, so the others stay null in that
     * style.
     */
    private static Animation backgroundTiles;
    private static Animation grassTiles;
    private static Animation flowerTiles;
    private Animation boardBackSprite;
    private Animation edgeSprite;
    private Animation selectorSprite;
    private Animation arrowSprite;
    private Animation arrowSpriteAlt;
    private Animation countSprite;
    private Animation pieceFrameSprite;
    /**
     * Floor image wrapped by boardBackSprite and tiled by drawTilesPlain.
     */
    private static Image tileImage;
    /**
     * Four single-frame icons; onSpriteFinished floats introIcons[value - 1] upward when a piece
     * of value 1-4 clears.
     */
    private static Animation[] introIcons;
    /**
     * Five-frame burst that onSpriteFinished copies and plays once at a cleared piece.
     */
    private static Animation bridgeSprite;
    /**
     * Full-screen sprite showing backgroundImage. Its bounds are part of every cell-to-screen
     * conversion, so moving it moves the board.
     */
    private Sprite boardSprite;
    /**
     * Cursor sprite; its timers[2] of 512 lets onSpriteUpdate recognise it.
     */
    private Sprite cursorSprite;
    /**
     * Sprite of the piece lifted in edit mode (state 1). Its timers[2] holds the cell value and
     * flag 512 mirrors the cell's 0x200 bit. It is non-null only while a piece is held.
     */
    private Sprite selectedSprite;
    /**
     * Level-select arrows, tagged 518-521 in timers[2]. Despite the names, placeSelectArrows puts
     * the first two above and below the preview and the last two to its left and right.
     */
    private Sprite leftArrowSprite;
    private Sprite rightArrowSprite;
    private Sprite upArrowSprite;
    private Sprite downArrowSprite;
    /**
     * Invisible timer sprite used in state 10. When it finishes, onSpriteFinished reads the
     * message id from its timers[2] and shows the next dialog.
     */
    private Sprite dialogSprite;
    private WidgetGroup leftKeyGroup;
    private WidgetGroup rightKeyGroup;
    /**
     * Sprites of pieces currently falling. A sprite is kept here across slide steps so that a
     * piece falling several rows moves as one sprite.
     */
    private Vector movingPieces;
    private WidgetGroup boardGroup;
    private WidgetGroup menuGroup;
    /**
     * Text objects of the two soft keys, updated by showSoftLabel.
     */
    private TextLabel leftSoftLabel;
    private TextLabel rightSoftLabel;
    /**
     * Offscreen image the whole screen is drawn into; graphics is its Graphics, and every draw
     * method paints through it.
     */
    private static Image backgroundImage;
    private static Graphics graphics;
    private BitmapFont textFont;
    private BitmapFont textFontAlt;
    private PackedFlags labelStyle;
    private BitmapFont subtitleFont;
    private PackedFlags subtitleStyle;
    private BitmapFont menuFont;
    private PackedFlags menuStyle;
    /**
     * Twenty undo snapshots of the grid, with the newest at index 19; pushUndoStep shifts toward 0
     * and undoMove shifts back toward 19.
     */
    private int[][][] undoHistory;
    /**
     * Main grid, indexed [col][row]. Per cell it holds walls in bits 0-3 (1 top, 2 bottom, 4 left,
     * 8 right), the cell value in bits 4-7, 0x100 while a sprite draws the cell, and the 0x200
     * flag.
     */
    private int[][] wallGrid;
    /**
     * slidePieces copies the grid into this array at the start of every call.
     */
    private int[][] cellGridBackup;
    /**
     * Floor decoration code per cell, chosen in parseLevel in modern style: 1-3 are base tiles,
     * 4-12 are grass frames, 13-14 mark the top-left of a 2x2 flower block and 15 marks its other
     * three cells.
     */
    private int[][] cellTypes;
    /**
     * Corner grid of (columns + 1) by (rows + 1). Each corner holds a 4-bit mask of the wall
     * segments that meet there (1 up, 2 down, 4 left, 8 right), which selects the corner frame
     * drawn by drawGridLines.
     */
    private int[][] cellGrid;
    /**
     * Top-left pixel of the board inside the offscreen image, computed in parseLevel.
     */
    private int boardOriginX;
    private int boardOriginY;
    private int columns;
    private int rows;
    private int boardWidthPx;
    private int boardHeightPx;
    /**
     * Cell under the cursor. moveCursor wraps it on both axes, and slidePieces moves it down with
     * a falling piece.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Pixel limits half a tile outside the first and last cells, used as default bounds for the
     * cursor's BounceScroller.
     */
    private int leftBound;
    private int rightBound;
    private int topBound;
    private int bottomBound;
    /**
     * Solved bit per level, 33 bytes or 264 bits, stored most significant bit first; it is saved
     * and loaded as the first part of the progress record.
     */
    private byte[] levelBits;
    /**
     * Scratch result of checkCollisions per cell: 7 leaves the cell alone, 8 marks a piece resting
     * on value 6, 0 clears the cell, and 9 turns it into value 9 with the flag.
     */
    private int[][] solveMarks;
    /**
     * Set when a held piece is moved or knocked loose, so that once falling and clearing finish
     * the piece under the cursor is picked up again.
     */
    private boolean selectionPending;
    /**
     * Number of falling pieces that have not yet reached the target of the current one-row step.
     */
    private int pendingCount;
    /**
     * Number of clearing animations still running in state 5.
     */
    private int remainingSprites;
    /**
     * Zero-based index of the shown or played level; tempLevel is the level a swap animation will
     * load.
     */
    private int levelIndex;
    private int tempLevel;
    /**
     * solvedCount is recomputed by several loops; maxLevel is the highest selectable index and is
     * kept in the form 10k + 9.
     */
    private int solvedCount;
    private int maxLevel;
    /**
     * Level-select index split into decimal digits so the arrow keys can step the ones or the
     * tens; currentLevelNumber recombines them.
     */
    private int digitOnes;
    private int digitTens;
    /**
     * Set by finishLevel to choose the music and the follow-up message after the clear dialog.
     */
    private boolean newUnlocked;
    private boolean finalLevel;
    /**
     * Dirty rectangle x, y, width, height, where -1 means empty; applyBounds grows it and the draw
     * calls repaint just this area.
     */
    private int[] hintBox;
    /**
     * Current preview cell size in pixels, set by drawPreview from the preview size and the board
     * size.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * previewWall is the preview wall thickness, a fifth of a cell; previewInset equals it and
     * insets the light square of a piece.
     */
    private int previewWall;
    private int previewInset;
    /**
     * Top-left corner of the preview grid.
     */
    private int boardX;
    private int boardY;
    private int previewSize;
    /**
     * Game area size copied from MainMenu, used to centre header text and place the soft keys.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * State to return to when the reset dialog is cancelled.
     */
    private int savedState;
    /**
     * Level index as passed to loadLevel, before it is reduced to an offset within its file;
     * parseLevel tests it for 200 and up.
     */
    private int levelNumber;
    /**
     * Time of the last key press; handleHeldKeys does nothing until 750 ms have passed since then.
     */
    private long lastKeyTime;
    /**
     * Becomes true once the static sizes and sprites are loaded, so initConstants does the work
     * only once.
     */
    public static boolean constantsReady = false;
    /**
     * Key sequence that unlocks all levels; typedBuffer holds the matching prefix typed so far.
     */
    private String cheatCode;
    private String typedBuffer;
    /**
     * Shared two-int result of cellScreenPos and screenToCell. Each call overwrites it, so a
     * caller must read both values before the next call.
     */
    private static final int[] cellPos;
    /**
     * Reused rectangle for cell hit tests in drawPieces and drawWallOverlay; slots 2 and 3 hold
     * the size.
     */
    private int[] scratchRect;
    /**
     * Fixed-point factors applied to previewSize each frame while the preview shrinks or grows.
     */
    private static int shrinkScale;
    private static int growScale;
    /**
     * Last pointer position, and whether a tap on the board started a drag that updateGame keeps
     * feeding to handlePointer.
     */
    private int touchX;
    private int touchY;
    private boolean dragging;

    /**
     * Runs the base setup first, then loads the puzzle's static sizes and sprites only if an
     * earlier screen has not already done it.
     */
    public final void initConstants()
    {
        super.initConstants();
        if(!constantsReady)
        {
            initPuzzleConstants();
        }
    }

    /**
     * Fills every static field: the palette by modernStyle, all sizes by ArcadeGame.gridSize (8,
     * 12, 18, 36, 48, or any other value through default), then the images and floor animations.
     * The size switch must come first, because the loaders cut sheet rectangles using tileWidth
     * and tileHeight.
     */
    public static void initPuzzleConstants()
    {
        // Set at the start, so initConstants skips this method on every later call.
        constantsReady = true;
        System.out.println("**** Init Puzzled Constants ****");

        if(modernStyle)
        {
            frameColor = (new int[] {
                59, 6, 5
            });
            int ai[] = {
                238, 167, 33
            };
            fillColor = (new int[] {
                226, 138, 151
            });
            lineColor = new int[] {
                58, 5, 4
            };
            int ai1[] = {
                248, 202, 211
            };
            emptyCellColor = (new int[] {
                205, 120, 79
            });
            wallColor = new int[] {
                58, 5, 5
            };
            edgeColor = (new int[] {
                107, 45, 45
            });
            accentColor = (new int[] {
                107, 45, 45
            });
            shadowColor = (new int[] {
                35, 9, 2
            });
        } else
        {
            frameColor = new int[] {
                22, 80, 0
            };
            int ai2[] = {
                255, 208, 37
            };
            fillColor = (new int[] {
                51, 129, 0
            });
            lineColor = (new int[] {
                22, 80, 0
            });
            int ai3[] = {
                72, 165, 0
            };
            emptyCellColor = (new int[] {
                104, 255, 178
            });
            wallColor = (new int[] {
                37, 93, 0
            });
            edgeColor = (new int[] {
                37, 93, 0
            });
            accentColor = (new int[] {
                37, 93, 0
            });
            shadowColor = (new int[] {
                8, 40, 0
            });
        }
        // Each case sizes everything for one grid size. Most sheet offsets derive from tileWidth,
        // so changing a tile size moves every sheet rectangle with it.
        switch(ArcadeGame.gridSize)
        {
        case 8: // '\b'
            tileWidth = 19;
            tileHeight = 19;
            // Sheet positions for 19-pixel tiles: cellSpriteX 76, cellSpriteY 38, pipe rows 38 and
            // 57, icon row 76, counter at 76,57, and tileSpriteX 76 + 20 = 96.
            cellSpriteX = tileWidth << 2;
            cellSpriteY = tileWidth << 1;
            pipeSpriteX = tileWidth << 1;
            pipeSpriteY = tileWidth * 3;
            iconSpriteY = tileHeight << 2;
            hudSpriteX = tileHeight << 2;
            hudSpriteY = tileHeight * 3;
            hudWidth = 10;
            hudHeight = 10;
            tileSpriteX = hudSpriteX + (hudWidth << 1);
            tileSpriteY = hudSpriteY;
            tileSpriteWidth = 6;
            tileSpriteHeight = 6;
            boardPixelWidth = tileWidth * 5;
            boardPixelHeight = tileHeight << 1;
            iconSizeX = 7;
            iconSizeY = 7;
            bottomSpriteX = tileSpriteX + tileSpriteWidth;
            bottomSpriteY = tileSpriteY;
            bottomWidth = 9;
            bottomHeight = 5;
            buttonWidth = 54;
            buttonHeight = 11;
            sideSpriteX = 120;
            sideSpriteY = hudSpriteY + hudHeight;
            sideWidth = 11;
            sideHeight = 11;
            margin = 2;
            inset = 4;
            shadowOffset = margin;
            // Fixed-point values from GameCanvas helpers; intToFixed converts whole pixels and
            // parseFixed converts a decimal string.
            panelSpacingX = GameCanvas.slowSpeed;
            panelSpacingY = GameCanvas.intToFixed(4);
            panelSpriteX = GameCanvas.slowSpeed;
            panelSpriteY = GameCanvas.intToFixed(ArcadeGame.gridSize / 2);
            // The panel is 48 pixels on views up to 116 high and 64 otherwise; the border is
            // panelWidth / 6 / 5 in integer steps, so 48 gives 8 and then 1, and 64 gives 10 and
            // then 2.
            panelBorder = (panelWidth = GameCanvas.viewHeight <= 116 ? 48 : 64) / 6 / 5;
            panelY = 30;
            titleY = 12;
            subtitleY = 22;
            listY = GameCanvas.viewHeight <= 116 ? 88 : 100;
            listSpacing = 6;
            textY = 16;
            labelPadding = 0;
            // Each shrink frame multiplies previewSize by 0.9 and each grow frame by 1.1, in fixed
            // point.
            shrinkScale = GameCanvas.parseFixed("0.9");
            growScale = GameCanvas.parseFixed("1.1");
            break;

        case 12: // '\f'
            tileWidth = 28;
            tileHeight = 28;
            cellSpriteX = tileWidth << 2;
            cellSpriteY = tileWidth << 1;
            pipeSpriteX = tileWidth << 1;
            pipeSpriteY = tileWidth * 3;
            iconSpriteY = tileHeight << 2;
            hudSpriteX = tileHeight << 2;
            hudSpriteY = tileHeight * 3;
            hudWidth = ArcadeGame.gridSize;
            hudHeight = ArcadeGame.gridSize;
            tileSpriteX = hudSpriteX + (hudWidth << 1);
            tileSpriteY = hudSpriteY;
            tileSpriteWidth = 6;
            tileSpriteHeight = 6;
            boardPixelWidth = tileWidth * 5;
            boardPixelHeight = tileHeight << 1;
            iconSizeX = 9;
            iconSizeY = 9;
            bottomSpriteX = tileSpriteX + tileSpriteWidth;
            bottomSpriteY = boardPixelHeight + (iconSizeY << 1);
            bottomWidth = 9;
            bottomHeight = 7;
            buttonWidth = 72;
            buttonHeight = 16;
            sideSpriteX = 120;
            sideSpriteY = hudSpriteY + hudHeight;
            sideWidth = 11;
            sideHeight = 11;
            margin = 2;
            inset = 4;
            shadowOffset = margin;
            panelSpacingX = GameCanvas.slowSpeed;
            panelSpacingY = GameCanvas.intToFixed(4);
            panelSpriteX = GameCanvas.slowSpeed;
            panelSpriteY = GameCanvas.intToFixed(ArcadeGame.gridSize / 2);
            panelWidth = 96;
            panelBorder = 3;
            panelY = 45;
            titleY = 16;
            subtitleY = 32;
            listY = 160;
            listSpacing = 8;
            textY = 24;
            labelPadding = 0;
            shrinkScale = GameCanvas.parseFixed("0.9");
            growScale = GameCanvas.parseFixed("1.1");
            break;

        case 18: // '\022'
            tileWidth = 38;
            tileHeight = 38;
            cellSpriteX = tileWidth << 2;
            cellSpriteY = tileWidth << 1;
            pipeSpriteX = tileWidth << 1;
            pipeSpriteY = tileWidth * 3;
            iconSpriteY = tileHeight << 2;
            hudSpriteX = tileHeight << 2;
            hudSpriteY = tileHeight * 3;
            hudWidth = ArcadeGame.gridSize;
            hudHeight = ArcadeGame.gridSize;
            tileSpriteX = hudSpriteX + (hudWidth << 1);
            tileSpriteY = hudSpriteY;
            tileSpriteWidth = 9;
            tileSpriteHeight = 9;
            bottomSpriteX = tileSpriteX + tileSpriteWidth;
            bottomSpriteY = tileSpriteY;
            bottomWidth = 9;
            bottomHeight = 8;
            buttonWidth = 96;
            buttonHeight = 21;
            boardPixelWidth = tileWidth * 5;
            boardPixelHeight = tileHeight << 1;
            iconSizeX = 12;
            iconSizeY = 12;
            sideSpriteX = tileWidth << 2;
            // The icon row sits three button-pattern heights below bottomSpriteY: 114 + 3 * 8 =
            // 138.
            sideSpriteY = bottomSpriteY + bottomHeight * 3;
            sideWidth = 12;
            sideHeight = 12;
            margin = 3;
            inset = 6;
            shadowOffset = margin;
            panelSpacingX = GameCanvas.defaultSpeed;
            panelSpacingY = GameCanvas.intToFixed(8);
            panelSpriteX = GameCanvas.fixedOne;
            panelSpriteY = GameCanvas.intToFixed(10);
            panelWidth = 160;
            panelBorder = 5;
            panelY = 67;
            titleY = 24;
            subtitleY = 48;
            listY = 240;
            listSpacing = 12;
            textY = 36;
            labelPadding = 3;
            shrinkScale = GameCanvas.parseFixed("0.75");
            growScale = GameCanvas.parseFixed("1.25");
            break;

        case 36: // '$'
            tileWidth = 76;
            tileHeight = 76;
            cellSpriteX = tileWidth << 2;
            cellSpriteY = tileWidth << 1;
            pipeSpriteX = tileWidth << 1;
            pipeSpriteY = tileWidth * 3;
            iconSpriteY = tileHeight << 2;
            hudSpriteX = tileHeight << 2;
            hudSpriteY = tileHeight * 3;
            hudWidth = ArcadeGame.gridSize;
            hudHeight = ArcadeGame.gridSize;
            tileSpriteX = hudSpriteX + (hudWidth << 1);
            tileSpriteY = hudSpriteY;
            tileSpriteWidth = 18;
            tileSpriteHeight = 18;
            bottomSpriteX = tileSpriteX + tileSpriteWidth;
            bottomSpriteY = tileSpriteY;
            bottomWidth = 18;
            bottomHeight = 16;
            buttonWidth = 192;
            buttonHeight = 42;
            boardPixelWidth = tileWidth * 5;
            boardPixelHeight = tileHeight << 1;
            iconSizeX = 24;
            iconSizeY = 24;
            sideSpriteX = tileWidth << 2;
            sideSpriteY = bottomSpriteY + bottomHeight * 3;
            sideWidth = 24;
            sideHeight = 24;
            margin = 6;
            inset = 12;
            shadowOffset = margin;
            panelSpacingX = GameCanvas.defaultSpeed << 1;
            panelSpacingY = GameCanvas.intToFixed(8) << 1;
            panelSpriteX = GameCanvas.fixedOne << 1;
            panelSpriteY = GameCanvas.intToFixed(10) << 1;
            panelWidth = 320;
            panelBorder = 10;
            panelY = 134;
            titleY = 48;
            subtitleY = 96;
            listY = 480;
            listSpacing = 24;
            textY = 72;
            labelPadding = 6;
            // Unlike the other branches, the shrink factor here is 0.75 halved (0.375) and the
            // grow factor 1.25 doubled (2.5), so the preview swap takes fewer frames.
            shrinkScale = GameCanvas.parseFixed("0.75") / 2;
            growScale = GameCanvas.parseFixed("1.25") << 1;
            break;

        case 48: // '0'
            tileWidth = 96;
            tileHeight = 96;
            cellSpriteX = tileWidth << 2;
            cellSpriteY = tileWidth << 1;
            pipeSpriteX = tileWidth << 1;
            pipeSpriteY = tileWidth * 3;
            iconSpriteY = tileHeight << 2;
            hudSpriteX = tileHeight << 2;
            hudSpriteY = tileHeight * 3;
            hudWidth = 48;
            hudHeight = 48;
            tileSpriteX = hudSpriteX + (hudWidth << 1);
            tileSpriteY = hudSpriteY;
            tileSpriteWidth = 24;
            tileSpriteHeight = 24;
            bottomSpriteX = tileSpriteX + tileSpriteWidth;
            bottomSpriteY = tileSpriteY;
            bottomWidth = 24;
            bottomHeight = 20;
            buttonWidth = 308;
            buttonHeight = 64;
            boardPixelWidth = tileWidth * 5;
            boardPixelHeight = tileHeight << 1;
            iconSizeX = 30;
            iconSizeY = 30;
            sideSpriteX = tileWidth << 2;
            sideSpriteY = bottomSpriteY + bottomHeight * 3;
            sideWidth = 24;
            sideHeight = 24;
            margin = 8;
            inset = 16;
            shadowOffset = margin;
            // Values are doubled fixed-point speeds, for example 2.5 shifted left once.
            panelSpacingX = GameCanvas.parseFixed("2.5") << 1;
            panelSpacingY = GameCanvas.intToFixed(11) << 1;
            panelSpriteX = GameCanvas.parseFixed("1.3") << 1;
            panelSpriteY = GameCanvas.intToFixed(13) << 1;
            panelWidth = 320;
            panelBorder = 10;
            panelY = 220;
            titleY = 72;
            subtitleY = 144;
            listY = 640;
            listSpacing = 36;
            textY = 100;
            labelPadding = 4;
            shrinkScale = GameCanvas.parseFixed("0.75");
            growScale = GameCanvas.parseFixed("1.25");
            break;

        default:
        {
            // Any grid size not listed falls here; the tile is 38 pixels in plain style and 48 in
            // modern style.
            if(!modernStyle)
            {
                tileWidth = 38;
                tileHeight = 38;
                cellSpriteX = tileWidth << 2;
                cellSpriteY = tileWidth << 1;
                pipeSpriteX = tileWidth << 1;
                pipeSpriteY = tileWidth * 3;
                iconSpriteY = tileHeight << 2;
                hudSpriteX = tileHeight << 2;
                hudSpriteY = tileHeight * 3;
                hudWidth = 18;
                hudHeight = 18;
                tileSpriteX = hudSpriteX + (hudWidth << 1);
                tileSpriteY = hudSpriteY;
                tileSpriteWidth = 9;
                tileSpriteHeight = 9;
                bottomSpriteX = tileSpriteX + tileSpriteWidth;
                bottomSpriteY = tileSpriteY;
                bottomWidth = 9;
                bottomHeight = 8;
                buttonWidth = 154;
                buttonHeight = 32;
                boardPixelWidth = tileWidth * 5;
                boardPixelHeight = tileHeight << 1;
                iconSizeX = 12;
                iconSizeY = 12;
                sideSpriteX = tileWidth << 2;
                sideSpriteY = bottomSpriteY + bottomHeight * 3;
                sideWidth = 12;
                sideHeight = 12;
                margin = 3;
                inset = 6;
                shadowOffset = margin;
                panelSpacingX = GameCanvas.defaultSpeed;
                panelSpacingY = GameCanvas.intToFixed(8);
                panelSpriteX = GameCanvas.fixedOne;
                panelSpriteY = GameCanvas.intToFixed(10);
                panelWidth = 160;
                panelBorder = 5;
                panelY = 110;
                titleY = 36;
                subtitleY = 72;
                listY = 320;
                listSpacing = 18;
                textY = 50;
                labelPadding = 0;
                shrinkScale = GameCanvas.parseFixed("0.75");
                growScale = GameCanvas.parseFixed("1.25");
            } else
            {
                tileWidth = 48;
                tileHeight = 48;
                cellSpriteX = tileWidth << 2;
                cellSpriteY = tileWidth << 1;
                pipeSpriteX = tileWidth << 1;
                pipeSpriteY = tileWidth * 3;
                iconSpriteY = tileHeight << 2;
                hudSpriteX = tileHeight << 2;
                hudSpriteY = tileHeight * 3;
                hudWidth = 24;
                hudHeight = 24;
                tileSpriteX = hudSpriteX + (hudWidth << 1);
                tileSpriteY = hudSpriteY;
                tileSpriteWidth = 12;
                tileSpriteHeight = 12;
                bottomSpriteX = tileSpriteX + tileSpriteWidth;
                bottomSpriteY = tileSpriteY;
                bottomWidth = 12;
                bottomHeight = 10;
                buttonWidth = 154;
                buttonHeight = 32;
                boardPixelWidth = tileWidth * 5;
                boardPixelHeight = tileHeight << 1;
                iconSizeX = 15;
                iconSizeY = 15;
                sideSpriteX = tileWidth << 2;
                sideSpriteY = bottomSpriteY + bottomHeight * 3;
                sideWidth = 12;
                sideHeight = 12;
                margin = 4;
                inset = 8;
                shadowOffset = margin;
                panelSpacingX = GameCanvas.parseFixed("2.5");
                panelSpacingY = GameCanvas.intToFixed(11);
                panelSpriteX = GameCanvas.parseFixed("1.3");
                panelSpriteY = GameCanvas.intToFixed(13);
                panelWidth = 160;
                panelBorder = 5;
                panelY = 110;
                titleY = 36;
                subtitleY = 72;
                listY = 320;
                listSpacing = 18;
                textY = 50;
                labelPadding = 2;
                shrinkScale = GameCanvas.parseFixed("0.75");
                growScale = GameCanvas.parseFixed("1.25");
            }
            break;
        }
        }
        // Return values are discarded: these calls only fill the static image caches, and they
        // come after the sizes because the later loaders depend on them.
        tileImage();
        loadAddledImage();
        randomGen = new Random();
        // Modern style needs grass, flowers, icons and the burst animation; plain style only needs
        // a paused floor animation.
        if(modernStyle)
        {
            PuzzleScreen.loadSpritesFull();
        } else
        {
            PuzzleScreen.loadSpritesSimple();
        }
        System.out.println("**** Init Puzzled Constants 2");
    }

    /**
     * Creates the view-sized offscreen image on first use and returns the same image afterwards,
     * so everything painted into it persists until painted over.
     */
    private static Image loadBackgroundImage()
    {
        if(backgroundImage == null)
        {
            backgroundImage = GameCanvas.createBlankImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
        return backgroundImage;
    }

    /**
     * Loads the floor image once. A failed load is swallowed and leaves the field null, so the
     * next call tries again.
     */
    private static Image tileImage()
    {
        if(tileImage == null)
        {
            try
            {
                tileImage = MainMenu.loadImage2("tile.png");
            }
            catch(Exception ex) { }
        }
        return tileImage;
    }

    /**
     * Loads the shared sprite sheet once. A load failure is swallowed and returns null, and a
     * later call retries.
     */
    public static Image loadAddledImage()
    {
        if(addledImage == null)
        {
            try
            {
                addledImage = MainMenu.loadImage2("addled.png");
            }
            catch(Exception ex) { }
        }
        return addledImage;
    }

    /**
     * Sets the undo period and gives every text role the menu's game font. levelBits gets room for
     * 264 level bits. Sprites, groups and level data are built later by loadScreen through show.
     */
    public PuzzleScreen(MainMenu mainmenu)
    {
        super(mainmenu);
        undoTimerStart = 0L;
        undoTimerPeriod = 180000L;
        textFont = ((MainMenu) GameCanvas.instance).getGameFont();
        textFontAlt = textFont;
        labelStyle = new PackedFlags(-1, 3, 2, GameCanvas.viewWidth);
        subtitleFont = textFont;
        subtitleStyle = new PackedFlags(-1, 3, 2, GameCanvas.viewWidth);
        menuFont = textFont;
        menuStyle = new PackedFlags(-1, 3, 34, 128);
        levelBits = new byte[33];
        hintBox = new int[4];
        cheatCode = "*7899533#";
        typedBuffer = "";
        byte abyte0[] = {
        /*  0*/ 86,
        /*  1*/ 5,
        /*  2*/ 1,
        /*  3*/ 65,
        /*  4*/ 1,
        /*  5*/ 0,
        /*  6*/ 4,
        /*  7*/ 0,
        /*  8*/ 1,
        /*  9*/ 0,
        /* 10*/ 1,
        /* 11*/ 4,
        /* 12*/ 0,
        /* 13*/ 0,
        /* 14*/ 0,
        /* 15*/ 0,
        /* 16*/ 4,
        /* 17*/ 0,
        /* 18*/ 0,
        /* 19*/ 50,
        /* 20*/ 0,
        /* 21*/ 4,
        /* 22*/ 0,
        /* 23*/ 66,
        /* 24*/ 0,
        /* 25*/ 0,
        /* 26*/ 2,
        /* 27*/ 82,
        /* 28*/ 2,
        /* 29*/ 2,
        /* 30*/ 2
    };
        scratchRect = new int[4];
        dragging = false;
        screenWidth = MainMenu.gameWidth;
        screenHeight = MainMenu.gameHeight;
    }

    /**
     * This screen keeps no score; progress lives only in the solved-level bits.
     */
    public final int getScore()
    {
        return 0;
    }

    /**
     * Reads level i's bit, stored most significant bit first: byte i / 8 with mask 128 >> (i - 8 *
     * (i / 8)), since the shift binds looser than the subtraction. For i = 13 that is byte 1, mask
     * 128 >> 5 = 4.
     */
    private boolean isLevelSolved(int i)
    {
        int j = i / 8;
        return (levelBits[j] & 128 >> i - (j << 3)) > 0;
    }

    /**
     * Writes the 33 progress bytes, then solvedCount, maxLevel and levelIndex as ints, into the
     * record "addled_data". loadScreen reads them back in this order, so the two must change
     * together; IO and record store errors go to the caller.
     */
    private final void saveProgress()
        throws IOException, RecordStoreException
    {
         ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
         DataOutputStream dataoutputstream;
        (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).write(levelBits, 0, levelBits.length);
        dataoutputstream.writeInt(solvedCount);
        dataoutputstream.writeInt(maxLevel);
        dataoutputstream.writeInt(levelIndex);
        // Closing flushes the data stream, so toByteArray sees every byte written.
        dataoutputstream.close();
        MainMenu.writeRecord("addled_data", bytearrayoutputstream.toByteArray());
    }

    /**
     * Shifts the held piece one column left, wrapping from column 0 to the last column. It only
     * does so when the current cell's left side is open (edge mask bit 4) and the target holds
     * value 0.
     */
    private final void tryMoveLeft()
    {
        if((getEdgeMask(cursorCol, cursorRow) & 4) > 0)
        {
            int i = cursorCol;
            int j1 = cursorRow;
            int l;
            int j;
            // The target column wraps: at column 0 it becomes columns - 1.
            if((l = i) > 0)
            {
                j = l - 1;
            } else
            {
                j = columns - 1;
            }
            if(getCell(j, j1) == 0)
            {
                // The snapshot is taken before the move so that undo puts the piece back where it
                // was; moveCursor then clears and rewrites the cells.
                pushUndoStep();
                moveCursor(2);
            }
        }
    }

    /**
     * Mirror of tryMoveLeft: needs the right side open (bit 8) and an empty target, and wraps from
     * the last column to column 0.
     */
    private final void tryMoveRight()
    {
        if((getEdgeMask(cursorCol, cursorRow) & 8) > 0)
        {
            int i = cursorCol;
            int j1 = cursorRow;
            int l;
            int j;
            if((l = i) < columns - 1)
            {
                j = l + 1;
            } else
            {
                j = 0;
            }
            if(getCell(j, j1) == 0)
            {
                pushUndoStep();
                moveCursor(5);
            }
        }
    }

    /**
     * Starts a message timer: a bare sprite carrying the message id in timers[2] and this screen
     * as listener. When its lifetime of delay ends, onSpriteFinished in state 10 shows the dialog
     * for that id. Entering state 10 also lets any key end the timer early.
     */
    private final void scheduleMessage(int delay, short messageId)
    {
        dialogSprite = new Sprite();
        dialogSprite.timers[2] = messageId;
        dialogSprite.listener = this;
        gameState = 10;
        // With delay 0 no lifetime is set on the timer.
        if(delay > 0)
        {
            dialogSprite.setLifetime((short) delay);
        }
        addLayer(dialogSprite);
    }

    /**
     * Empties the dirty rectangle; applyBounds checks slot 2 for -1 to decide whether to copy the
     * next rectangle or merge it.
     */
    private final void clearHint()
    {
        hintBox[0] = -1;
        hintBox[1] = -1;
        hintBox[2] = -1;
        hintBox[3] = -1;
    }

    /**
     * Handles key code i. It first feeds the code to the unlock sequence, then dispatches on
     * gameState using the game action from display.getGameAction. Cases 35 and 42 sit beside
     * actions 17 and 15 and share their branches; the pointer code sends 42 for the left soft key
     * and 35 for the right one.
     */
    public final void onGameKey(int i)
    {
        // For arrows and fire the action numbers match the MIDP Canvas values: 1 up, 6 down, 2
        // left, 5 right, 8 fire.
        int gameAction = display.getGameAction(i);
        // Recording the press holds off auto-repeat in handleHeldKeys for the next 750 ms.
        lastKeyTime = System.currentTimeMillis();
        // Only characters that occur in the unlock sequence are appended; any other key empties
        // the buffer.
        switch(i)
        {
        case 35: // '#'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("#").toString();
            break;

        case 42: // '*'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("*").toString();
            break;

        case 51: // '3'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("3").toString();
            break;

        case 53: // '5'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("5").toString();
            break;

        case 55: // '7'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("7").toString();
            break;

        case 56: // '8'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("8").toString();
            break;

        case 57: // '9'
            typedBuffer = (new StringBuffer()).append(typedBuffer).append("9").toString();
            break;

        default:
            typedBuffer = "";
            break;
        }
        // The buffer must stay a prefix of cheatCode. The first wrong key resets it, so the
        // sequence has to be typed without any other key in between.
        if(typedBuffer.length() > 0 && !typedBuffer.equals(cheatCode.substring(0, typedBuffer.length())))
        {
            typedBuffer = "";
        } else
        if(typedBuffer.length() == cheatCode.length())
        {
            // On a full match a centred label is shown with lifetime 48, maxLevel becomes 259 (the
            // last of 260 levels) and progress is saved. A failed save is ignored, so the unlock
            // then lasts only for this session.
            TextLabel textlabel = new TextLabel(textFontAlt, labelStyle, "All Levels Unlocked!", null);
            Sprite sprite = new Sprite(GameCanvas.viewWidth / 2, GameCanvas.viewHeight / 2, new Animation(textlabel));
            addLayer(sprite);
            sprite.setLifetime((short) 48);
            maxLevel = 259;
            try
            {
                saveProgress();
            }
            catch(Exception ignored) { }
            typedBuffer = "";
        }
        // Second dispatch: the key now acts on the current screen state.
        switch(gameState)
        {
        default:
            break;

        // State 10 shows a message; any key kills its timer sprite.
        case 10: // '\n'
            dialogSprite.kill();
            break;

        // State 11 is the reset dialog. 17 or 35 (the right soft key, labelled yes) drops any held
        // piece and goes to level select, which reloads the level from its file; 15 or 42
        // (labelled no) restores the board.
        case 11: // '\013'
            switch(gameAction)
            {
            default:
                break;

            case 17: // '\021'
            case 35: // '#'
                if(selectedSprite != null)
                {
                    selectedSprite.makeVisible();
                    selectedSprite.kill();
                    selectedSprite = null;
                }
                startLevelSelect();
                break;

            case 15: // '\017'
            case 42: // '*'
                cursorSprite.makeVisible();
                if(selectedSprite != null)
                {
                    selectedSprite.makeVisible();
                }
                // The dialog was painted into the offscreen image, so the whole background, the
                // board and the soft keys are repainted before returning to savedState.
                drawTiles(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                redrawBoard();
                showPlayButtons();
                gameState = savedState;
                break;
            }
            break;

        // State 0 moves a free cursor.
        case 0: // '\0'
            switch(gameAction)
            {
            default:
                break;

            case 17: // '\021'
            case 35: // '#'
                // After an undo, control falls into the fire case: if the restored cursor cell
                // holds a piece, edit mode starts at once, so undoing leaves the piece picked up
                // again.
                undoMove();
            // fall through

            case 8: // '\b'
                int k;
                // Fire picks up any cell that is not 0 or 7.
                if((k = getCell(cursorCol, cursorRow)) != 0 && k != 7)
                {
                    enterEditMode();
                    return;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
                moveCursor(gameAction);
                break;

            case 15: // '\017'
            case 42: // '*'
                showResetConfirm();
                break;
            }
            break;

        // State 1 means a piece is held. Up and down do nothing, left and right try to shift it,
        // and fire puts it down.
        case 1: // '\001'
            switch(gameAction)
            {
            default:
                break;

            case 1: // '\001'
                return;

            case 2: // '\002'
                tryMoveLeft();
                break;

            case 5: // '\005'
                tryMoveRight();
                break;

            case 6: // '\006'
                return;

            case 15: // '\017'
            case 42: // '*'
                showResetConfirm();
                break;

            case 17: // '\021'
            case 35: // '#'
                undoMove();
                break;

            case 8: // '\b'
                // Dropping writes the held value back, merges the sprite's area into the dirty
                // rectangle and clears the sprite bit so drawPieces paints the cell again.
                clearHint();
                selectedSprite.kill();
                setCell(cursorCol, cursorRow, selectedSprite.timers[2]);
                applyBounds(selectedSprite.getBounds());
                selectedSprite = null;
                clearSpriteBit(cursorCol, cursorRow);
                // A dropped value 5 or 9 regains the 0x200 flag when the cell above is neither 0
                // nor 7 and the top side is open, the same test parseLevel applies on load.
                if((getCell(cursorCol, cursorRow) == 5 || getCell(cursorCol, cursorRow) == 9) && cursorRow > 0 && getCell(cursorCol, cursorRow - 1) != 0 && getCell(cursorCol, cursorRow - 1) != 7 && (getEdgeMask(cursorCol, cursorRow) & 1) > 0)
                {
                    wallGrid[cursorCol][cursorRow] |= 0x200;
                }
                // Only the dirty area is repainted before play resumes.
                drawBoard(hintBox[0], hintBox[1], hintBox[2], hintBox[3]);
                returnToPlay();
                break;
            }
            break;

        // State 12: 15 or 42 resumes the state saved before, and 17 or 35 asks the canvas to end
        // the game.
        case 12: // '\f'
            switch(gameAction)
            {
            case 16: // '\020'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
            case 32: // ' '
            case 33: // '!'
            case 34: // '"'
            case 36: // '$'
            case 37: // '%'
            case 38: // '&'
            case 39: // '\''
            case 40: // '('
            case 41: // ')'
            default:
                break;

            case 15: // '\017'
            case 42: // '*'
                gameState = savedState;
                setFlag(1024, true);
                boardGroup.setFlag(1024, true);
                boardGroup.makeVisible();
                // What is repainted depends on the resumed state: play states 0-5 get board and
                // soft keys, 6 gets header and full preview, and 7-9 get only the header because
                // updateGame redraws the preview every frame.
                switch(gameState)
                {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    drawTiles(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    redrawBoard();
                    showPlayButtons();
                    break;

                case 6: // '\006'
                    menuGroup.setBlinkDelay(MainMenu.arrowBlinkDelay);
                    drawLevelHeader();
                    drawPreview(panelWidth);
                    return;

                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                    drawLevelHeader();
                    break;
                }
                break;

            case 17: // '\021'
            case 35: // '#'
                display.requestGameEnd();
                break;
            }
            break;

        // State 6 is level select. The arrows step the digits, 17 jumps to the next unsolved
        // level, and fire starts the level.
        case 6: // '\006'
            switch(gameAction)
            {
            case 7: // '\007'
            default:
                break;

            // Unlike the arrow keys, this jump loads and redraws the new level at once, without
            // the shrink-and-grow swap.
            case 17: // '\021'
                pickNextLevel();
                levelIndex = currentLevelNumber();
                try
                {
                    loadLevel(levelIndex);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                drawLevelHeader();
                drawPreview(panelWidth);
                placeSelectArrows();
                break;

            // Up steps the tens digit down and is ignored when fewer than ten levels are open;
            // from 0 it wraps to maxLevel / 10. For example, with maxLevel 29 tens goes from 0 to
            // 2.
            case 1: // '\001'
                if(maxLevel >= 10)
                {
                    digitTens--;
                    if(digitTens < 0)
                    {
                        digitTens = maxLevel / 10;
                    }
                    tempLevel = currentLevelNumber();
                    startLevelSwap();
                }
                break;

            // Left steps back one level with a borrow. 20 becomes 19, and 0 wraps the tens to
            // maxLevel / 10 with ones 9, so with maxLevel 29 level 0 becomes 29.
            case 2: // '\002'
                digitOnes--;
                if(digitOnes < 0)
                {
                    digitOnes = 9;
                    digitTens--;
                    if(digitTens < 0)
                    {
                        digitTens = maxLevel / 10;
                    }
                }
                tempLevel = currentLevelNumber();
                startLevelSwap();
                break;

            // Right steps forward with a carry. With maxLevel 29, 29 gives ones 0 and tens 3,
            // which exceeds 2 and wraps to 0.
            case 5: // '\005'
                digitOnes++;
                if(digitOnes == 10)
                {
                    digitOnes = 0;
                    digitTens++;
                    if(digitTens > maxLevel / 10)
                    {
                        digitTens = 0;
                    }
                }
                tempLevel = currentLevelNumber();
                startLevelSwap();
                break;

            case 6: // '\006'
                if(maxLevel >= 10)
                {
                    digitTens++;
                    if(digitTens > maxLevel / 10)
                    {
                        digitTens = 0;
                    }
                    tempLevel = currentLevelNumber();
                    startLevelSwap();
                }
                break;

            // Fire saves progress so the chosen level is remembered, clears the screen above the
            // soft keys and enters state 9, where updateGame zooms the preview into the playing
            // board.
            case 8: // '\b'
                try
                {
                    saveProgress();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                ArcadeGame game = this;
                drawTiles(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight - buttonHeight);
                game.gameState = 9;
                break;
            }
            break;
        }
    }

    /**
     * Recombines the digits, for example tens 2 and ones 7 give 27.
     */
    private final int currentLevelNumber()
    {
        return digitTens * 10 + digitOnes;
    }

    /**
     * Auto-repeat for held arrows. It waits 750 ms after the last press, then on each call moves
     * the cursor in state 0 (priority up, down, left, right) or shifts the held piece in state 1.
     * Every move switches to state 4, so the next repeat waits until onAnchorEvent finishes the
     * move and calls this again.
     */
    private final void handleHeldKeys()
    {
        if(System.currentTimeMillis() - lastKeyTime < 750L)
        {
            return;
        }
        switch(gameState)
        {
        case 0: // '\0'
            if(display.isKeyDown(1))
            {
                moveCursor(1);
                return;
            }
            if(display.isKeyDown(6))
            {
                moveCursor(6);
                return;
            }
            if(display.isKeyDown(2))
            {
                moveCursor(2);
                return;
            }
            if(display.isKeyDown(5))
            {
                moveCursor(5);
            }
            break;

        case 1: // '\001'
            if(display.isKeyDown(2))
            {
                tryMoveLeft();
                return;
            }
            if(display.isKeyDown(5))
            {
                tryMoveRight();
                return;
            }
            break;

        default:
            return;
        }
    }

    /**
     * Moves the cursor one cell in direction i (2 left, 5 right, anything else vertical with 1
     * meaning up), wrapping on both axes, and animates it with a BounceScroller. While a piece is
     * held, its cell is emptied before the move and its value written into the new cell
     * afterwards, so the grid always holds the piece under the cursor. It ends in state 4 with
     * this screen listening.
     */
    private final void moveCursor(int i)
    {
        if(gameState == 1)
        {
            // Marks the held piece to be picked up again if falling or clearing interrupts it.
            selectionPending = true;
            setCell(cursorCol, cursorRow, 0);
        }
        if(i == 2 || i == 5)
        {
            int step = i;
            PuzzleScreen animationlayer = this;
            // The step is -1 for left and +1 for right.
            int k1 = step != 2 ? 1 : -1;
            animationlayer.cursorCol += k1;
            // Stepping off either side wraps, for example column -1 becomes columns - 1.
            if(animationlayer.cursorCol < 0)
            {
                animationlayer.cursorCol = animationlayer.columns - 1;
            } else
            if(animationlayer.cursorCol == animationlayer.columns)
            {
                animationlayer.cursorCol = 0;
            }
            // Scroller id 15 marks a horizontal move and 16 a vertical one; onAnchorEvent tells
            // them apart by this id. Edge 3 keeps the direction sign, which onAnchorEvent reads
            // back.
            Anchor anchor;
            (anchor = new BounceScroller(animationlayer.cursorSprite, 15)).setEdge(3, k1);
            anchor.setEdge(905071, panelSpacingX);
            anchor.setEdge(905072, panelSpacingY);
            anchor.setEdge(10220222, 0);
            // The default bounds are the half-tile limits outside the board. The bound in the
            // direction of travel is then replaced by a point one tile past the current position,
            // so the cursor stops on the next cell.
            anchor.setEdge(0, animationlayer.rightBound);
            anchor.setEdge(1, animationlayer.leftBound);
            if(k1 > 0)
            {
                anchor.setEdge(0, animationlayer.cursorSprite.position[0] + tileWidth);
                // Edge 4 gets 7 when the move wrapped to the opposite side and 9 otherwise;
                // onAnchorEvent handles events 7 and 9, and after a wrap it switches edge 4 to 9.
                if(animationlayer.cursorCol == 0)
                {
                    anchor.setEdge(4, 7);
                } else
                {
                    anchor.setEdge(4, 9);
                }
            } else
            {
                anchor.setEdge(1, animationlayer.cursorSprite.position[0] - tileWidth);
                if(animationlayer.cursorCol == animationlayer.columns - 1)
                {
                    anchor.setEdge(4, 7);
                } else
                {
                    anchor.setEdge(4, 9);
                }
            }
            // The cursor sprite's listener is set after this, so both the anchor and
            // onSpriteUpdate report to this screen.
            animationlayer.cursorSprite.setHorizontalAnchor(anchor);
        } else
        {
            int j1 = i;
            PuzzleScreen screen = this;
            int j = j1 != 1 ? 1 : -1;
            screen.cursorRow += j;
            if(screen.cursorRow < 0)
            {
                screen.cursorRow = screen.rows - 1;
            } else
            if(screen.cursorRow == screen.rows)
            {
                screen.cursorRow = 0;
            }
            // Vertical move with scroller id 16, bounded by the top and bottom limits and stepping
            // by tileHeight.
            Anchor anchor1;
            (anchor1 = new BounceScroller(screen.cursorSprite, 16)).setEdge(3, j);
            anchor1.setEdge(905071, panelSpacingX);
            anchor1.setEdge(905072, panelSpacingY);
            anchor1.setEdge(10220222, 0);
            anchor1.setEdge(0, screen.bottomBound);
            anchor1.setEdge(1, screen.topBound);
            if(j > 0)
            {
                anchor1.setEdge(0, screen.cursorSprite.position[1] + tileHeight);
                if(screen.cursorRow == 0)
                {
                    anchor1.setEdge(4, 7);
                } else
                {
                    anchor1.setEdge(4, 9);
                }
            } else
            {
                anchor1.setEdge(1, screen.cursorSprite.position[1] - tileHeight);
                if(screen.cursorRow == screen.rows - 1)
                {
                    anchor1.setEdge(4, 7);
                } else
                {
                    anchor1.setEdge(4, 9);
                }
            }
            // The vertical scroller is also installed as the horizontal anchor, which is where
            // onAnchorEvent reads it back.
            screen.cursorSprite.setHorizontalAnchor(anchor1);
        }
        // Writing the held value at the new cell also sets its sprite bit through setCell, so the
        // board does not draw a second copy under the moving sprite.
        if(gameState == 1)
        {
            setCell(cursorCol, cursorRow, selectedSprite.timers[2]);
        }
        // State 4 lasts until onAnchorEvent sees the cursor arrive.
        gameState = 4;
        cursorSprite.listener = this;
    }

    /**
     * Lifts the piece under the cursor. Its sprite is created while the cell still holds the
     * value, the cell's 0x200 flag is copied onto the sprite as flag 512, and then the cell is
     * emptied. pushUndoStep later rebuilds the cell from exactly these two sprite fields.
     */
    private final void enterEditMode()
    {
        updateCursorSprite();
        cursorSprite.makeVisible();
        cursorSprite.setAnimation(arrowSpriteAlt);
        // Read before createPieceSprite and setCell run, since setCell always clears the flag.
        boolean flag = (wallGrid[cursorCol][cursorRow] & 0x200) > 0;
        selectedSprite = createPieceSprite(cursorCol, cursorRow);
        selectedSprite.setFlag(512, flag);
        // The value now lives only on the sprite; moveCursor writes it back after each step.
        setCell(cursorCol, cursorRow, 0);
        int ai[] = selectedSprite.getBounds();
        drawBoard(ai[0], ai[1], ai[2], ai[3]);
        // The previous cell area is repainted without the piece before state 1 begins.
        gameState = 1;
    }

    /**
     * Finds cells that change and starts their clearing animations. Pass one marks 8 on any piece
     * 1-4 resting on a value-6 cell. Pass two marks 0 on pieces that touch an unmarked neighbour
     * of the same value, on values 5 or 9 resting on a 6, and on an unflagged 9 under a non-empty
     * top. It marks 9 on an unflagged supported 5. Returns true after entering state 5, false when
     * nothing matched.
     */
    private final boolean checkCollisions()
    {
        boolean matched = false;
        clearHint();
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                int cell = getCell(col, row);
                // Every cell starts at 7, meaning no change, so stale marks from earlier calls
                // never carry over.
                solveMarks[col][row] = 7;
                // Pieces standing directly on a value-6 cell are marked first, so pass two can
                // leave them out.
                if(isPieceCell(cell) && row < rows - 1 && getCell(col, row + 1) == 6)
                {
                    solveMarks[col][row] = 8;
                    matched = true;
                }
            }
        }
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                int cell = getCell(col, row);
                // Pieces marked 8 in pass one are not tested again.
                if(solveMarks[col][row] == 8)
                {
                    continue;
                }
                // A neighbour marked 8 does not count as a match, so a piece sitting on a 6 does
                // not clear its twin next to it. Two unmarked adjacent value-2 pieces each see the
                // other and both get 0.
                if(isPieceCell(cell)
                        && ((col > 0 && solveMarks[col - 1][row] != 8 && getCell(col - 1, row) == cell)
                                || (col < columns - 1 && solveMarks[col + 1][row] != 8 && getCell(col + 1, row) == cell)
                                || (row > 0 && solveMarks[col][row - 1] != 8 && getCell(col, row - 1) == cell)
                                || (row < rows - 1 && solveMarks[col][row + 1] != 8 && getCell(col, row + 1) == cell)))
                {
                    solveMarks[col][row] = 0;
                    matched = true;
                    // If the cursor's cell clears, the pending pick-up is cancelled, because there
                    // is no piece left to lift.
                    if(cursorCol == col && cursorRow == row)
                    {
                        selectionPending = false;
                    }
                } else if((cell == 5 || cell == 9) && row < rows - 1 && getCell(col, row + 1) == 6)
                {
                    // Value 5 or 9 resting on a 6 clears as well.
                    solveMarks[col][row] = 0;
                    matched = true;
                    if(cursorCol == col && cursorRow == row)
                    {
                        selectionPending = false;
                    }
                } else if(cell == 5 && row > 0 && (wallGrid[col][row] & 0x200) == 0 && getCell(col, row - 1) != 0 && getCell(col, row - 1) != 7 && (getEdgeMask(col, row) & 1) > 0)
                {
                    // An unflagged value 5 with an open top under a cell that is neither 0 nor 7
                    // becomes value 9 with the flag set in the rebuild loop below.
                    solveMarks[col][row] = 9;
                    matched = true;
                } else if(cell != 5 && cell != 9 || row != 0 && getCell(col, row - 1) != 0 && getCell(col, row - 1) != 7 && (getEdgeMask(col, row) & 1) != 0)
                {
                    // Reached when the cell is not 5 or 9, or when it is but stays supported from
                    // above; only an unflagged supported 9 clears here.
                    if(cell == 9 && row > 0 && (wallGrid[col][row] & 0x200) == 0 && getCell(col, row - 1) != 0 && getCell(col, row - 1) != 7 && (getEdgeMask(col, row) & 1) > 0)
                    {
                        solveMarks[col][row] = 0;
                        matched = true;
                        if(cursorCol == col && cursorRow == row)
                        {
                            selectionPending = false;
                        }
                    }
                } else
                {
                    // A 5 or 9 that lost its support above drops the 0x200 flag and stays as it
                    // is.
                    wallGrid[col][row] &= 0xfffffdff;
                    solveMarks[col][row] = 7;
                }
            }
        }
        // On any match the cursor and held sprite go away (moveCursor already wrote the held value
        // into the grid), all falling sprites stop, and state 5 waits for the clear animations.
        if(matched)
        {
            cursorSprite.makeInvisible();
            if(selectedSprite != null)
            {
                selectedSprite.kill();
                applyBounds(selectedSprite.getBounds());
                selectedSprite = null;
                clearSpriteBit(cursorCol, cursorRow);
            }
            // Reset before the loop below counts one per clearing sprite.
            remainingSprites = 0;
            clearPendingPieces();
            gameState = 5;
            for(int row = 0; row < rows; row++)
            {
                for(int col = 0; col < columns; col++)
                {
                    // The old value is read before the cell is overwritten, because
                    // createPieceSprite animates the old value while the grid already holds the
                    // new mark.
                    int oldCell = getCell(col, row);
                    if(solveMarks[col][row] != 7)
                    {
                        Sprite movingSprite = createPieceSprite(col, row);
                        setCell(col, row, solveMarks[col][row]);
                        // createPieceSprite set the sprite bit, but it is cleared again so
                        // drawPieces paints the new value under the animation.
                        wallGrid[col][row] &= 0xfffffeff;
                        if(solveMarks[col][row] == 9)
                        {
                            wallGrid[col][row] |= 0x200;
                        }
                        // The paused first frame starts playing; each sprite lives 24 and reports
                        // to onSpriteFinished, which counts remainingSprites down.
                        movingSprite.animation.resume();
                        movingSprite.setLifetime((short) 24);
                        movingSprite.listener = this;
                        remainingSprites++;
                    } else if((oldCell == 5 || oldCell == 9) && (row == 0 || getCell(col, row - 1) == 0 || getCell(col, row - 1) == 7 || (getEdgeMask(col, row) & 1) == 0))
                    {
                        // Unmarked cells of value 5 or 9 without support above also lose the flag.
                        wallGrid[col][row] &= 0xfffffdff;
                    }
                }
            }
            // Repaints only when some sprite area was collected.
            if(hintBox[0] >= 0)
            {
                drawBoard(hintBox[0], hintBox[1], hintBox[2], hintBox[3]);
            }
            return true;
        }
        return false;
    }

    /**
     * Recounts solved levels among 0..maxLevel. If one is unsolved, it moves levelIndex forward
     * cyclically to the next unsolved level and splits it into digits. With maxLevel 9, levelIndex
     * 3 and levels 4 and 5 solved, the result is 6.
     */
    private final void pickNextLevel()
    {
        solvedCount = 0;
        for(int solved = 0; solved <= maxLevel; solved++)
        {
            if(isLevelSolved(solved))
            {
                solvedCount++;
            }
        }
        // When every open level is solved nothing changes; this check also keeps the do-while
        // below from looping forever.
        if(solvedCount < maxLevel + 1)
        {
            do
            {
                levelIndex = (levelIndex + 1) % (maxLevel + 1);
            } while(isLevelSolved(levelIndex));
            // Splits the index into digits for the selector, for example 27 gives tens 2 and ones
            // 7.
            digitTens = levelIndex / 10;
            digitOnes = levelIndex - digitTens * 10;
        }
    }

    /**
     * Records the current level as solved, unlocks the next ten levels when all open ones are
     * solved, saves, moves levelIndex on, plays a jingle, and starts the message chain handled in
     * onSpriteFinished (514, then 515, 516 or 517).
     */
    private void finishLevel()
    {
        newUnlocked = false;
        finalLevel = false;


        int solved = levelIndex;
        PuzzleScreen animationlayer = this;
        int byteIndex = solved / 8;
        // Sets the level's bit, using the same byte and mask rule as isLevelSolved.
        animationlayer.levelBits[byteIndex] |= 128 >> solved - (byteIndex << 3);
        solvedCount = 0;
        for(solved = 0; solved <= maxLevel; solved++)
        {
            if(isLevelSolved(solved))
            {
                solvedCount++;
            }
        }
        // Example: with maxLevel 19 and all 20 levels solved, maxLevel becomes 29. Because the
        // count only covers 0..maxLevel, 260 can only be reached once maxLevel is 259, which marks
        // the final level.
        if(solvedCount == maxLevel + 1 && maxLevel < 259)
        {
            maxLevel += 10;
            newUnlocked = true;
        } else if(solvedCount == 260)
        {
            finalLevel = true;
        }
        try
        {
            saveProgress();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // After the last level the index stays put. Otherwise it moves to the next index if that
        // is open, even when already solved, or else pickNextLevel searches from here for an
        // unsolved one.
        if(levelIndex < 259)
        {
            if(levelIndex < maxLevel)
            {
                levelIndex++;
                digitTens = levelIndex / 10;
                digitOnes = levelIndex - digitTens * 10;
            } else
            {
                pickNextLevel();
            }
        }
        // Unlocking and finishing everything play the fanfare; a plain clear plays the clear
        // jingle once.
        if(newUnlocked || finalLevel)
        {
            GameCanvas.engine.reset();
            playMusic(fanfareMusic, 1);
        } else
        {
            GameCanvas.engine.reset();
            playMusic(clearMusic, 1);
        }
        cursorSprite.makeInvisible();
        showSoftLabel(2, "");
        showSoftLabel(5, "");
        // The first message comes after lifetime 48, giving the jingle a head start.
        scheduleMessage(48, (short) 514);
    }

    /**
     * The level counts as empty when no cell holds a value 1-4; cells with other values do not
     * block completion.
     */
    private final boolean isBoardEmpty()
    {
        boolean flag = true;
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                if(isPieceCell(getCell(col, row)))
                {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * Grows the dirty rectangle: the first area is copied in, and later ones are merged with
     * GameCanvas.unionRect, whose result replaces hintBox.
     */
    private final void applyBounds(int ai[])
    {
        if(hintBox[2] == -1)
        {
            System.arraycopy(ai, 0, hintBox, 0, 4);
            return;
        } else
        {
            hintBox = GameCanvas.unionRect(ai, hintBox);
            return;
        }
    }

    /**
     * Moves every loose piece down one row and reports whether any moved. For each column it finds
     * the lowest empty cell with an open top under a movable cell, then walks upward from there
     * around the column, moving each movable cell with an open bottom into the empty cell below.
     * Each moved piece reuses or gets a sprite whose ScrollAnchor target moves one tile down;
     * onAnchorEvent event 10 counts these back and calls this again, so a fall is a chain of
     * one-row steps.
     */
    private final boolean slidePieces()
    {
        clearHint();
        boolean moved = false;
        pendingCount = 0;
        // A copy of the grid is taken on every call.
        for(int i = 0; i < wallGrid.length; i++)
        {
            System.arraycopy(wallGrid[i], 0, cellGridBackup[i], 0, wallGrid[i].length);
        }
        // Columns are handled right to left and rows bottom to top; the board wraps vertically, so
        // the cell above row 0 is the last row.
        for(int col = columns - 1; col >= 0; col--)
        {
            boolean flag = false;
            int stopRow;
            for(stopRow = rows - 1; stopRow >= 0; stopRow--)
            {
                int prevRow = stopRow;
                // The stop row needs a movable cell above it (with wrap), value 0 itself, and an
                // open top side.
                if(isMovable(getCell(col, prevRow > 0 ? prevRow - 1 : rows - 1)) && getCell(col, stopRow) == 0 && (getEdgeMask(col, stopRow) & 1) > 0)
                {
                    flag = true;
                    break;
                }
            }
            // Columns without such a gap are left alone.
            if(flag)
            {
                int scanRow = stopRow;
                // Walking upward from the gap lets a stack move in one step: the lowest piece
                // moves first and frees the cell the next one moves into. The loop visits every
                // row once and stops when it returns to the stop row.
                do
                {
                    int passable;
                    if(isMovable(passable = getCell(col, scanRow)) && getCellBelow(col, scanRow) == 0 && (getEdgeMask(col, scanRow) & 2) > 0)
                    {
                        moved = true;
                        pendingCount++;
                        // A held piece is knocked loose: its value is already in the grid and
                        // falls like any other piece, and selectionPending makes it get picked up
                        // again after it lands.
                        if(selectedSprite != null)
                        {
                            selectionPending = true;
                            selectedSprite.kill();
                            applyBounds(selectedSprite.getBounds());
                            selectedSprite = null;
                            clearSpriteBit(cursorCol, cursorRow);
                        }
                        // If the falling cell is under the cursor, the cursor first moves one row
                        // down and then keeps going while the cell below is empty and the bottom
                        // is open, so it ends on the cell where the piece will come to rest.
                        if(col == cursorCol && scanRow == cursorRow)
                        {
                            do
                            {
                                cursorRow = cursorRow < rows - 1 ? cursorRow + 1 : 0;
                            } while(getCellBelow(cursorCol, cursorRow) == 0 && (getEdgeMask(cursorCol, cursorRow) & 2) > 0);
                        }
                        int targetRow = scanRow;
                        int targetCol = col;
                        // A sprite left over from the previous step is found by the col,row stored
                        // in its userData.
                        Enumeration e = movingPieces.elements();
                        Sprite piece = null;
                        while(e.hasMoreElements())
                        {
                            Sprite sprite = (Sprite)e.nextElement();
                            int[] cell = getPieceCell(sprite);
                            if(cell[0] == targetCol && cell[1] == targetRow)
                            {
                                piece = sprite;
                                break;
                            }
                        }

                        // A reused sprite gets its target pushed one more tile down and is
                        // re-armed, because onAnchorEvent cleared its listener when it arrived.
                        if(piece != null)
                        {
                            Anchor scrollanchor;
                            (scrollanchor = piece.verticalAnchor).setEdge(21100213, scrollanchor.getEdge(21100213) + GameCanvas.intToFixed(tileHeight));
                            piece.listener = this;
                            piece.makeVisible();
                        } else
                        {
                            // A new sprite starts at the cell's screen position with a target one
                            // tile lower. Edge 4 is 10, the event onAnchorEvent waits for.
                            piece = createPieceSprite(col, scanRow);
                            movingPieces.addElement(piece);
                            Anchor scrollanchor1;
                            (scrollanchor1 = new ScrollAnchor(piece)).setEdge(21100213, GameCanvas.intToFixed(piece.position[1] + tileHeight));
                            scrollanchor1.setEdge(21100214, 0);
                            scrollanchor1.setEdge(4, 10);
                            scrollanchor1.setEdge(3, 0);
                            scrollanchor1.setEdge(21100210, panelSpriteX);
                            scrollanchor1.setEdge(21100212, panelSpriteY);
                            piece.setVerticalAnchor(scrollanchor1);
                            piece.listener = this;
                        }
                        // The destination row wraps from the last row to row 0.
                        int row = scanRow < rows - 1 ? scanRow + 1 : 0;
                        setCell(col, scanRow, 0);
                        setCell(col, row, passable);
                        // The destination is marked as drawn by a sprite, and userData moves with
                        // the piece so the next step finds this sprite.
                        wallGrid[col][row] |= 0x100;
                        piece.userData = (new int[] {
                            col, row
                        });
                    }
                } while((scanRow = scanRow > 0 ? scanRow - 1 : rows - 1) != stopRow);
            }
        }
        // Sprites whose listener is still null were not re-armed this step, so they have stopped;
        // removing them repaints their cells from the grid.
        Enumeration enumeration = movingPieces.elements();
        while(enumeration.hasMoreElements())
        {
            Sprite sprite1;
            if((sprite1 = (Sprite)enumeration.nextElement()).listener == null)
            {
                removePiece(sprite1);
            }
        }
        // Something moved: the cursor hides, collected areas are repainted, state 3 waits for the
        // anchors and any pointer drag ends.
        if(moved)
        {
            cursorSprite.makeInvisible();
            if(hintBox[2] != -1)
            {
                drawBoard(hintBox[0], hintBox[1], hintBox[2], hintBox[3]);
            }
            gameState = 3;
            dragging = false;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Stops all falling sprites: each is detached, killed and its cell's sprite bit cleared, then
     * the list and pendingCount are reset.
     */
    private final void clearPendingPieces()
    {
        Enumeration enumeration = movingPieces.elements();
        do
        {
            if(!enumeration.hasMoreElements())
            {
                break;
            }
            Sprite sprite;
            (sprite = (Sprite)enumeration.nextElement()).listener = null;
            removePiece(sprite);
        } while(true);
        movingPieces.removeAllElements();
        pendingCount = 0;
    }

    /**
     * Makes a sprite for the value at (col, row), paused on frame 0, depth 50, inside boardGroup.
     * It stores col,row in userData and the value in timers[2], sets the cell's 0x100 bit so
     * drawPieces leaves that cell to the sprite, and adds its area to the dirty rectangle. The
     * cell must hold a value 1-9, since the animation is cellSprites[value - 1].
     */
    private final Sprite createPieceSprite(int col, int row)
    {
        int value = getCell(col, row);
        wallGrid[col][row] |= 0x100;
        Animation animation;
        (animation = cellSprites[value - 1]).setFrameIndex(0);
        animation.pause();
        Sprite sprite = new Sprite(animation);
        int ai[] = cellScreenPos(col, row);
        sprite.setLeft(ai[0]);
        sprite.setTop(ai[1]);
        // Depth 50 places pieces above the board sprite (10) and below the cursor (100).
        sprite.depth = 50;
        sprite.userData = (new int[] {
            col, row
        });
        sprite.timers[2] = (short) value;
        applyBounds(sprite.getBounds());
        boardGroup.addLayer(sprite);
        return sprite;
    }

    /**
     * Clears 0x100 so drawPieces paints the cell from the grid again.
     */
    private final void clearSpriteBit(int col, int row)
    {
        wallGrid[col][row] &= 0xfffffeff;
    }

    /**
     * Removes a sprite and gives its cell back to the grid renderer, adding its last area to the
     * dirty rectangle first.
     */
    private final void removePiece(Sprite sprite)
    {
        applyBounds(sprite.getBounds());
        int[] cellPos = getPieceCell(sprite);
        clearSpriteBit(cellPos[0], cellPos[1]);
        sprite.kill();
    }

    /**
     * Loads level `level` (zero-based) from the file holding its block of 50, or of 60 in the last
     * modern file, and reduces level to an offset within that file. For example, level 123 opens
     * /101_150.dat at offset 23, and level 230 in modern style opens /201_260.dat at offset 30.
     */
    private void loadLevel(int level) throws IOException
    {
        // Keeps the unreduced index, which parseLevel tests for the 200+ rules.
        levelNumber = level;
        InputStream inputstream;
        if(!modernStyle)
        {
            if(level >= 150) {
                inputstream = Sprite.loadResource("/151_200.dat");
                level -= 150;
            }
            else if(level >= 100) {
                inputstream = Sprite.loadResource("/101_150.dat");
                level -= 100;
            }
            else if(level >= 50) {
                inputstream = Sprite.loadResource("/51_100.dat");
                level -= 50;
            }
            else  {
                inputstream = Sprite.loadResource("/1_50.dat");
            }
        }
        else
        {
            if(level >= 200) {
                inputstream = Sprite.loadResource("/201_260.dat");
                level -= 200;
            }
            else if(level >= 150) {
                inputstream = Sprite.loadResource("/151_200.dat");
                level -= 150;
            }
            else if(level >= 100) {
                inputstream = Sprite.loadResource("/101_150.dat");
                level -= 100;
            }
            else if(level >= 50) {
                inputstream = Sprite.loadResource("/51_100.dat");
                level -= 50;
            }
            else  {
                inputstream = Sprite.loadResource("/1_50.dat");
            }
        }

        // each level is a size byte (columns << 4 | rows) followed by columns * rows cell bytes
        DataInputStream datainputstream = new DataInputStream(inputstream);
        int curLevel = 0;
        byte b = 0;
        int columnCount = 0;
        int rowCount = 0;

        // Reads headers up to and including the target and skips the cell bytes of each earlier
        // level. For offset 2 that is header 0, skip, header 1, skip, header 2, stop; afterwards b
        // is the target's header and the stream sits at its cells.
        while(curLevel <= level)
        {
            b = datainputstream.readByte();
            columnCount = b >> 4;
            rowCount = b & 0xf;
            if(++curLevel <= level)
            {
                datainputstream.skipBytes(columnCount * rowCount);
            }
        }
        // Header and cells are copied into one array in the same layout parseLevel expects.
        byte abyte0[];
        (abyte0 = new byte[columnCount * rowCount + 1])[0] = b;
        for(int i = 1; i <= columnCount * rowCount; i++)
        {
            abyte0[i] = datainputstream.readByte();
        }
        datainputstream.close();
        parseLevel(abyte0);
    }

    /**
     * Returns a value in 0..bound-1 from the shared generator; a bound of 1 always gives 0.
     */
    private static final int randomInt(int bound)
    {
        return Math.abs(PuzzleScreen.randomGen.nextInt() % bound);
    }

    /**
     * Builds all per-level state from data: grid values, the 0x200 flag for supported value-5
     * cells, extra edge walls for levels 200 and up, the corner mask grid, board placement and
     * cursor bounds, a fresh undo history and, in modern style, the floor decoration. Cell bytes
     * are row-major after the header but stored column-first as wallGrid[col][row].
     */
    private void parseLevel(byte[] data)
    {
        byte header = data[0];
        columns = header >> 4;
        rows = header & 0xf;
        // New arrays per level, so nothing from the previous level survives; the decoration pass
        // relies on cellTypes starting at zero.
        cellTypes = new int[columns][rows];
        wallGrid = new int[columns][rows];
        cellGridBackup = new int[columns][rows];
        for(int i5 = 1, i7 = 0; i7 < rows; i7++)
        {
            for(int j6 = 0; j6 < columns; j6++)
            {
                wallGrid[j6][i7] = data[i5];
                // A value 5 under a cell that is neither 0 nor 7, with an open top, starts with
                // the 0x200 flag.
                if(getCell(j6, i7) == 5 && i7 > 0 && getCell(j6, i7 - 1) != 0 && getCell(j6, i7 - 1) != 7 && (getEdgeMask(j6, i7) & 1) > 0)
                {
                    wallGrid[j6][i7] |= 0x200;
                }
                i5++;
            }
        }
        // Levels 200 and up add walls where the vertical and horizontal wrap meets blocked cells
        // (value 7, which is 112 once shifted into bits 4-7).
        if(levelNumber >= 200)
        {
            int i;
            int j = (i = 0);
            do
            {
                if(i >= columns)
                {
                    break;
                }
                // A top cell gets a top wall when the bottom cell of its column is exactly 112,
                // meaning value 7 with no walls.
                if(wallGrid[i][0] != 112 && wallGrid[i][rows - 1] == 112)
                {
                    wallGrid[i][0] |= 1;
                }
                i++;
            } while(true);
            do
            {
                if(j >= rows)
                {
                    break;
                }
                // A left cell gets a left wall when the right cell of its row is exactly 112.
                if(wallGrid[0][j] != 112 && wallGrid[columns - 1][j] == 112)
                {
                    wallGrid[0][j] |= 4;
                }
                j++;
            } while(true);
            // A right cell gets a right wall when the left cell has a left wall or is value 7,
            // unless the right cell is value 7 itself.
            for(int k = 0; k < rows; k++)
            {
                if(((wallGrid[0][k] & 4) > 0 || (wallGrid[0][k] & 0x70) == 112) && (wallGrid[columns - 1][k] & 0x70) != 112)
                {
                    wallGrid[columns - 1][k] |= 8;
                }
            }
            // The same rule for bottom walls against the top row of each column.
            for(int l = 0; l < columns; l++)
            {
                if(((wallGrid[l][0] & 1) > 0 || (wallGrid[l][0] & 0x70) == 112) && (wallGrid[l][rows - 1] & 0x70) != 112)
                {
                    wallGrid[l][rows - 1] |= 2;
                }
            }
            // Every value-7 cell gets walls on each side that faces a cell of another value inside
            // the board.
            for(int i1 = 0; i1 < rows; i1++)
            {
                for(int j1 = 0; j1 < columns; j1++)
                {
                    if((wallGrid[j1][i1] & 0x70) != 112)
                    {
                        continue;
                    }
                    if(i1 > 0 && (wallGrid[j1][i1 - 1] & 0x70) != 112)
                    {
                        wallGrid[j1][i1] |= 1;
                    }
                    if(i1 < rows - 1 && (wallGrid[j1][i1 + 1] & 0x70) != 112)
                    {
                        wallGrid[j1][i1] |= 2;
                    }
                    if(j1 > 0 && (wallGrid[j1 - 1][i1] & 0x70) != 112)
                    {
                        wallGrid[j1][i1] |= 4;
                    }
                    if(j1 < columns - 1 && (wallGrid[j1 + 1][i1] & 0x70) != 112)
                    {
                        wallGrid[j1][i1] |= 8;
                    }
                }
            }
        }
        // Each wall side marks its two end corners. A left wall sets bit 2 (down) at its top
        // corner and bit 1 (up) at its bottom corner; a top wall sets bit 8 (right) at its left
        // corner and bit 4 (left) at its right corner.
        cellGrid = new int[columns + 1][rows + 1];
        for(int k1 = 0; k1 < rows; k1++)
        {
            for(int l1 = 0; l1 < columns; l1++)
            {
                int i7;
                if(((i7 = wallGrid[l1][k1] & 0xf) & 4) > 0)
                {
                    cellGrid[l1][k1] |= 2;
                    cellGrid[l1][k1 + 1] |= 1;
                }
                if((i7 & 8) > 0)
                {
                    cellGrid[l1 + 1][k1] |= 2;
                    cellGrid[l1 + 1][k1 + 1] |= 1;
                }
                if((i7 & 1) > 0)
                {
                    cellGrid[l1][k1] |= 8;
                    cellGrid[l1 + 1][k1] |= 4;
                }
                if((i7 & 2) > 0)
                {
                    cellGrid[l1][k1 + 1] |= 8;
                    cellGrid[l1 + 1][k1 + 1] |= 4;
                }
            }
        }
        // The board is centred horizontally and placed a third of the way down. For example, a
        // view 240 wide with 6 columns of 28, inset 4 and shadowOffset 2 gives (240 - 174) / 2 =
        // 33.
        boardOriginX = (GameCanvas.viewWidth - (columns * tileWidth + inset + shadowOffset)) / 2;
        boardOriginY = (GameCanvas.viewHeight - (rows * tileHeight + inset + shadowOffset)) / 3;
        boardWidthPx = columns * tileWidth;
        boardHeightPx = rows * tileHeight;
        // Each cellScreenPos call overwrites the shared array, so each result is read at once.
        leftBound = cellScreenPos(0, 0)[0] - tileWidth / 2;
        rightBound = cellScreenPos(columns, 0)[0] + tileWidth / 2;
        topBound = cellScreenPos(0, 0)[1] - tileHeight / 2;
        bottomBound = cellScreenPos(0, rows)[1] + tileHeight / 2;
        // The cursor starts on the middle cell, rounding down.
        cursorCol = columns / 2;
        cursorRow = rows / 2;
        updateCursorSprite();
        // Sprites in boardGroup are clipped to the board plus its inset border.
        boardGroup.setClipRect(boardOriginX, boardOriginY, boardWidthPx + inset, boardHeightPx + inset);
        solveMarks = new int[columns][rows];
        // A new level starts with an empty undo history.
        undoHistory = new int[20][][];
        if(PuzzleScreen.modernStyle)
        {
            // Seed 0 makes every load of a level decorate its floor the same way.
            randomGen.setSeed(0L);
            for(int i2 = 0; i2 < rows; i2++)
            {
                for(int k2 = 0; k2 < columns; k2++)
                {
                    // Cells already claimed as part of a flower block (15) are not zero and keep
                    // their value.
                    if(cellTypes[k2][i2] == 0)
                    {
                        if(randomInt(4) == 0)
                        {
                            // A 2x2 flower needs room to the right and below, and none of its four
                            // cells may be value 7.
                            if(k2 < columns - 1 && i2 < rows - 1 && getCell(k2, i2) != 7 && getCell(k2 + 1, i2) != 7 && getCell(k2, i2 + 1) != 7 && getCell(k2 + 1, i2 + 1) != 7)
                            {
                                if(randomInt(1) == 0)
                                {
                                    // The top-left gets 13 or 14, picking the flower frame, and
                                    // the other three get 15.
                                    cellTypes[k2][i2] = 13 + randomInt(2);
                                    cellTypes[k2 + 1][i2] = 15;
                                    cellTypes[k2][i2 + 1] = 15;
                                    cellTypes[k2 + 1][i2 + 1] = 15;
                                } else
                                {
                                    cellTypes[k2][i2] = 4 + randomInt(9);
                                }
                            } else
                            {
                                cellTypes[k2][i2] = 4 + randomInt(9);
                            }
                        } else
                        {
                            // Three cells in four on average get a plain base tile 1-3.
                            cellTypes[k2][i2] = 1 + randomInt(3);
                        }
                    }
                }

            }

        }
    }

    /**
     * Puts the cursor on its cell and shows the arrow animation over a piece, or the selector over
     * an empty or value-7 cell.
     */
    private void updateCursorSprite()
    {
        int ai[] = cellScreenPos(cursorCol, cursorRow);
        cursorSprite.setLeft(ai[0]);
        cursorSprite.setTop(ai[1]);
        int cell;
        if(((cell = getCell(cursorCol, cursorRow)) != 7) && cell != 0)
        {
            cursorSprite.setAnimation(arrowSprite);
            return;
        }
        cursorSprite.setAnimation(selectorSprite);
    }

    /**
     * Converts a cell to the pixel position of its top-left corner and returns the shared cellPos
     * array. Rows also step by tileWidth. For example, origin 33, margin 2, board sprite left 0
     * and column 3 with 28-pixel tiles give x = 33 + 84 + 2 = 119.
     */
    private int[] cellScreenPos(int i, int j)
    {
        cellPos[0] = boardOriginX + (i * tileWidth + margin + boardSprite.getBounds()[0]);
        cellPos[1] = boardOriginY + (j * tileWidth + margin + boardSprite.getBounds()[1]);
        return cellPos;
    }

    /**
     * Converts a pixel to a cell in the shared cellPos array.
     */
    private int[] screenToCell(int i, int j)
    {
        // Adding a tile and subtracting one after the division makes points left of the board map
        // to -1 instead of truncating to 0; for example, one pixel left of column 0 gives (27 /
        // 28) - 1 = -1.
        cellPos[0] = (i - boardSprite.getBounds()[0] - boardOriginX - margin + tileWidth) / tileWidth - 1;
        // Rows have no such shift, which is why callers also check that y lies below the board
        // top.
        cellPos[1] = (j - boardSprite.getBounds()[1] - boardOriginY - margin) / tileHeight;
        return cellPos;
    }

    /**
     * Everything except values 0 and 7 can move and fall.
     */
    private static boolean isMovable(int i)
    {
        if(i != 0 && i != 7)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Values 1-4 are the pieces that clear in matches and must be gone for a level to be complete.
     */
    private static boolean isPieceCell(int i)
    {
        if(i > 0 && i <= 4)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static int[] getPieceCell(Sprite sprite)
    {
        return (int[])sprite.userData;
    }

    // the cell content is kept in bits 4-7 of the grid value
    private final int getCell(int i, int j)
    {
        // Example: 0x153 (sprite bit, value 5, walls 3) gives 5.
        return (wallGrid[i][j] & 0xf0) >> 4;
    }

    /**
     * Looks one row down, wrapping from the last row to row 0.
     */
    private final int getCellBelow(int i, int j)
    {
        int k;
        int l;
        if((k = j) < rows - 1)
        {
            l = k + 1;
        } else
        {
            l = 0;
        }
        return getCell(i, l);
    }

    /**
     * Returns the open sides of cell (i, j) as bits 1 top, 2 bottom, 4 left, 8 right. A side is
     * open only if neither this cell nor the neighbour across it has a wall there. At the board
     * edge only this cell's walls count. Example: a top wall here (0b0001) and bit 4 set on the
     * right neighbour give 0b1110 with bit 8 removed, which is 0b0110.
     */
    private final int getEdgeMask(int i, int j)
    {
        int k = ~getWallBits(i, j) & 0xf;
        // -5, -9, -2 and -3 are masks that clear bits 4, 8, 1 and 2.
        if(i > 0 && (getWallBits(i - 1, j) & 8) > 0)
        {
            k &= -5;
        }
        if(i < columns - 1 && (getWallBits(i + 1, j) & 4) > 0)
        {
            k &= -9;
        }
        if(j > 0 && (getWallBits(i, j - 1) & 2) > 0)
        {
            k &= -2;
        }
        if(j < rows - 1 && (getWallBits(i, j + 1) & 1) > 0)
        {
            k &= -3;
        }
        return k;
    }

    // wall flags are kept in the low four bits of the grid value
    private final int getWallBits(int i, int j)
    {
        return wallGrid[i][j] & 0xf;
    }

    /**
     * Replaces the value nibble with k. It sets the sprite bit 0x100 unless k is 0 or 112 and
     * clears it otherwise, and always clears 0x200, so callers that want the flag set it after
     * this call.
     */
    private void setCell(int i, int j, int k)
    {
        wallGrid[i][j] &= 0xffffff0f;
        wallGrid[i][j] |= k << 4;
        if(k != 0 && k != 112)
        {
            wallGrid[i][j] |= 0x100;
        } else
        {
            wallGrid[i][j] &= 0xfffffeff;
        }
        wallGrid[i][j] &= 0xfffffdff;
    }

    /**
     * Builds the modern floor and effect animations from backgrounds.png and extras.png. Grass
     * ends up with nine frames (six plus three), which matches randomInt(9) and cellTypes 4-12;
     * the burst ends up with five. Any load failure is printed and leaves the rest null.
     */
    private static final void loadSpritesFull()
    {
        try
        {
            Image image = GameCanvas.loadImage("backgrounds.png");
            backgroundTiles = new Animation(image, 0, 0, tileWidth, tileHeight, 3);
            grassTiles = new Animation(image, 0, tileHeight, tileWidth, tileHeight, 6, 15, 3);
            Image extrasImage = GameCanvas.loadImage("extras.png");
            Animation animation_extras = new Animation(extrasImage, 0, 0, tileWidth, tileHeight, 3);
            for(int i = 0; i < 3; i++)
            {
                grassTiles.addFrame(animation_extras.getFrame(i));
            }

            // Flower frames are one and a half tiles wide and two tiles high, two frames.
            flowerTiles = new Animation(extrasImage, 0, tileHeight, tileWidth + tileWidth / 2, tileHeight << 1, 2);

            introIcons = new Animation[4];
            introIcons[0] = new Animation(extrasImage, 0, tileHeight * 3, tileWidth, tileHeight, 1);
            introIcons[1] = new Animation(extrasImage, tileWidth, tileHeight * 3, tileWidth, tileHeight, 1);
            introIcons[2] = new Animation(extrasImage, tileWidth << 1, tileHeight * 3, tileWidth, tileHeight, 1);
            introIcons[3] = new Animation(extrasImage, 0, tileHeight << 2, tileWidth, tileHeight, 1);
            bridgeSprite = new Animation(extrasImage, tileWidth, tileHeight << 2, tileWidth, tileHeight, 2);
            Animation animation2 = new Animation(extrasImage, 0, tileHeight * 5, tileWidth, tileHeight, 3);
            for(int i = 0; i < 3; i++)
            {
                bridgeSprite.addFrame(animation2.getFrame(i));
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Plain style needs only a nine-frame floor animation, paused, from which drawPlainFloor picks
     * a frame per block of ten levels.
     */
    private static final void loadSpritesSimple()
    {
        try
        {
            Image image = GameCanvas.loadImage("backgrounds.png");
            (backgroundTiles = new Animation(image, 0, 0, tileWidth, tileHeight, 9, 15, 3)).setFrameIndex(0);
            backgroundTiles.pause();
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Repaints the whole view except the soft-key strip at the bottom.
     */
    private final void redrawBoard()
    {
        drawBoard(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight - buttonHeight);
    }

    /**
     * Repaints rectangle (i, j, k, l) in layers: background, then the floor under cells, then a
     * shadow pass of walls and corners on views taller than 128, then walls, pieces and corners,
     * and finally the frame segments on open board edges. The clip is reset to the full view at
     * the end so later drawing is not cut.
     */
    private final void drawBoard(int i, int j, int k, int l)
    {
        int ai[] = {
            i, j, k, l
        };
        graphics.setClip(ai[0], ai[1], ai[2], ai[3]);
        drawTiles(i, j, k, l);
        drawPieces(true, ai);
        // On short views the shadow pass is skipped.
        if(GameCanvas.viewHeight > 128)
        {
            drawWallOverlay(true, ai);
            drawGridLines(true, ai);
        }
        drawWallOverlay(false, ai);
        drawPieces(false, ai);
        drawGridLines(false, ai);
        PuzzleScreen animationlayer = this;
        // Frame 1 is drawn as two segments per cell along the top edge and, for the same column,
        // along the bottom edge. The bottom test sits inside the top test, so a column gets a
        // bottom frame only when its top is open as well.
        Sprite sprite = new Sprite(animationlayer.pieceFrameSprite);
        animationlayer.pieceFrameSprite.setFrameIndex(1);
        for(int j1 = 0; j1 < animationlayer.columns; j1++)
        {
            if((animationlayer.getEdgeMask(j1, 0) & 1) > 0 && animationlayer.getCell(j1, 0) != 7)
            {
                sprite.setTop(animationlayer.boardOriginY);
                sprite.setLeft(animationlayer.boardOriginX + j1 * tileWidth);
                sprite.paintIfVisible(0, 0, graphics);
                sprite.paintIfVisible(tileWidth, 0, graphics);
                if((animationlayer.getEdgeMask(j1, animationlayer.rows - 1) & 2) > 0 && animationlayer.getCell(j1, animationlayer.rows - 1) != 7)
                {
                    sprite.setTop(animationlayer.boardOriginY + animationlayer.boardHeightPx);
                    sprite.setLeft(animationlayer.boardOriginX + j1 * tileWidth);
                    sprite.paintIfVisible(0, 0, graphics);
                    sprite.paintIfVisible(tileWidth, 0, graphics);
                }
            }
        }
        // Frame 0 is drawn down the left edge, and on the right edge only in rows whose left side
        // is open too.
        animationlayer.pieceFrameSprite.setFrameIndex(0);
        for(int j2 = 0; j2 < animationlayer.rows; j2++)
        {
            if((animationlayer.getEdgeMask(0, j2) & 4) > 0 && animationlayer.getCell(0, j2) != 7)
            {
                sprite.setTop(animationlayer.boardOriginY + j2 * tileHeight);
                sprite.setLeft(animationlayer.boardOriginX);
                sprite.paintIfVisible(0, 0, graphics);
                sprite.paintIfVisible(0, tileHeight, graphics);
                if((animationlayer.getEdgeMask(animationlayer.columns - 1, j2) & 8) > 0 && animationlayer.getCell(animationlayer.columns - 1, j2) != 7)
                {
                    sprite.setTop(animationlayer.boardOriginY + j2 * tileHeight);
                    sprite.setLeft(animationlayer.boardOriginX + animationlayer.boardWidthPx);
                    sprite.paintIfVisible(0, 0, graphics);
                    sprite.paintIfVisible(0, tileHeight, graphics);
                }
            }
        }

        graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }

    /**
     * Draws the preview at `size` pixels. Cell size is size divided by the longer board side,
     * walls are a fifth of a cell, and the grid is centred in the panel. Empty cells are drawn
     * first, walls next and pieces last, so walls sit between the two layers. For example, size 96
     * on an 8x6 board gives 12-pixel cells and 2-pixel walls.
     */
    private final void drawPreview(int size)
    {
        previewSize = size;
        cellWidth = size / Math.max(columns, rows);
        cellHeight = size / Math.max(columns, rows);
        previewWall = cellWidth / 5;
        previewInset = previewWall;
        boardX = (GameCanvas.viewWidth - size) / 2;
        // Horizontal centring: the preview box is centred in the view, then the grid is centred
        // inside the box.
        boardX = boardX + (size - (columns * cellWidth + previewInset)) / 2;
        boardY = panelY;
        // Vertical centring uses panelWidth rather than size, so a shrinking or growing preview
        // stays centred on the middle of the panel.
        boardY = boardY + (panelWidth - (rows * cellHeight + previewInset)) / 2;
        // Clears the whole panel plus border and two pixels more, so a smaller preview leaves no
        // trace of a larger one.
        drawTiles((GameCanvas.viewWidth - panelWidth - (panelBorder << 1)) / 2 - 2, panelY - panelBorder - 2, panelWidth + (panelBorder << 1) + 4, panelWidth + (panelBorder << 1) + 4);
        graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        drawCellTiles(true);
        PuzzleScreen animationlayer = this;
        int i1 = animationlayer.boardY;
        int j1 = animationlayer.boardX;
        for(int k1 = 0; k1 < animationlayer.rows; k1++)
        {
            for(int l1 = 0; l1 < animationlayer.columns; l1++)
            {
                animationlayer.drawCellWalls(j1, i1, animationlayer.wallGrid[l1][k1] & 0xf, false, true);
                j1 = j1 + animationlayer.cellWidth;
            }

            i1 = i1 + animationlayer.cellHeight;
            j1 = animationlayer.boardX;
        }
        drawCellTiles(false);
    }

    /**
     * Returns the percentage of levels 0..260 that are solved, out of 260, in fixed point and
     * truncated; for example, 13 solved gives 5.
     */
    private final int countSolvedLevelsPercent()
    {
        int scaled = GameCanvas.intToFixed(260);
        solvedCount = 0;
        for(int i = 0; i <= 260; i++)
        {
            if(isLevelSolved(i))
            {
                solvedCount++;
            }
        }
        // 13 / 260 = 0.05, times 100 = 5.
        return GameCanvas.fixedToInt(GameCanvas.fixedMul(GameCanvas.fixedDiv(GameCanvas.intToFixed(solvedCount), scaled), GameCanvas.fixedOne * 100));
    }

    /**
     * Counts solved bits for levels 0..260; it also leaves the result in solvedCount.
     */
    private final int countSolvedLevels()
    {
        solvedCount = 0;
        for(int i = 0; i <= 260; i++)
        {
            if(isLevelSolved(i))
            {
                solvedCount++;
            }
        }
        return solvedCount;
    }

    /**
     * Repaints the whole background, then the level title, the solved count (out of 260 in modern
     * style, as a percent otherwise), a solved or unsolved marker, a subtitle chosen by level
     * range, and a row showing how many pieces of each value 1-4 the level holds.
     */
    private final void drawLevelHeader()
    {
        drawTiles(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The title shows the level number one-based, so levelIndex 0 reads as level 1.
        TextLabel textlabel;
        (textlabel = new TextLabel(textFontAlt, labelStyle, (new StringBuffer()).append(display.getText("M_LEVEL", "LEVEL")).append(" ").append(levelIndex + 1).toString(), null)).paint(graphics, screenWidth / 2, titleY);
        if(PuzzleScreen.modernStyle)
        {
            textlabel.setText((new StringBuffer()).append(countSolvedLevels()).append("/260").toString());
        } else
        {
            textlabel.setText((new StringBuffer()).append(countSolvedLevelsPercent()).append("%").toString());
        }
        textlabel.paint(graphics, textY, titleY);
        Sprite sprite = new Sprite(countSprite);
        // Frame 0 of countSprite marks a solved level and frame 1 an unsolved one.
        if(isLevelSolved(levelIndex))
        {
            countSprite.setFrameIndex(0);
        } else
        {
            countSprite.setFrameIndex(1);
        }
        sprite.setBottom(titleY + 1);
        sprite.position[0] = GameCanvas.viewWidth - textY;
        sprite.paintIfVisible(0, 0, graphics);
        String s = "";
        // Both branches share the ranges up to 188; plain style uses one subtitle for everything
        // from 189 on, while modern style stops it at 199 and adds another for 200 and up.
        if(!PuzzleScreen.modernStyle)
        {
            if(levelIndex < 10)
            {
                s = display.getText("M_BASIC_TUTORIAL", "basic tutorial");
            }
            if(levelIndex > 9 && levelIndex < 20)
            {
                s = display.getText("M_TELEPORTS", "teleports");
            }
            if(levelIndex > 19 && levelIndex < 30)
            {
                s = display.getText("M_THIN_WALLS", "thin walls");
            }
            if(levelIndex > 29 && levelIndex < 50)
            {
                s = display.getText("M_ICE_LEVELS", "ice levels");
            }
            if(levelIndex > 49 && levelIndex < 70)
            {
                s = display.getText("M_FIRE_LEVELS", "fire levels");
            }
            if(levelIndex > 69 && levelIndex < 90)
            {
                s = display.getText("M_FIRE_AND_ICE", "fire and ice");
            }
            if(levelIndex > 89 && levelIndex < 120)
            {
                s = display.getText("M_MIX_AND_MATCH", "mix and match");
            }
            if(levelIndex > 119 && levelIndex < 146)
            {
                s = display.getText("M_ALPHABET_ZONE", "alphabet zone");
            }
            if(levelIndex > 145 && levelIndex < 170)
            {
                s = display.getText("M_PRETTY_TRICKY", "pretty tricky");
            }
            if(levelIndex > 169 && levelIndex < 189)
            {
                s = display.getText("M_VERY_TOUGH", "very tough");
            }
            if(levelIndex > 188)
            {
                s = display.getText("M_COUNTDOWN", "countdown");
            }
        } else
        {

            if(levelIndex < 10)
            {
                s = display.getText("M_BASIC_TUTORIAL", "basic tutorial");
            }
            if(levelIndex > 9 && levelIndex < 20)
            {
                s = display.getText("M_TELEPORTS", "teleports");
            }
            if(levelIndex > 19 && levelIndex < 30)
            {
                s = display.getText("M_THIN_WALLS", "thin walls");
            }
            if(levelIndex > 29 && levelIndex < 50)
            {
                s = display.getText("M_ICE_LEVELS", "ice levels");
            }
            if(levelIndex > 49 && levelIndex < 70)
            {
                s = display.getText("M_FIRE_LEVELS", "fire levels");
            }
            if(levelIndex > 69 && levelIndex < 90)
            {
                s = display.getText("M_FIRE_AND_ICE", "fire and ice");
            }
            if(levelIndex > 89 && levelIndex < 120)
            {
                s = display.getText("M_MIX_AND_MATCH", "mix and match");
            }
            if(levelIndex > 119 && levelIndex < 146)
            {
                s = display.getText("M_ALPHABET_ZONE", "alphabet zone");
            }
            if(levelIndex > 145 && levelIndex < 170)
            {
                s = display.getText("M_PRETTY_TRICKY", "pretty tricky");
            }
            if(levelIndex > 169 && levelIndex < 189)
            {
                s = display.getText("M_VERY_TOUGH", "very tough");
            }
            if(levelIndex >= 189 && levelIndex < 200)
            {
                s = display.getText("M_COUNTDOWN", "countdown");
            }
            if(levelIndex > 199 && levelIndex < 300)
            {
                s = display.getText("M_SNEAKIES", "sneakies");
            }

        }
        TextLabel textlabel1;
        (textlabel1 = new TextLabel(subtitleFont, subtitleStyle, s, null)).paint(graphics, screenWidth / 2, subtitleY);
        Vector vector = new Vector();
        PuzzleScreen animationlayer = this;

        // Counts each piece value 1-4 on the board; values with no pieces are left out of the row.
        for(int type = 1; type < 5; type++)
        {
            short word0 = 0;
            for(int i2 = 0; i2 < animationlayer.rows; i2++)
            {
                for(int l2 = 0; l2 < animationlayer.columns; l2++)
                {
                    if(animationlayer.getCell(l2, i2) == type)
                    {
                        word0++;
                    }
                }
            }

            if(word0 > 0)
            {
                Sprite sprite2;
                (sprite2 = new Sprite(animationlayer.cellSprites[type - 1])).timers[2] = word0;
                vector.addElement(sprite2);
            }
        }

        // The row is centred: with 3 kinds, 28-pixel tiles and spacing 8 it is 84 + 16 = 100 wide,
        // so it starts at (240 - 100) / 2 = 70.
        int k1 = vector.size() * tileWidth + (vector.size() - 1) * listSpacing;
        int l1 = (GameCanvas.viewWidth - k1) / 2;
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); l1 += tileWidth + listSpacing)
        {
            Sprite sprite1;
            (sprite1 = (Sprite)enumeration.nextElement()).setLeft(l1);
            sprite1.setTop(listY);
            sprite1.paintIfVisible(0, 0, graphics);
            textlabel1.setText((new StringBuffer("x")).append(sprite1.timers[2]).toString());
            Sprite countLabel;
            (countLabel = new Sprite(new Animation(textlabel1))).position[0] = sprite1.position[0];
            // On views 240 wide and under 300 high the count label sits half a grid step below the
            // piece instead of a full one.
            countLabel.position[1] = sprite1.getBottom() + ((GameCanvas.viewWidth == 240 && GameCanvas.viewHeight < 300) ? ArcadeGame.gridSize / 2 : ArcadeGame.gridSize);
            countLabel.paintIfVisible(0, 0, graphics);
        }
    }

    /**
     * Repaints the background inside rectangle (i, j, k, l). In modern style during states 6-9 it
     * paints a decorated field: base tiles, scattered grass, then 2x2 flower patches, each from a
     * fixed seed so repaints match. The base and grass layers draw random numbers for every tile
     * in the view, painted or not. Other states, and plain style, tile the floor image instead.
     */
    private final void drawTiles(int i, int j, int k, int l)
    {
        if(PuzzleScreen.modernStyle)
        {
            if(gameState == 7 || gameState == 8 || gameState == 6 || gameState == 9)
            {
                int clipX = k;
                int clipY = j;
                int clipLeft = i;
                graphics.setClip(clipLeft, clipY, clipX, l);
                // Seed 0 gives the base layer the same tile sequence on every repaint.
                randomGen.setSeed(0L);
                int ai[] = {
                    clipLeft, clipY, clipX, l
                };
                Sprite sprite;
                (sprite = new Sprite(backgroundTiles)).setLeft(0);
                sprite.setTop(0);
                // The inner loop leaves x past the view width, so x is reset to 0 after each row.
                for(; sprite.getBounds()[1] < GameCanvas.viewHeight; sprite.position[1] += tileHeight)
                {
                    for(; sprite.getBounds()[0] < GameCanvas.viewWidth; sprite.position[0] += tileWidth)
                    {
                        backgroundTiles.setFrameIndex(randomInt(3));
                        if(GameCanvas.intersects(sprite.getBounds(), ai))
                        {
                            sprite.paintIfVisible(0, 0, graphics);
                        }
                    }

                    sprite.setLeft(0);
                }

                // Seed 5 gives grass its own repeatable sequence; about one tile in four gets one
                // of nine grass frames.
                randomGen.setSeed(5L);
                int px = 0;
                int py = 0;
                sprite.setLeft(0);
                sprite.setTop(0);
                for(; py < GameCanvas.viewHeight; py += tileHeight)
                {
                    for(; px < GameCanvas.viewWidth;)
                    {
                        if(randomInt(4) == 0)
                        {
                            grassTiles.setFrameIndex(randomInt(9));
                            sprite.setAnimation(grassTiles);
                            sprite.setLeft(px);
                            sprite.setTop(py);
                            if(GameCanvas.intersects(sprite.getBounds(), ai))
                            {
                                sprite.paintIfVisible(0, 0, graphics);
                            }
                            px += tileWidth;
                        } else
                        {
                            px += tileWidth;
                        }
                    }

                    px = 0;
                }

                // A second sprite paints the 2x2 base under a flower before the flower itself is
                // drawn.
                Sprite sprite1 = new Sprite(backgroundTiles);
                sprite.setLeft(0);
                sprite.setTop(0);
                int fx = 0;
                // About one position in eight starts a flower patch. A hit moves fx and also fy on
                // by two tiles, so the remaining patches of that pass land on lower rows.
                for(int fy = 0; fy < GameCanvas.viewHeight; fy += tileHeight << 1)
                {
                    for(; fx < GameCanvas.viewWidth;)
                    {
                        if(randomInt(8) == 0)
                        {
                            sprite.setLeft(fx);
                            sprite.setTop(fy);
                            if(GameCanvas.intersects(sprite.getBounds(), ai))
                            {
                                backgroundTiles.setFrameIndex(randomInt(3));
                                sprite1.setLeft(fx);
                                sprite1.setTop(fy);
                                sprite1.paintIfVisible(0, 0, graphics);
                                sprite1.paintIfVisible(tileWidth, 0, graphics);
                                sprite1.paintIfVisible(0, tileHeight, graphics);
                                sprite1.paintIfVisible(tileWidth, tileHeight, graphics);
                                flowerTiles.setFrameIndex(randomInt(2));
                                sprite.setAnimation(flowerTiles);
                                sprite.paintIfVisible(0, 0, graphics);
                            }
                            fx += tileWidth << 1;
                            fy += tileHeight << 1;
                        } else
                        {
                            fx += tileWidth;
                        }
                    }

                    fx = 0;
                }

            } else
            {
                drawTilesPlain(i, j, k, l);
            }
        } else
        {
            drawTilesPlain(i, j, k, l);
        }
    }

    /**
     * Tiles the floor image over the whole view and paints only tiles that touch the rectangle.
     * The grid is aligned to the board's first cell: the start steps back by whole tiles until it
     * is at or above and left of 0.
     */
    private final void drawTilesPlain(int i, int j, int k, int l)
    {
        graphics.setClip(i, j, k, l);
        Sprite sprite = new Sprite(boardBackSprite);
        int ai1[] = boardBackSprite.getDefaultBounds();
        int ai2[] = {
            i, j, k, l
        };
        int i1 = ai1[2];
        int j1 = ai1[3];
        int l1 = boardOriginY + margin;
        int k1 = boardOriginX + margin;
        // For example, a start of 50 with 28-pixel tiles goes 50, 22, -6.
        for(; l1 > 0; l1 -= tileHeight) { }
        for(; k1 > 0; k1 -= tileWidth) { }
        // Steps use the image's own size, from boardBackSprite.getDefaultBounds.
        for(int i2 = 0; l1 < GameCanvas.viewHeight; l1 += j1)
        {
            for(int j2 = k1; j2 < GameCanvas.viewWidth; j2 += i1)
            {
                sprite.setLeft(j2);
                sprite.setTop(l1);
                if(GameCanvas.intersects(sprite.getBounds(), ai2))
                {
                    sprite.paintIfVisible(0, 0, graphics);
                }
            }

        }

    }

    /**
     * Paints preview cells in one of two passes. With flag true it paints empty cells (value 0);
     * with flag false it paints values 1-6 as two-tone squares. Bevels, stripes and icons are
     * added only at full size, when previewSize equals panelWidth.
     */
    private final void drawCellTiles(boolean flag)
    {
        int x = boardX;
        int y = boardY;
        int shade[] = {
            20, 20, 20
        };
        Sprite sprite = new Sprite();
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                int cell;
                // Values 1-6 only; 7 and above are skipped, so the colour tables are never indexed
                // past entry 5.
                if((cell = getCell(col, row)) > 0 && cell < 7 && !flag)
                {
                    graphics.setColor(darkTileColors[cell - 1][0], darkTileColors[cell - 1][1], darkTileColors[cell - 1][2]);
                    graphics.fillRect(x, y, cellWidth, cellHeight);
                    graphics.setColor(lightTileColors[cell - 1][0], lightTileColors[cell - 1][1], lightTileColors[cell - 1][2]);
                    graphics.fillRect(x + previewInset, y + previewInset, cellWidth - (previewInset << 1), cellHeight - (previewInset << 1));
                    if(previewSize == panelWidth)
                    {
                        graphics.drawLine(x + 1, y, x + cellWidth - 2, y);
                        graphics.drawLine(x, y + 1, x, y + cellWidth - 2);
                        // Bevel colours come from GameCanvas.subtractColor applied to the outer
                        // colour with the 20,20,20 shade, once for the inner edge and again for
                        // the right and bottom edge.
                        int lighter[] = GameCanvas.subtractColor(darkTileColors[cell - 1], shade);
                        graphics.setColor(lighter[0], lighter[1], lighter[2]);
                        graphics.drawLine(x + previewInset, y + previewInset, x + cellWidth - previewInset - 2, y + previewInset);
                        graphics.drawLine(x + previewInset, y + previewInset, x + previewInset, y + cellHeight - previewInset - 2);
                        int lightest[] = GameCanvas.subtractColor(lighter, shade);
                        graphics.setColor(lightest[0], lightest[1], lightest[2]);
                        graphics.drawLine(x + cellWidth - 1, y + 1, x + cellWidth - 1, y + cellWidth - 2);
                        graphics.drawLine(x + 1, y + cellWidth - 1, x + cellWidth - 2, y + cellWidth - 1);
                        // Icons are skipped at grid size 8.
                        if(ArcadeGame.gridSize > 8)
                        {
                            sprite.setAnimation(tileIcons[cell - 1]);
                            sprite.position[0] = x + cellWidth / 2;
                            sprite.position[1] = y + cellHeight / 2;
                            sprite.paintIfVisible(0, 0, graphics);
                        }
                    }
                } else if(cell == 0 && flag)
                {
                    graphics.setColor(emptyCellColor[0], emptyCellColor[1], emptyCellColor[2]);
                    graphics.fillRect(x, y, cellWidth, cellHeight);
                    if(previewSize == panelWidth && previewSize == panelWidth)
                    {
                        int lighter[] = GameCanvas.subtractColor(emptyCellColor, shade);
                        graphics.setColor(lighter[0], lighter[1], lighter[2]);
                        // Empty cells get two lines every two pixels, darkened by lineY / 4 and
                        // lineY / 2 and clamped at 0, so cells lower on screen look darker; at
                        // lineY 100 the channels lose 25 and 50.
                        for(int line = 0; line < cellHeight - 1; line += 2)
                        {
                            int lineY;
                            int dark = (lineY = y + line) / 2;
                            int light = lineY / 4;
                            graphics.setColor(emptyCellColor[0] - light < 0 ? 0 : emptyCellColor[0] - light, emptyCellColor[1] - light < 0 ? 0 : emptyCellColor[1] - light,
                                    emptyCellColor[2] - light < 0 ? 0 : emptyCellColor[2] - light);
                            graphics.drawLine(x, lineY + 1, x + cellWidth, lineY + 1);
                            graphics.setColor(emptyCellColor[0] - dark < 0 ? 0 : emptyCellColor[0] - dark, emptyCellColor[1] - dark < 0 ? 0 : emptyCellColor[1] - dark,
                                    emptyCellColor[2] - dark < 0 ? 0 : emptyCellColor[2] - dark);
                            graphics.drawLine(x, lineY, x + cellWidth, lineY);
                        }
                    }
                }
                x += cellWidth;
            }
            y += cellHeight;
            x = boardX;
        }
    }

    /**
     * Paints cells inside area in one of two passes. With flag true it paints the floor under
     * every cell except value 7, including cells drawn by a sprite. With flag false it paints the
     * piece image of every non-zero value other than 7, skipping cells whose sprite bit is set.
     */
    private final void drawPieces(boolean flag, int[] area)
    {
        graphics.setClip(area[0], area[1], area[2], area[3]);
        Sprite sprite = new Sprite();
        int x = boardOriginX + margin;
        int y = boardOriginY + margin;
        // The reused hit rectangle is one tile square; only its position changes per cell.
        scratchRect[2] = tileWidth;
        scratchRect[3] = tileHeight;
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                int cell = getCell(col, row);
                scratchRect[0] = x;
                scratchRect[1] = y;
                // Cells drawn by a sprite keep only their floor, so the moving sprite is not
                // doubled.
                if((wallGrid[col][row] & 0x100) == 0 && GameCanvas.intersects(area, scratchRect))
                {
                    if(cell > 0 && cell != 7 && !flag)
                    {
                        sprite.setAnimation(cellSprites[cell - 1]);
                        sprite.setLeft(x);
                        sprite.setTop(y);
                        sprite.paintIfVisible(0, 0, graphics);
                    } else if(cell != 7 && flag)
                    {
                        // Plain style uses one floor frame per level block, modern style the
                        // per-cell decoration.
                        if(!modernStyle)
                        {
                            drawPlainFloor(sprite, x, y);
                        } else
                        {
                            drawDecoratedFloor(sprite, x, y, col, row);
                        }
                    } else if(cell == 8 && !flag)
                    {
                        sprite.setAnimation((Animation) null);
                        sprite.setLeft(x);
                        sprite.setTop(y);
                        sprite.paintIfVisible(0, 0, graphics);
                    } else if(cell == 9 && !flag)
                    {
                        sprite.setAnimation((Animation) null);
                        sprite.setLeft(x);
                        sprite.setTop(y);
                        sprite.paintIfVisible(0, 0, graphics);
                    }
                } else if(flag && GameCanvas.intersects(area, scratchRect))
                {
                    // The floor still goes under cells a sprite is drawing.
                    if(!modernStyle)
                    {
                        drawPlainFloor(sprite, x, y);
                    } else
                    {
                        drawDecoratedFloor(sprite, x, y, col, row);
                    }
                }
                x += tileWidth;
            }
            // Rows step by tileWidth, which equals tileHeight in every size branch.
            y += tileWidth;
            x = boardOriginX + margin;
        }
    }

    /**
     * Paints one floor frame chosen per block of ten levels; level 37 with nine frames uses frame
     * 3.
     */
    private final void drawPlainFloor(Sprite sprite, int x, int y)
    {
        sprite.setAnimation(backgroundTiles);
        backgroundTiles.setFrameIndex(levelIndex / 10 % backgroundTiles.getFrames().length);
        sprite.setLeft(x);
        sprite.setTop(y);
        sprite.paintIfVisible(0, 0, graphics);
    }

    /**
     * Paints cell (col, row)'s floor from cellTypes, finishing with the chosen animation at the
     * adjusted x and y. Base tiles use frame col mod 3 under grass and flowers, so neighbouring
     * columns vary.
     */
    private final void drawDecoratedFloor(Sprite sprite, int x, int y, int col, int row)
    {
        Animation animation = backgroundTiles;
        sprite.setAnimation(animation);
        sprite.setLeft(x);
        sprite.setTop(y);
        // 1-3 are plain base tiles, 4-12 are a base tile plus grass frame value - 4, 13-14 are a
        // 2x2 base plus a flower, and 15 is part of a flower block.
        switch(cellTypes[col][row])
        {
        case 1:
        case 2:
        case 3:
            animation.setFrameIndex(cellTypes[col][row] - 1);
            break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            backgroundTiles.setFrameIndex(col % 3);
            sprite.setAnimation(backgroundTiles);
            sprite.paintIfVisible(0, 0, graphics);
            (animation = grassTiles).setFrameIndex(cellTypes[col][row] - 4);
            break;

        case 13:
        case 14:
            backgroundTiles.setFrameIndex(col % 3);
            sprite.setAnimation(backgroundTiles);
            sprite.paintIfVisible(0, 0, graphics);
            sprite.paintIfVisible(tileWidth, 0, graphics);
            sprite.paintIfVisible(0, tileHeight, graphics);
            sprite.paintIfVisible(tileWidth, tileHeight, graphics);
            // The flower is drawn a quarter tile to the right of the block's corner.
            x += tileWidth / 4;
            (animation = flowerTiles).setFrameIndex(cellTypes[col][row] - 13);
            break;

        // Cells of a flower block other than the top-left repaint the block's base and flower, so
        // a partial redraw covering only this cell still shows the flower.
        case 15:
        {
            // part of a flower block whose top-left cell sits up or to the left
            if(graphics.getClipWidth() == GameCanvas.viewWidth)
            {
                return;
            }
            // On full-width redraws the top-left cell's own call already painted the block, so
            // this cell draws nothing.
            int srcCol = col;
            int srcRow = row;
            // The top-left is looked for to the left first, then above, and otherwise diagonally
            // up and left.
            if(col > 0 && isFlowerCell(cellTypes[col - 1][row]))
            {
                srcCol--;
                x -= tileWidth;
            } else if(row > 0 && isFlowerCell(cellTypes[col][row - 1]))
            {
                srcRow--;
                y -= tileWidth;
            } else
            {
                srcCol--;
                x -= tileWidth;
                srcRow--;
                y -= tileWidth;
            }
            backgroundTiles.setFrameIndex(srcCol % 3);
            sprite.setAnimation(backgroundTiles);
            sprite.paintIfVisible(0, 0, graphics);
            x += tileWidth / 4;
            (animation = flowerTiles).setFrameIndex(cellTypes[srcCol][srcRow] - 13);
            break;
        }

        default:
            break;
        }
        // Paints the last chosen animation: the base tile for 1-3, grass for 4-12 and the flower
        // for 13-15.
        sprite.setAnimation(animation);
        sprite.setLeft(x);
        sprite.setTop(y);
        sprite.paintIfVisible(0, 0, graphics);
    }

    /**
     * Values 13 and 14 are the top-left cells of flower blocks.
     */
    private static boolean isFlowerCell(int i)
    {
        if(i != 13 && i != 14)
        {
            return false;
        }
        return true;
    }

    /**
     * Draws the walls of each cell whose padded area touches area; flag true draws the shadow
     * version.
     */
    private final void drawWallOverlay(boolean flag, int[] area)
    {
        int y = boardOriginY + margin;
        int x = boardOriginX + margin;
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                // The test area is one tile plus the inset, starting margin up and left, so walls
                // hanging over a cell edge are still found.
                scratchRect[0] = x - margin;
                scratchRect[1] = y - margin;
                scratchRect[2] = tileWidth + inset;
                scratchRect[3] = tileWidth + inset;
                if(GameCanvas.intersects(area, scratchRect))
                {
                    int walls = wallGrid[col][row] & 0xf;
                    int wallY = y;
                    int wallX = x;
                    drawCellWalls(x, wallY, walls, flag, false);
                }
                x += tileWidth;
            }
            y += tileWidth;
            x = boardOriginX + margin;
        }
    }

    /**
     * Draws the walls present in the low bits of walls. In preview mode it uses the preview cell
     * size and thickness; on the board it shifts by margin so each segment sits on the line
     * between cells, and the right and bottom walls are offset by one tile.
     */
    private final void drawCellWalls(int x, int y, int walls, boolean shadow, boolean preview)
    {
        // Bit 4 is the left wall, 8 the right, 1 the top and 2 the bottom.
        if((walls & 4) > 0)
        {
            if(preview)
            {
                drawPreviewVerticalWall(x - previewWall / 2, y - previewWall / 2);
            } else if(shadow)
            {
                drawVerticalWallShadow(x - margin, y + margin);
            } else
            {
                drawVerticalWall(x - margin, y + margin);
            }
        }
        if((walls & 8) > 0)
        {
            if(preview)
            {
                drawPreviewVerticalWall(x + cellWidth - previewWall / 2, y - previewWall / 2);
            } else if(shadow)
            {
                drawVerticalWallShadow(x - margin + tileWidth, y + margin);
            } else
            {
                drawVerticalWall(x - margin + tileWidth, y + margin);
            }
        }
        if((walls & 1) > 0)
        {
            if(preview)
            {
                drawPreviewHorizontalWall(x - previewWall / 2, y - previewWall / 2);
            } else if(shadow)
            {
                drawHorizontalWallShadow(x + margin, y - margin);
            } else
            {
                drawHorizontalWall(x + margin, y - margin);
            }
        }
        if((walls & 2) > 0)
        {
            if(preview)
            {
                drawPreviewHorizontalWall(x - previewWall / 2, y + cellWidth - previewWall / 2);
                return;
            }
            if(shadow)
            {
                drawHorizontalWallShadow(x + margin, y - margin + tileHeight);
                return;
            }
            drawHorizontalWall(x + margin, y - margin + tileHeight);
        }
    }

    /**
     * Modern style tiles edgeSprite frame 11 every inset pixels across tileWidth - inset; with 28
     * and 4 that is six pieces at x, x + 4, ..., x + 20. Plain style draws a filled bar with two
     * outline lines.
     */
    private final void drawHorizontalWall(int x, int y)
    {
        if(modernStyle)
        {
            Sprite sprite = new Sprite(edgeSprite);
            edgeSprite.setFrameIndex(11);
            int end = x + (tileWidth - inset);
            sprite.setTop(y);
            for(; x < end; x += inset)
            {
                sprite.setLeft(x);
                sprite.paintIfVisible(0, 0, graphics);
            }
            return;
        }
        graphics.setColor(fillColor[0], fillColor[1], fillColor[2]);
        graphics.fillRect(x, y, tileWidth - inset, inset);
        graphics.setColor(lineColor[0], lineColor[1], lineColor[2]);
        graphics.drawLine(x, y, x + tileWidth - inset, y);
        graphics.drawLine(x, y + inset - 1, x + tileWidth - inset, y + inset - 1);
    }

    /**
     * Vertical counterpart, using frame 2 and stepping down the cell side.
     */
    private final void drawVerticalWall(int x, int y)
    {
        if(modernStyle)
        {
            Sprite sprite = new Sprite(edgeSprite);
            edgeSprite.setFrameIndex(2);
            int end = y + (tileHeight - inset);
            sprite.setLeft(x);
            for(; y < end; y += inset)
            {
                sprite.setTop(y);
                sprite.paintIfVisible(0, 0, graphics);
            }
            return;
        }
        graphics.setColor(fillColor[0], fillColor[1], fillColor[2]);
        graphics.fillRect(x, y, inset, tileWidth - inset);
        graphics.setColor(lineColor[0], lineColor[1], lineColor[2]);
        graphics.drawLine(x, y, x, y + tileWidth - inset);
        graphics.drawLine(x + inset - 1, y, x + inset - 1, y + tileWidth - inset);
    }

    /**
     * The bar is one wall thickness longer than a cell, so bars of neighbouring cells overlap at
     * the corners.
     */
    private final void drawPreviewHorizontalWall(int x, int y)
    {
        graphics.setColor(wallColor[0], wallColor[1], wallColor[2]);
        graphics.fillRect(x, y, cellWidth + previewWall, previewWall);
    }

    private final void drawPreviewVerticalWall(int x, int y)
    {
        graphics.setColor(wallColor[0], wallColor[1], wallColor[2]);
        graphics.fillRect(x, y, previewWall, cellWidth + previewWall);
    }

    /**
     * Paints a corner piece at each of the (columns + 1) by (rows + 1) corners whose mask is
     * non-zero. Normal frames are mask - 1 (0-14); shadow frames are mask + 14 (15-29), shifted by
     * shadowOffset. For example, mask 10 (down and right) uses frame 9, or 24 as a shadow.
     */
    private final void drawGridLines(boolean flag, int[] area)
    {
        int y = flag ? boardOriginY + shadowOffset : boardOriginY;
        int x = flag ? boardOriginX + shadowOffset : boardOriginX;
        Sprite sprite = new Sprite(edgeSprite);
        for(int row = 0; row < rows + 1; row++)
        {
            for(int col = 0; col < columns + 1; col++)
            {
                if(cellGrid[col][row] > 0)
                {
                    if(flag)
                    {
                        edgeSprite.setFrameIndex(cellGrid[col][row] + 14);
                    } else
                    {
                        edgeSprite.setFrameIndex(cellGrid[col][row] - 1);
                    }
                    sprite.setLeft(x);
                    sprite.setTop(y);
                    if(GameCanvas.intersects(sprite.getBounds(), area))
                    {
                        sprite.paintIfVisible(0, 0, graphics);
                    }
                }
                x += tileWidth;
            }
            x = flag ? boardOriginX + shadowOffset : boardOriginX;
            y += tileHeight;
        }
    }

    /**
     * Same layout as drawHorizontalWall, shifted by shadowOffset, using frame 26 or the edge and
     * shadow colours.
     */
    private final void drawHorizontalWallShadow(int x, int y)
    {
        int left = x + shadowOffset;
        int top = y + shadowOffset;
        if(modernStyle)
        {
            Sprite sprite = new Sprite(edgeSprite);
            edgeSprite.setFrameIndex(26);
            int end = left + (tileWidth - inset);
            sprite.setTop(top);
            for(; left < end; left += inset)
            {
                sprite.setLeft(left);
                sprite.paintIfVisible(0, 0, graphics);
            }
            return;
        }
        graphics.setColor(edgeColor[0], edgeColor[1], edgeColor[2]);
        graphics.fillRect(left, top, tileWidth - inset, inset);
        graphics.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
        graphics.drawLine(left, top, left + tileWidth - inset, top);
        graphics.drawLine(left, top + inset - 1, left + tileWidth - inset, top + inset - 1);
    }

    /**
     * Same layout as drawVerticalWall, shifted by shadowOffset, using frame 17 or the accent and
     * shadow colours.
     */
    private final void drawVerticalWallShadow(int x, int y)
    {
        int left = x + shadowOffset;
        int top = y + shadowOffset;
        if(modernStyle)
        {
            Sprite sprite = new Sprite(edgeSprite);
            edgeSprite.setFrameIndex(17);
            int end = top + (tileHeight - inset);
            sprite.setLeft(left);
            for(; top < end; top += inset)
            {
                sprite.setTop(top);
                sprite.paintIfVisible(0, 0, graphics);
            }
            return;
        }
        graphics.setColor(accentColor[0], accentColor[1], accentColor[2]);
        graphics.fillRect(left, top, inset, tileWidth - inset);
        graphics.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
        graphics.drawLine(left, top, left, top + tileWidth - inset);
        graphics.drawLine(left + inset - 1, top, left + inset - 1, top + tileWidth - inset);
    }

    /**
     * Builds every per-screen sprite, group and label, reads saved progress and opens level
     * select. It must run after initPuzzleConstants, since every sheet rectangle uses the static
     * sizes. A missing or unreadable record starts at level 0 with ten levels open.
     */
    public final void loadScreen()
    {
        loadAddledImage();
        backgroundImage = loadBackgroundImage();
        // The Graphics object is made once and kept, so all later drawing goes to the same
        // offscreen image.
        if(graphics == null)
        {
            graphics = loadBackgroundImage().getGraphics();
        }
        backgroundSprite = new Animation(backgroundImage);
        cellSprites = new Animation[9];
        // Six two-frame piece animations from the first sheet row, one per value, at x = tileWidth
        // * i.
        for(int i = 0; i < 6; i++)
        {
            cellSprites[i] = new Animation(addledImage, tileWidth * i, 0, tileWidth, tileHeight, 2, 16, 127);
        }
        Image image = addledImage;
        tileIcons = new Animation[9];
        // Grid size 8 gets empty icons; the listed larger sizes cut one frame per value from a
        // row; any other size splits a six-frame strip.
        switch(ArcadeGame.gridSize)
        {
        case 8:
            for(int i = 0; i < 6; i++)
            {
                tileIcons[i] = new Animation();
            }
            break;

        case 18:
        case 24:
        case 36:
        case 48:
            for(int i = 0; i < 6; i++)
            {
                tileIcons[i] = new Animation(image, sideSpriteX + sideWidth * i, sideSpriteY, sideWidth, sideHeight, 1);
            }
            break;

        default:
        {
            Animation icons = new Animation(image, sideSpriteX, sideSpriteY, sideWidth, sideHeight, 6, 15, 3);
            for(int i = 0; i < 6; i++)
            {
                tileIcons[i] = new Animation(icons.getFrame(i));
            }
            break;
        }
        }
        // Index 6 (value 7) is empty, and 7 and 8 (values 8 and 9) are single frames from the
        // second sheet row.
        cellSprites[6] = new Animation();
        cellSprites[7] = new Animation(addledImage, tileWidth * 5, tileHeight, tileWidth, tileHeight, 1);
        cellSprites[8] = new Animation(addledImage, tileWidth << 2, tileHeight, tileWidth, tileHeight, 1);
        cellSprites[8].addFrame(new RectShape());
        // Thirty inset-sized frames: corner pieces 0-14 and their shadows 15-29, with frames 2,
        // 11, 17 and 26 doubling as wall segments.
        edgeSprite = new Animation(addledImage, 0, iconSpriteY, inset, inset, 30);
        selectorSprite = new Animation(addledImage, cellSpriteX, cellSpriteY, tileWidth, tileWidth, 1);
        arrowSprite = new Animation(addledImage, 0, pipeSpriteX, tileWidth, tileWidth, 4);
        arrowSpriteAlt = new Animation(addledImage, 0, pipeSpriteY, tileWidth, tileWidth, 4);
        arrowSprite.setFrameDelay(2);
        arrowSprite.setPlayMode(1);
        arrowSpriteAlt.setFrameDelay(2);
        arrowSpriteAlt.setPlayMode(1);
        // Two frames, solved and unsolved, drawn in the level header.
        countSprite = new Animation(addledImage, hudSpriteX, hudSpriteY, hudWidth, hudHeight, 2);
        borderPattern = new Animation(addledImage, bottomSpriteX, bottomSpriteY, bottomWidth, bottomHeight, 3, 16, 127);
        pieceFrameSprite = new Animation(addledImage, tileSpriteX, tileSpriteY, tileSpriteWidth, tileSpriteHeight, 2, 16, 127);
        boardBackSprite = new Animation(tileImage());
        // The board sprite is centred horizontally at the top with depth 10, below pieces (50) and
        // the cursor (100).
        boardSprite = new Sprite(backgroundSprite);
        boardSprite.position[0] = MainMenu.gameWidth / 2;
        boardSprite.setTop(0);
        boardSprite.depth = 10;
        addLayer(boardSprite);
        boardGroup = new WidgetGroup();
        addLayer(boardGroup);
        cursorSprite = new Sprite(selectorSprite);
        cursorSprite.depth = 100;
        // The 512 tag lets onSpriteUpdate keep a held piece on top of the cursor.
        cursorSprite.timers[2] = 512;
        boardGroup.addLayer(cursorSprite);
        movingPieces = new Vector();
        int labelOffset;
        // Lifts the soft-key labels by a per-size amount above the bottom of the screen.
        switch(ArcadeGame.gridSize)
        {
        case 8:
            labelOffset = 0;
            break;

        case 12:
            labelOffset = -1;
            break;

        case 18:
        case 24:
            labelOffset = -4;
            break;

        case 48:
            labelOffset = -17;
            break;

        default:
            labelOffset = -15;
            break;
        }
        leftSoftLabel = new TextLabel(menuFont, menuStyle, "", null);
        leftKeyGroup = new WidgetGroup();
        Sprite leftLabel;
        (leftLabel = new Sprite(new Animation(leftSoftLabel))).position[0] = buttonWidth / 2;
        leftLabel.setBottom(screenHeight + labelOffset);
        leftKeyGroup.addLayer(leftLabel);
        rightSoftLabel = new TextLabel(menuFont, menuStyle, "", null);
        rightKeyGroup = new WidgetGroup();
        Sprite rightLabel;
        (rightLabel = new Sprite(new Animation(rightSoftLabel))).position[0] = screenWidth - buttonWidth / 2;
        rightLabel.setBottom(screenHeight + labelOffset);
        rightKeyGroup.addLayer(rightLabel);
        try
        {
            // Reads in the same order saveProgress writes.
            DataInputStream datainputstream;
            (datainputstream = MainMenu.readRecord("addled_data")).read(levelBits, 0, levelBits.length);
            solvedCount = datainputstream.readInt();
            maxLevel = datainputstream.readInt();
            levelIndex = datainputstream.readInt();
            digitTens = levelIndex / 10;
            digitOnes = levelIndex - digitTens * 10;
            // maxLevel is rounded to the end of its block of ten, for example 23 becomes 29.
            maxLevel = maxLevel / 10 * 10 + 9;
            datainputstream.close();
        }
        catch(Exception exception)
        {
            // Any failure, including a missing record, resets to the first ten levels.
            maxLevel = 9;
            solvedCount = 0;
            digitOnes = 0;
            digitTens = 0;
            levelIndex = 0;
        }
        startLevelSelect();
    }

    private final void showPlayButtons()
    {
        updateUndoKey();
        showSoftLabel(2, display.getText("M_RESET", "reset"));
    }

    // stores the board (with the held piece put back) as the newest undo step
    private final void pushUndoStep()
    {
        // Shifts every slot one step toward 0, dropping the oldest snapshot, so slot 19 is free
        // for the new one.
        for(int i = 0; i <= 18; i++)
        {
            undoHistory[i] = undoHistory[i + 1];
        }
        // A fresh array per step, so later changes to the grid do not alter stored snapshots.
        int[][] snapshot = new int[columns][rows];
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                snapshot[col][row] = wallGrid[col][row];
            }
        }
        // The held piece exists only as a sprite, so its value is put back into the cursor cell,
        // the sprite bit is cleared and the flag is restored from sprite flag 512. Callers must
        // hold a piece, since selectedSprite is read here.
        snapshot[cursorCol][cursorRow] &= ~0xf0;
        snapshot[cursorCol][cursorRow] |= selectedSprite.timers[2] << 4;
        snapshot[cursorCol][cursorRow] &= ~0x100;
        if(selectedSprite.hasFlag(512))
        {
            snapshot[cursorCol][cursorRow] |= 0x200;
        } else
        {
            snapshot[cursorCol][cursorRow] &= ~0x200;
        }
        // Also shows the undo soft key now that a snapshot exists.
        undoHistory[19] = snapshot;
        updateUndoKey();
    }

    /**
     * Restores the newest snapshot into the grid, shifts the history so the previous one becomes
     * newest, drops any held sprite and returns to state 0. With no snapshot it returns false and
     * changes nothing. Snapshot sizes always match the level, because parseLevel starts a new
     * history.
     */
    private final boolean undoMove()
    {
        if(System.currentTimeMillis() - undoTimerStart > undoTimerPeriod)
        {
            undoTimerStart = System.currentTimeMillis();
        }
        // Slot 19 being empty means no undo is available.
        if(undoHistory[19] == null)
        {
            return false;
        }
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                wallGrid[col][row] = undoHistory[19][col][row];
            }
        }
        // Shifts toward 19; slot 0 is then set to null so the same snapshot is never restored
        // twice.
        for(int i = 19; i > 0; i--)
        {
            undoHistory[i] = undoHistory[i - 1];
        }
        undoHistory[0] = null;
        redrawBoard();
        updateUndoKey();
        if(selectedSprite != null)
        {
            selectedSprite.kill();
            selectedSprite = null;
        }
        // The cursor sprite is redrawn for the restored cell before play resumes.
        returnToPlay();
        return true;
    }

    /**
     * The undo key is blank when no snapshot exists.
     */
    private final void updateUndoKey()
    {
        if(undoHistory[19] == null)
        {
            showSoftLabel(5, "");
            return;
        }
        showSoftLabel(5, display.getText("M_UNDO", "undo"));
    }

    /**
     * Shows the cursor with the animation matching its cell and enters the free-cursor state.
     */
    private final void returnToPlay()
    {
        cursorSprite.makeVisible();
        updateCursorSprite();
        gameState = 0;
    }

    /**
     * Hides the arrows and enters state 8, where updateGame shrinks the preview, loads tempLevel
     * and grows it back.
     */
    private final void startLevelSwap()
    {
        display.setFps(0);
        menuGroup.makeInvisible();
        gameState = 8;
    }

    /**
     * Hides the cursor and held piece, paints the reset dialog, relabels the soft keys no and yes,
     * and enters state 11 after saving the state to return to.
     */
    private final void showResetConfirm()
    {
        cursorSprite.makeInvisible();
        if(selectedSprite != null)
        {
            selectedSprite.makeInvisible();
        }
        showDialog(display.getText("M_RESET_DIALOG", "Are you sure you want to reset this level?"));
        showSoftLabel(2, display.getText("M_NO", "no"));
        showSoftLabel(5, display.getText("M_YES", "yes"));
        savedState = gameState;
        gameState = 11;
    }

    /**
     * Enters state 6, starts the menu or fanfare music, reloads levelIndex from its file (which
     * also undoes any play on it) and builds the four arrows in a new menu group.
     */
    private final void startLevelSelect()
    {
        gameState = 6;
        // The fanfare replaces the menu music once every level is solved.
        if(countSolvedLevelsPercent() < 100)
        {
            GameCanvas.engine.reset();
            playMusic(menuMusic, -1);
        } else
        {
            GameCanvas.engine.reset();
            playMusic(fanfareMusic, -1);
        }
        cursorSprite.makeInvisible();
        try
        {
            loadLevel(levelIndex);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Each arrow gets a touch area four grid steps square, centred on its position.
        int hitArea[] = {
            0 - (ArcadeGame.gridSize << 1), 0 - (ArcadeGame.gridSize << 1), ArcadeGame.gridSize << 2, ArcadeGame.gridSize << 2
        };
        display.arrowSprites[0].setBounds(hitArea);
        display.arrowSprites[2].setBounds(hitArea);
        display.arrowSprites[1].setBounds(hitArea);
        display.arrowSprites[3].setBounds(hitArea);
        menuGroup = new WidgetGroup(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight - buttonHeight);
        leftArrowSprite = new Sprite(display.arrowSprites[0]);
        leftArrowSprite.position[0] = GameCanvas.viewWidth / 2;
        // Ids 518-521 identify the arrows in their timers.
        leftArrowSprite.timers[2] = 520;
        leftArrowSprite.listener = this;
        menuGroup.addLayer(leftArrowSprite);
        rightArrowSprite = new Sprite(display.arrowSprites[2]);
        rightArrowSprite.position[0] = GameCanvas.viewWidth / 2;
        menuGroup.addLayer(rightArrowSprite);
        rightArrowSprite.timers[2] = 521;
        rightArrowSprite.listener = this;
        upArrowSprite = new Sprite(display.arrowSprites[1]);
        upArrowSprite.position[1] = panelY + panelWidth / 2;
        menuGroup.addLayer(upArrowSprite);
        upArrowSprite.timers[2] = 518;
        upArrowSprite.listener = this;
        downArrowSprite = new Sprite(display.arrowSprites[3]);
        downArrowSprite.position[1] = panelY + panelWidth / 2;
        menuGroup.addLayer(downArrowSprite);
        downArrowSprite.timers[2] = 519;
        downArrowSprite.listener = this;
        addLayer(menuGroup);
        menuGroup.setBlinkDelay(MainMenu.arrowBlinkDelay);
        // With fewer than ten levels open the tens cannot change, so the two arrows above and
        // below the preview are hidden.
        if(maxLevel < 10)
        {
            leftArrowSprite.makeInvisible();
            rightArrowSprite.makeInvisible();
        }
        drawLevelHeader();
        drawPreview(panelWidth);
        placeSelectArrows();
    }

    // places the four level-select arrows around the preview
    private final void placeSelectArrows()
    {
        // The arrows sit a quarter grid step outside the preview. The first two are placed from
        // the panel's centre line, the other two from the view's centre column, using the
        // preview's current cell size.
        leftArrowSprite.setBottom(upArrowSprite.position[1] - rows * cellWidth / 2 - ArcadeGame.gridSize / 4);
        rightArrowSprite.setTop(upArrowSprite.position[1] + rows * cellWidth / 2 + ArcadeGame.gridSize / 4);
        upArrowSprite.setRight(leftArrowSprite.position[0] - columns * cellWidth / 2 - ArcadeGame.gridSize / 4);
        downArrowSprite.setLeft(leftArrowSprite.position[0] + columns * cellWidth / 2 + ArcadeGame.gridSize / 4);
    }

    /**
     * Called every frame. States 0 and 1 handle auto-repeat, and in state 1 an active drag is fed
     * back as pointer input. States 7, 8 and 9 animate the preview size. It always returns true.
     */
    public final boolean updateGame()
    {
        switch(gameState)
        {
        // A held piece being dragged keeps following the last pointer position.
        case 1:
            if(dragging)
            {
                handlePointer(408032, touchX, touchY);
            }
            // fall through

        case 0:
            handleHeldKeys();
            break;

        case 7:
            // One is added before scaling so growth never stalls: 5 * 1.1 truncates back to 5, but
            // (5 + 1) * 1.1 gives 6.
            previewSize = GameCanvas.fixedToInt(GameCanvas.fixedMul(GameCanvas.intToFixed(previewSize + 1), growScale));
            if(previewSize >= panelWidth)
            {
                previewSize = panelWidth;
                menuGroup.setBlinkDelay(MainMenu.arrowBlinkDelay);
                drawPreview(panelWidth);
                display.setFps(24);
                gameState = 6;
                placeSelectArrows();
                break;
            }
            drawPreview(previewSize);
            break;

        case 8:
            previewSize = GameCanvas.fixedToInt(GameCanvas.fixedMul(GameCanvas.intToFixed(previewSize), shrinkScale));
            drawPreview(previewSize);
            // Once the preview is down to 8 pixels the chosen level is loaded, and state 7 grows
            // it back.
            if(previewSize <= 8)
            {
                levelIndex = tempLevel;
                try
                {
                    loadLevel(levelIndex);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                drawLevelHeader();
                drawPreview(previewSize);
                gameState = 7;
            }
            break;

        case 9:
            previewSize = GameCanvas.fixedToInt(GameCanvas.fixedMul(GameCanvas.intToFixed(previewSize + 1), growScale));
            // The zoom into play ends at six tiles wide.
            if(previewSize >= tileWidth * 6)
            {
                GameCanvas.engine.reset();
                // Play starts here: the undo timer starts, game music plays and the menu is
                // removed.
                undoTimerStart = System.currentTimeMillis();
                playMusic(gameplayMusic, -1);
                menuGroup.kill();
                previewSize = panelWidth;
                menuGroup.setBlinkDelay(MainMenu.arrowBlinkDelay);
                display.setFps(24);
                // A freshly loaded level is first checked for matches, then for falls; only if
                // neither starts does play begin in state 0.
                if(!checkCollisions() && !slidePieces())
                {
                    returnToPlay();
                }
                drawTiles(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                redrawBoard();
                showPlayButtons();
                break;
            }
            drawPreview(previewSize);
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Receives finished sprites. In state 5 it counts clearing animations and resolves the board
     * when the last one ends; in state 10 it moves the message chain on.
     */
    public final void onSpriteFinished(Sprite sprite)
    {
        switch(gameState)
        {
        case 5:
            remainingSprites--;
            if(modernStyle)
            {
                // In modern style a cleared piece of value 1-4 sends up its icon, which is removed
                // once outside its move limits.
                if(sprite.timers[2] <= 4)
                {
                    Sprite icon = new Sprite(sprite.position[0], sprite.position[1], introIcons[sprite.timers[2] - 1]);
                    addLayer(icon);
                    BounceScroller scroller;
                    (scroller = new BounceScroller(icon, 16)).setEdge(3, 0 - ArcadeGame.gridSize / 2);
                    icon.setVerticalAnchor(scroller);
                    icon.setMoveLimits(0 - tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    icon.removeOutsideLimits();
                }
                // A one-shot burst plays at pieces of value 1-4 and at cells that became value 9.
                if(sprite.timers[2] <= 4 || sprite.timers[2] == 9)
                {
                    Animation burst;
                    (burst = bridgeSprite.copy()).setMaxLoops(1);
                    burst.setFrameDelay(3);
                    addLayer(new Sprite(sprite.position[0], sprite.position[1], burst));
                }
            }
            // After the last clear, piece animations return to frame 0 and pause, then falls are
            // checked. If nothing falls, the level ends when no pieces remain, a pending held
            // piece is lifted again, or play resumes.
            if(remainingSprites == 0)
            {
                for(int i = 0; i < cellSprites.length; i++)
                {
                    cellSprites[i].setFrameIndex(0);
                    cellSprites[i].pause();
                }
                if(!slidePieces())
                {
                    if(isBoardEmpty())
                    {
                        finishLevel();
                        return;
                    }
                    if(selectionPending && isMovable(getCell(cursorCol, cursorRow)))
                    {
                        enterEditMode();
                        return;
                    }
                    returnToPlay();
                    redrawBoard();
                }
            }
            break;

        case 10:
        {
            dialogSprite = null;
            // Message chain: 514 shows the clear dialog and then schedules 517 when everything is
            // solved, 515 when levels were unlocked, or else 516 after 152. 516 returns to level
            // select.
            switch(sprite.timers[2])
            {
            case 514:
                showDialog(display.getText("M_LEVEL_CLEAR", "Level Clear!"));
                if(finalLevel)
                {
                    scheduleMessage(152, (short) 517);
                    return;
                }
                if(newUnlocked)
                {
                    scheduleMessage(152, (short) 515);
                    return;
                }
                scheduleMessage(152, (short) 516);
                return;

            case 515:
                // The unlocked range is shown one-based: with maxLevel 19 it reads 11-20.
                showDialog((new StringBuffer()).append(display.getText("M_LEVELS", "Levels")).append(" ").append(maxLevel - 8)
                        .append("-").append(maxLevel + 1).append(" ").append(display.getText("M_UNLOCKED", "Unlocked!"))
                        .toString());
                scheduleMessage(96, (short) 516);
                return;

            case 516:
                redrawBoard();
                startLevelSelect();
                break;

            case 517:
                showDialog(display.getText("M_ALL_LEVELS_COMPLETE", "All Levels Complete!"));
                scheduleMessage(96, (short) 516);
                return;

            default:
                break;
            }
            return;
        }

        default:
            break;
        }
    }

    /**
     * Paints soft key 2 (left) or any other key (right) in its bottom corner. With text it draws a
     * patterned button, the label and a frame; with empty text it repaints the background over the
     * button. The clip is always reset, but nothing else happens on views 116 pixels high or less.
     */
    private void showSoftLabel(int key, String s)
    {
        graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        if(GameCanvas.viewHeight <= 116)
        {
            return;
        }
        if(key == 2)
        {
            leftSoftLabel.setText(s);
            if(s.length() > 0)
            {
                drawButtonBackground(graphics, new int[] {
                    0, GameCanvas.viewHeight - buttonHeight, buttonWidth, buttonHeight
                });
                leftKeyGroup.paintIfVisible(0, labelPadding, graphics);
                graphics.setColor(frameColor[0], frameColor[1], frameColor[2]);
                graphics.drawRect(0, GameCanvas.viewHeight - buttonHeight, buttonWidth, buttonHeight - 1);
                return;
            }
            // One pixel wider than the button so its frame line is erased too.
            drawTiles(0, GameCanvas.viewHeight - buttonHeight, buttonWidth + 1, buttonHeight);
            return;
        }
        rightSoftLabel.setText(s);
        if(s.length() > 0)
        {
            drawButtonBackground(graphics, new int[] {
                GameCanvas.viewWidth - buttonWidth, GameCanvas.viewHeight - buttonHeight, buttonWidth, buttonHeight
            });
            rightKeyGroup.paintIfVisible(0, labelPadding, graphics);
            graphics.setColor(frameColor[0], frameColor[1], frameColor[2]);
            graphics.drawRect(GameCanvas.viewWidth - buttonWidth - 1, GameCanvas.viewHeight - buttonHeight, buttonWidth, buttonHeight - 1);
            return;
        }
        drawTiles(GameCanvas.viewWidth - buttonWidth - 1, GameCanvas.viewHeight - buttonHeight, buttonWidth + 1, buttonHeight);
    }

    /**
     * Paints a framed text box centred horizontally a third of the way down, straight into the
     * offscreen image, where it stays until the board is repainted.
     */
    private void showDialog(String s)
    {
        graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        RectShape frame;
        (frame = new TextLabel(textFont, display.getTextLayout(), s, new int[] {
            ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize
        })).filled = false;
        frame.setColor(frameColor);
        Sprite sprite;
        (sprite = new Sprite(new Animation(frame))).position[0] = GameCanvas.viewWidth / 2;
        sprite.position[1] = GameCanvas.viewHeight / 3;
        drawButtonBackground(graphics, sprite.getBounds());
        sprite.paintIfVisible(0, 0, graphics);
    }

    /**
     * Fills area with the three-frame border pattern: frame 1 for the body, frame 0 along the top
     * and frame 2 along the bottom, then restores the caller's clip.
     */
    private void drawButtonBackground(Graphics g, int[] area)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Tiles are painted at their centre, so each row and column starts half a tile inside the
        // area.
        int half = borderPattern.getDefaultBounds()[2] / 2;
        g.setClip(area[0], area[1], area[2], area[3]);
        int x = area[0];
        int y = area[1];
        int right = area[0] + area[2];
        int bottom = area[1] + area[3];
        borderPattern.setFrameIndex(1);
        while(y - half < bottom)
        {
            for(; x - half < right; x += borderPattern.getDefaultBounds()[2])
            {
                borderPattern.paint(g, x, y);
            }
            y += borderPattern.getDefaultBounds()[3];
            x = half;
        }
        int topX = area[0];
        int topY = area[1] + half;
        borderPattern.setFrameIndex(0);
        for(; topX - half < right; topX += borderPattern.getDefaultBounds()[2])
        {
            borderPattern.paint(g, topX, topY);
        }
        int bottomX = half;
        int bottomY = bottom - 1 - borderPattern.getDefaultBounds()[3] / 2;
        borderPattern.setFrameIndex(2);
        for(; bottomX - half < right; bottomX += borderPattern.getDefaultBounds()[2])
        {
            borderPattern.paint(g, bottomX, bottomY);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shows the quit dialog and returns false.
     */
    public final boolean confirmQuit()
    {
        showQuitDialog();
        return false;
    }

    /**
     * Pausing is refused in the reset dialog (state 11) and in state 23010805.
     */
    public final boolean canPause()
    {
        if(!super.canPause())
        {
            return false;
        }
        if(gameState != 11 && gameState != 23010805)
        {
            return true;
        }
        return false;
    }

    /**
     * Play, dialog and message states resume game music; menu states resume menu music, or the
     * fanfare once every level is solved.
     */
    public final void resumeMusic()
    {
        switch(gameState)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
        case 11:
        case 12:
            GameCanvas.engine.reset();
            playMusic(gameplayMusic, -1);
            return;

        case 6:
        case 7:
        case 8:
        case 9:
            if(countSolvedLevelsPercent() < 100)
            {
                GameCanvas.engine.reset();
                playMusic(menuMusic, -1);
                return;
            }
            GameCanvas.engine.reset();
            playMusic(fanfareMusic, -1);
            break;

        default:
            break;
        }
    }

    /**
     * Resets the sound engine when more than one player is active, then plays with the given loop
     * count; callers pass -1 for looping music and 1 for jingles.
     */
    private static void playMusic(int music, int loops)
    {
        if(GameCanvas.engine.getPlayerCount() > 1)
        {
            GameCanvas.engine.reset();
        }
        MainMenu.playSound(music, loops);
    }

    /**
     * Called every frame for each listening sprite. In state 3 falling pieces wrap from the bottom
     * of the board to the top; in state 4 a held piece follows the cursor.
     */
    public final boolean onSpriteUpdate(Sprite sprite)
    {
        switch(gameState)
        {
        case 3:
        {
            // pieces falling off the bottom wrap around to the top
            Anchor anchor;
            // Once a falling piece passes the board bottom, it and its anchor target both move up
            // one board height, so the fall continues from the top. With height 168, a sprite at
            // origin + 170 moves to origin + 2.
            if((anchor = sprite.verticalAnchor) instanceof ScrollAnchor && sprite.position[1] > boardOriginY + boardHeightPx)
            {
                sprite.position[1] -= boardHeightPx;
                anchor.setEdge(21100213, anchor.getEdge(21100213) - GameCanvas.intToFixed(boardHeightPx));
            }
            break;
        }

        case 4:
            switch(sprite.timers[2])
            {
            case 512:
                if(selectedSprite != null)
                {
                    selectedSprite.position[0] = cursorSprite.position[0];
                    selectedSprite.position[1] = cursorSprite.position[1];
                }
                return true;

            default:
                return true;
            }

        default:
            break;
        }
        return true;
    }

    /**
     * Handles anchor events. In state 3, event 10 means a falling piece reached its target; in
     * state 4, events 7 and 9 mean the cursor wrapped or arrived.
     */
    public final boolean onAnchorEvent(Sprite sprite, int id, int event)
    {
        switch(gameState)
        {
        case 3:
            switch(event)
            {
            // Each arrival is counted off. When the last piece of the step arrives, matches are
            // checked first, then another slide step.
            case 10:
                pendingCount--;
                sprite.listener = null;
                if(pendingCount == 0)
                {
                    if(checkCollisions())
                    {
                        return false;
                    }
                    Anchor anchor = sprite.verticalAnchor;
                    // When nothing more falls, the sprite is snapped to its target, all falling
                    // sprites are removed and the screen settles: it finishes the level if empty,
                    // lifts a pending held piece, or returns to play.
                    if(!slidePieces())
                    {
                        clearHint();
                        sprite.position[1] = GameCanvas.fixedToRoundedInt(anchor.getEdge(21100213));
                        clearPendingPieces();
                        if(isBoardEmpty())
                        {
                            finishLevel();
                            return false;
                        }
                        int cell = getCell(cursorCol, cursorRow);
                        if(selectionPending && isMovable(cell))
                        {
                            drawBoard(hintBox[0], hintBox[1], hintBox[2], hintBox[3]);
                            enterEditMode();
                        } else
                        {
                            returnToPlay();
                            drawBoard(hintBox[0], hintBox[1], hintBox[2], hintBox[3]);
                        }
                        return false;
                    }
                }
                // True when slidePieces re-armed this sprite for another row, false when it has
                // stopped.
                if(sprite.listener != null)
                {
                    return true;
                }
                return false;

            default:
                return true;
            }

        case 4:
            switch(event)
            {
            case 7:
            {
                // the cursor wrapped around the board edge
                dragging = false;
                // After a wrap the bound in the direction of travel is reset one tile inside the
                // opposite limit, and edge 4 goes back to 9 so the next event is a plain arrival.
                Anchor anchor = sprite.horizontalAnchor;
                if(id == 15)
                {
                    if(anchor.getEdge(3) > 0)
                    {
                        anchor.setEdge(0, leftBound + tileWidth);
                    } else
                    {
                        anchor.setEdge(1, rightBound - tileWidth);
                    }
                } else if(anchor.getEdge(3) > 0)
                {
                    anchor.setEdge(0, topBound + tileHeight);
                } else
                {
                    anchor.setEdge(1, bottomBound - tileHeight);
                }
                anchor.setEdge(4, 9);
                return true;
            }

            // The cursor arrived. Without a held piece, play resumes and held keys may repeat at
            // once; with one, the piece snaps to the cursor and matches and falls are checked
            // before edit mode continues.
            case 9:
                ((BounceScroller) sprite.horizontalAnchor).snapToBound();
                cursorSprite.listener = null;
                if(selectedSprite == null)
                {
                    returnToPlay();
                    handleHeldKeys();
                    return false;
                }
                selectedSprite.position[0] = cursorSprite.position[0];
                selectedSprite.position[1] = cursorSprite.position[1];
                if(!checkCollisions() && !slidePieces())
                {
                    gameState = 1;
                    handleHeldKeys();
                    return false;
                }
                return true;

            default:
                return true;
            }

        default:
            break;
        }
        return true;
    }

    public final void onSpriteEvent(Sprite sprite, int event) {}

    public final void onShow() {}

    public final void hide() {}

    /**
     * Pausing silences sound and hides the level-select arrows; resuming restarts arrow blinking
     * in state 6 and the music for the current state.
     */
    public final void setPaused(boolean paused)
    {
        super.setPaused(paused);
        if(paused)
        {
            GameCanvas.engine.reset();
            if(menuGroup != null)
            {
                menuGroup.makeInvisible();
                return;
            }
        } else
        {
            if(gameState == 6)
            {
                menuGroup.setBlinkDelay(MainMenu.arrowBlinkDelay);
            }
            resumeMusic();
        }
    }

    public final void onStop() {}

    public final Renderable createDrawables()
    {
        return new RectShape();
    }

    public final void buildLevel() {}

    public final void continueGame()
    {
        show();
    }

    /**
     * Loads the music for the current style, then builds the screen and opens level select.
     */
    public final void show()
    {
        loadSounds();
        loadScreen();
    }

    public final void loadSounds()
    {
        if(!modernStyle)
        {
            gameplayMusic = display.loadSound("gym");
            menuMusic = display.loadSound("spf");
            clearMusic = display.loadSound("smsg");
            fanfareMusic = display.loadSound("otj");
            return;
        }
        gameplayMusic = display.loadSound("meteorz");
        menuMusic = display.loadSound("hoodies");
        clearMusic = display.loadSound("battle");
        fanfareMusic = display.loadSound("battle");
    }

    /**
     * Turns touch input into key presses. 408031 reports whether a point lies on the board. 408032
     * stores the point and, while a held piece is dragged, sends left or right once the pointer
     * leaves the cursor cell's column. 408033 maps the bottom corners to 42 and 35, picks up a
     * tapped cell, drops a held piece, confirms level select inside the preview or ends a message.
     * Everything not returned early goes to the base class.
     */
    public final boolean handlePointer(int type, int x, int y)
    {
        while(true)
        {
            switch(type)
            {
            case 408031:
            {
                dragging = false;
                int[] cell = screenToCell(x, y);
                // Besides the cell range, y must lie below the board top, because screenToCell
                // truncates rows toward zero.
                if(y - boardSprite.getBounds()[1] - boardOriginY > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < columns && cell[1] < rows)
                {
                    return true;
                }
                return false;
            }

            case 408032:
                touchX = x;
                touchY = y;
                if(gameState == 1 && dragging)
                {
                    int[] pos = cellScreenPos(cursorCol, cursorRow);
                    if(x < pos[0])
                    {
                        onKey(2);
                    } else if(x > pos[0] + tileWidth)
                    {
                        onKey(5);
                    }
                }
                return true;

            case 408033:
                touchX = x;
                touchY = y;
                // The bottom corners act as soft keys except in level select.
                if(y >= GameCanvas.viewHeight - buttonHeight && x < buttonWidth && gameState != 6)
                {
                    onKey(42);
                    return true;
                }
                if(y >= GameCanvas.viewHeight - buttonHeight && x > GameCanvas.viewWidth - buttonWidth && gameState != 6)
                {
                    onKey(35);
                    return true;
                }
                // In state 0 a tap on the board moves the cursor there, sends 8 through onKey and
                // starts a drag.
                if(gameState == 0)
                {
                    int[] cell = screenToCell(x, y);
                    if(y - boardSprite.getBounds()[1] - boardOriginY > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < columns && cell[1] < rows)
                    {
                        cursorCol = cell[0];
                        cursorRow = cell[1];
                        updateCursorSprite();
                        onKey(8);
                        dragging = true;
                        return true;
                    }
                    break;
                }
                // In state 1 a tap sends 8 to drop the held piece and then loops with the same
                // event, so the tap is handled again in the state that follows.
                if(gameState == 1)
                {
                    onKey(8);
                    continue;
                }
                // In level select only a tap inside the area framed by the four arrows confirms.
                if(gameState == 6)
                {
                    if(x > upArrowSprite.getRight() + ArcadeGame.gridSize && x < downArrowSprite.getBounds()[0] - ArcadeGame.gridSize && y > leftArrowSprite.getBottom() && y < rightArrowSprite.getBottom())
                    {
                        onKey(8);
                    }
                    break;
                }
                if(gameState == 10)
                {
                    onKey(8);
                }
                break;

            default:
                break;
            }
            return super.handlePointer(type, x, y);
        }
    }

    public final WidgetGroup getMenu()
    {
        return null;
    }

    /**
     * cellPos is allocated once for the class and shared by every instance.
     */
    static
    {
        cellPos = new int[] {
            0, 0
        };
    }
}
