/**
 * A thin wrapper around a board with a grid-selectable item. Drawing
 * the selection controls and messaging are taken care of.
 */
public final class ScreenGrid extends WidgetGroup implements SpriteListener {
    /** Blink delay of the arrow group */
    public static byte arrowBlinkDelay = 6;
    /** Turn amount a cursor starts with, and the limit it keeps turning past */
    private static int turnThreshold;
    /** The amount the cursor turns in one frame */
    private static int turnSpeed;
    /** Unit size in fixed point, base for turnThreshold and turnSpeed */
    private static int scale;

    /** Number of columns the board has */
    private int columns;
    /** Number of rows the board has */
    private int rows;
    /** Index of selected column */
    private int selectedCol;
    /** Index of selected row */
    private int selectedRow;
    /** Horizontal offset of the arrows from board */
    private int arrowOffsetX;
    /** Vertical offset of the arrows from board */
    private int arrowOffsetY;

    /** The position of the board */
    private int originX;
    /**
     * Home position. The board is put back here after every move, shake or reset.
     */
    private int originY;
    /** Width and height taken from the host's bounds */
    private int cellWidth;
    /**
     * Read from index 2 and 3 of host.getBounds() and used for the far cursor edges.
     */
    private int cellHeight;
    /** The board */
    private WidgetGroup board;
    /** Current cell item the cursor is over */
    private Sprite cellItem;
    /** Arrow sprites around the board */
    private Sprite upArrow;
    /**
     * The left and right arrows exist only with more than one column, and the up and down arrows
     * only with more than one row. Every use is guarded by the same test.
     */
    private Sprite downArrow;
    private Sprite leftArrow;
    private Sprite rightArrow;
    /** A WidgetGroup containing the arrow sprites */
    private WidgetGroup arrowGroup;
    /** A WidgetGroup for the overlay */
    private WidgetGroup overlay;
    /** Scrolling cursors for horizontal and vertical movement */
    private Anchor columnCursor;
    /**
     * The column cursor reports kind 15 and the row cursor kind 16 to onAnchorEvent.
     */
    private Anchor rowCursor;
    /** Host board */
    private Board host;
    /** Screen ID */
    private int screenId;
    /** State 1 means moving, state 2 is idle, state 3 means ignore key input */
    private int state;
    /** How fast the cursor turns per frame, signed by direction */
    private int moveDirection;

    /**
     * Construct a grid panel. It's drawn over the host and takes messages.
     * @param screenId ID passed to the host
     * @param host host board
     * @param cols # of columns
     * @param rows # of rows
     * @param selCol initial selected column
     * @param selRow initial selected row
     * @param x x position
     * @param y y position
     */
    public ScreenGrid(int screenId, Board host, int cols, int rows, int selCol, int selRow, int x, int y) {
        this.arrowOffsetX = MainMenu.unitSize;
        this.arrowOffsetY = MainMenu.unitSize;
        // These statics are shared by all grids and rewritten by each constructor from the current
        // unit size.
        scale = GameCanvas.intToFixed(MainMenu.unitSize);
        // turnThreshold is two thirds of a unit: a unitSize of 12 gives 8, in fixed point.
        turnThreshold = GameCanvas.fixedDiv(scale, GameCanvas.fixedOne + GameCanvas.fixedHalfOne);
        // turnSpeed is a quarter of a unit per update: a unitSize of 12 gives 3, in fixed point.
        turnSpeed = GameCanvas.fixedDiv(scale, GameCanvas.intToFixed(4));

        // Set data fields
        this.columns = cols;
        this.rows = rows;
        this.screenId = screenId;
        this.selectedCol = selCol;
        this.selectedRow = selRow;
        this.host = host;

        // Retrieve host bounds and initial cell item
        this.cellWidth = host.getBounds()[2];
        this.cellHeight = host.getBounds()[3];
        this.cellItem = host.createCell(screenId, selCol, selRow);

        // Retrieve initial positions
        this.originX = x;
        this.originY = y;

        // Start idle
        this.state = 2;

        // Make singleton board group
        this.board = new WidgetGroup();
        this.board.position[0] = this.originX;
        this.board.position[1] = this.originY;
        // The grid listens to the board so its updates, anchor events and timers reach this class;
        // resume sets this again.
        this.board.listener = this;
        this.board.addLayer(this.cellItem);
        // Bounds must be computed before updateArrows places the arrows against them.
        this.board.computeBounds();
        host.addLayer(this.board);

        // Create scrolling cursors and add them
        this.columnCursor = new BounceScroller(this.board, 15);
        this.columnCursor.setEdge(4, 7);
        this.columnCursor.setEdge(10220222, 0);
        this.columnCursor.setEdge(3, 0);
        this.board.setHorizontalAnchor(this.columnCursor);
        this.rowCursor = new BounceScroller(this.board, 16);
        this.rowCursor.setEdge(4, 7);
        this.rowCursor.setEdge(10220222, 0);
        this.rowCursor.setEdge(3, 0);
        this.board.setVerticalAnchor(this.rowCursor);

        // Runs only after both cursors exist and the cell item is set, since it writes cursor
        // edges from the cell bounds.
        this.updateHorizontalCursor(true);
        this.updateVerticalCursor(true);

        // Create button group
        this.arrowGroup = new WidgetGroup();

        // Create left and right arrows
        if(this.columns > 1) {
            // arrowSprites is used as 0 up, 1 left, 2 down and 3 right.
            this.leftArrow = new Sprite(((MainMenu)GameCanvas.instance).arrowSprites[1]);
            this.leftArrow.position[1] = this.originY;
            this.arrowGroup.addLayer(this.leftArrow);
            this.rightArrow = new Sprite(((MainMenu)GameCanvas.instance).arrowSprites[3]);
            this.rightArrow.position[1] = this.originY;
            this.arrowGroup.addLayer(this.rightArrow);
        }

        // Create up and down arrows
        if(this.rows > 1) {
            this.upArrow = new Sprite(((MainMenu)GameCanvas.instance).arrowSprites[0]);
            this.upArrow.position[0] = this.originX;
            this.arrowGroup.addLayer(this.upArrow);
            this.downArrow = new Sprite(((MainMenu)GameCanvas.instance).arrowSprites[2]);
            this.downArrow.position[0] = this.originX;
            this.arrowGroup.addLayer(this.downArrow);
        }
        this.updateArrows();

        // Add group to host
        host.addLayer(this.arrowGroup);

        // Start buttons' animation
        this.arrowGroup.setBlinkDelay(arrowBlinkDelay);
    }

    /**
     * Raise the depth of the grid, its board and overlay, and refresh the host.
     */
    public final void lock() {
        // The grid, board and overlay get the same depth so they stay together; the host is
        // refreshed afterwards.
        this.depth = 0x200;
        if(this.overlay != null)
            this.overlay.depth = 0x200;
        this.board.depth = 0x200;

        this.host.refresh();
    }

    /** Set horizontal arrow offset */
    public final void setOffsetX(int x) {
        this.arrowOffsetX = x;
        this.updateArrows();
    }

    /** Set vertical arrow offset, if there are rows */
    public final void setOffsetY(int y) {
        // With a single row there are no vertical arrows, so the offset is left unchanged.
        if(this.rows > 1) {
            this.arrowOffsetY = y;
            this.updateArrows();
        }
    }

    /** Place the arrows around the board */
    private void updateArrows() {
        // Place arrows in correct places
        if(this.columns > 1) {
            // Arrows sit outside the board bounds by the offset. For example, a board left edge of
            // 50 and an offset of 12 put the left arrow's right edge at 38.
            this.leftArrow.setRight(this.board.getBounds()[0] - this.arrowOffsetX);
            this.rightArrow.setLeft(this.board.getRight() + this.arrowOffsetX);
        }
        if(this.rows > 1) {
            this.upArrow.setBottom(this.board.getBounds()[1] - this.arrowOffsetY);
            this.downArrow.setTop(this.board.getBottom() + this.arrowOffsetY);
        }
    }

    /**
     * Handle button presses by going into the selection mode.
     */
    public final void onKey(int keyCode) {
        // Keys are taken only while idle (state 2); the moving and ignoring states drop them. Game
        // actions 1, 6, 2, 5 and 8 are the MIDP UP, DOWN, LEFT, RIGHT and FIRE.
        int gameAction = GameCanvas.instance.getGameAction(keyCode);
        switch(this.state) {
            // In idle state
            case 2:
                // The defaults describe a forward turn. The up and left cases negate them and fall
                // through into the down and right code.
                int turnAmount = turnThreshold;
                this.moveDirection = turnSpeed;
                switch(gameAction) {
                    case 1:
                    case 50:
                        // break unless multiple rows
                        if(this.rows <= 1) break;

                        turnAmount = 0 - turnThreshold;
                        this.moveDirection = 0 - turnSpeed;
                    case 6:
                    case 56:
                        // break unless multiple rows				
                        if(this.rows <= 1) break;

                        // Reset cursor in case anything changed
                        this.updateVerticalCursor(true);
                        // The turn starts at plus or minus turnThreshold, and onSpriteUpdate keeps
                        // pushing it by moveDirection.
                        this.rowCursor.setEdge(10220220, turnAmount);
                        this.state = 1;
                        break;
                    case 2:
                    case 52:
                        // break unless multiple columns
                        if(this.columns <= 1) break;

                        turnAmount = 0 - turnThreshold;
                        this.moveDirection = 0 - turnSpeed;
                    case 5:
                    case 54:
                        // break unless multiple columns
                        if(this.columns <= 1) break;

                        // Reset cursor in case anything changed
                        this.updateHorizontalCursor(true);
                        this.columnCursor.setEdge(10220220, turnAmount);
                        this.state = 1;
                        break;
                    case 8:
                    case 53:
                        // Does the host accept the selection?
                        if(!this.host.acceptSelection(this.screenId, this.board, this.selectedCol, this.selectedRow)) {
                            // Not accepted: shake the board
                            ScreenGrid grid = this;
                            // Shake: speed is a third of a unit, bouncing a sixth of a unit either
                            // side of the board. With a unitSize of 12 and x at 50, the board
                            // moves between 48 and 52 at speed 4. Timer 24 with id 1 ends it in
                            // onSpriteEvent.
                            grid.columnCursor.setEdge(3, MainMenu.unitSize / 3);
                            grid.columnCursor.setEdge(1, grid.board.position[0] - MainMenu.unitSize / 6);
                            grid.columnCursor.setEdge(0, grid.board.position[0] + MainMenu.unitSize / 6);
                            grid.columnCursor.setEdge(10220222, 127);
                            grid.board.setListenerTimer(24, (byte) 1);
                            this.state = 3;
                            break;
                        }

                        // Accepted: keys stay ignored until resume is called, for example through
                        // timer event 12051.
                        this.state = 3;
                        break;
                    default:
                        // Not a movement key                        
                        break;
                }

                // In animation, not idle
                if(this.state == 1 || this.state == 3 || this.state == 3)
                    this.arrowGroup.makeInvisible();
                break;
            default:
                // Moving or ignoring, break
                break;
        }
    }

    /**
     * Pause messages.
     */
    public final void pause() {
        // Pausing only works from idle, so a move already under way finishes normally.
        if(this.state == 2) {
            this.state = 3;

            // Stop animations
            this.arrowGroup.makeInvisible();
        }
    }

    /**
     * Resume messages.
     */
    public final void resume() {
        // Was input being ignored?
        if(this.state == 3) {
            // Start animations
            this.state = 2;
            this.arrowGroup.setBlinkDelay(arrowBlinkDelay);
            // Rebinding the listener restores board events after a pause.
            this.board.listener = this;
        }
    }

    /** Reset the cursor to the item it's over */
    private void updateVerticalCursor(boolean doStart) {
        // Start edge not set yet?
        if(doStart || this.rowCursor.getEdge(1) != this.originY) {
            // Reset start of item
            this.rowCursor.setEdge(1, 0 + this.cellItem.getBounds()[1]);
        }
        // End edge not set yet?
        if(doStart || this.rowCursor.getEdge(0) != this.originY) {
            // Reset end of item
            this.rowCursor.setEdge(0, this.cellHeight + this.cellItem.getBottom());
        }
    }

    /** Reset the cursor's start point */
    private void updateHorizontalCursor(boolean doStart) {
        // Start edge not set yet?
        if(doStart || this.columnCursor.getEdge(1) != this.originX) {
            // Reset start of item
            this.columnCursor.setEdge(1, 0 - (this.cellItem.getBounds()[0] + this.cellItem.getBounds()[2]));
        }
        // End edge not set yet?
        if(doStart || this.columnCursor.getEdge(0) != this.originX) {
            // Reset end of item
            this.columnCursor.setEdge(0, this.cellWidth - this.cellItem.getBounds()[0]);
        }
    }

    public final void onSpriteFinished(Sprite sprite) {
    }

    /**
     * Keep the active cursor turning while moving.
     */
    public final boolean onSpriteUpdate(Sprite sprite) {
        // If it isn't the board, just return
        if(sprite != this.board)
            return true;

        // While moving, keep the turn going
        if(this.state == 1) {
            // Retrieve the turned amount
            int columnTurn = this.columnCursor.getEdge(10220220);
            // Only one cursor turns at a time, and the column turn is checked first. A turn
            // changes only if the result stays at or beyond plus or minus turnThreshold. With a
            // threshold of 8 and a speed of 3 it goes 8, 11, 14; after a reversal it goes 11, 8,
            // and the step to 5 is rejected.
            int rowTurn = this.rowCursor.getEdge(10220220);

            // Columns or rows?
            if(columnTurn != 0) { // Columns
                // Reset scroll
                if(columnTurn + this.moveDirection >= turnThreshold || columnTurn + this.moveDirection <= 0 - turnThreshold)
                    this.columnCursor.setEdge(10220220, columnTurn + this.moveDirection);
            } else if(rowTurn != 0) { // Rows
                // Reset scroll
                if(rowTurn + this.moveDirection >= turnThreshold || rowTurn + this.moveDirection <= 0 - turnThreshold)
                    this.rowCursor.setEdge(10220220, rowTurn + this.moveDirection);
            }
        }

        // Done, consumed
        return true;
    }

    /**
     * Handle the cursors' signals.
     */
    public final boolean onAnchorEvent(Sprite sprite, int kind, int reason) {
        // Reason 9 ends a move: state, cursor edges, board position and arrows return to idle, and
        // the host resets its screen. Reason 7 reverses the turn and steps the selection.
        switch(reason) {
            case 9:
                // Reset
                this.state = 2;
                this.columnCursor.setEdge(3, 0);
                this.columnCursor.setEdge(4, 7);
                this.rowCursor.setEdge(3, 0);
                this.rowCursor.setEdge(4, 7);
                this.updateHorizontalCursor(true);
                this.updateVerticalCursor(true);
                this.board.position[0] = this.originX;
                this.board.position[1] = this.originY;
                this.arrowGroup.makeVisible();
                this.arrowGroup.setBlinkDelay(arrowBlinkDelay);
                this.updateArrows();
                this.host.resetScreen(this.screenId);
                break;
            case 7: // Switch
                // Reverse the turn
                this.moveDirection = 0 - this.moveDirection;

                // x or y?
                switch(kind) {
                    case 15: // columns
                        // Which direction?
                        if(this.columnCursor.getEdge(3) < 0) {
                            // Reset start
                            this.columnCursor.setEdge(1, this.originX);
                            // A negative edge 3 value steps forward, otherwise the selection steps
                            // back. Both directions wrap, so with 4 columns, 3 goes to 0 and 0
                            // goes to 3. The edge just crossed is pinned to the origin before
                            // stepping.
                            this.selectedCol++;
                            // Wrap around?
                            if(this.selectedCol == this.columns)
                                this.selectedCol = 0;
                        } else {
                            // Reset end
                            this.columnCursor.setEdge(0, this.originX);
                            this.selectedCol--;
                            // Wrap around?
                            if(this.selectedCol < 0)
                                this.selectedCol = this.columns - 1;
                        }
                        this.columnCursor.setEdge(4, 9);
                        break;
                    case 16: // rows
                        // Which direction?
                        if(this.rowCursor.getEdge(3) < 0) {
                            // Reset start
                            this.rowCursor.setEdge(1, this.originY);
                            this.selectedRow++;
                            if(this.selectedRow == this.rows)
                                this.selectedRow = 0;
                        } else {
                            // Reset end
                            this.rowCursor.setEdge(0, this.originY);
                            this.selectedRow--;
                            if(this.selectedRow < 0)
                                this.selectedRow = this.rows - 1;
                        }
                        this.rowCursor.setEdge(4, 9);
                        break;
                    default:
                        break;
                }

                // Make a new cell item
                this.board.makeInvisible();
                // The screen is repainted once with the board hidden before the cell is swapped.
                GameCanvas.instance.repaintScreen();
                this.board.makeVisible();
                // The old cell is killed before the host builds the one for the new column and
                // row.
                this.cellItem.kill();
                this.cellItem = this.host.createCell(this.screenId, this.selectedCol, this.selectedRow);
                // Passing false keeps any edge pinned to the origin above and recomputes only the
                // other edges from the new cell.
                this.updateHorizontalCursor(false);
                this.updateVerticalCursor(false);

                // Remove old cell
                this.board.clearChildren();

                // Add the cell
                this.board.addLayer(this.cellItem);
                // The bounds change with the new cell, so they are recomputed after it is added.
                this.board.computeBounds();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Handle timer events on the board.
     */
    public final void onSpriteEvent(Sprite sprite, int edge) {
        // Edge 1 comes from the timer set when a selection is refused, and it undoes the shake.
        // Only the column cursor is reset because only it was shaken. Event 12051 resumes input.
        switch(edge) {
            case 1:
                // Reset board to unmoved site
                this.board.position[0] = this.originX;
                this.board.position[1] = this.originY;
                this.updateHorizontalCursor(true);
                this.updateVerticalCursor(true);

                // Reset animation speeds
                this.columnCursor.setEdge(10220222, 0);
                this.columnCursor.setEdge(3, 0);

                // Resume the arrow animation
                this.arrowGroup.makeVisible();
                this.arrowGroup.setBlinkDelay(arrowBlinkDelay);
                this.updateArrows();
                this.state = 2;
                break;
            case 12051:
                // Resume messages
                this.resume();
                break;
            default:
                break;
        }
    }

    /** Delete this screen grid */
    public final void kill() {
        // The overlay exists only after setOriginY has been called.
        if(this.overlay != null) {
            this.overlay.kill();
        }
        this.board.kill();
        this.arrowGroup.kill();
    }

    public final void setOriginY(int originY) {
        // Set new origin
        this.originY = originY;
        this.board.position[1] = this.originY;
        if(this.columns > 1) {
            // Only the side arrows take originY directly; updateArrows places the vertical ones
            // from the board.
            this.leftArrow.position[1] = this.originY;
            this.rightArrow.position[1] = this.originY;
        }
        this.updateArrows();

        // Rebuild the overlay around the board
        ScreenGrid grid = this;
        if(grid.overlay != null) {
            grid.overlay.kill();
        }
        // The overlay is four rectangles around the board. The side strips run from the screen
        // edges across the board height, and the top and bottom strips span only the board width,
        // so the corners stay uncovered. For example, viewWidth 240 and a board at 50..190 by
        // 100..140 give a left strip of (0,100,50,40) and a right strip of (190,100,50,40).
        grid.overlay = new WidgetGroup();

        // Left group
        RectShape leftRect = new RectShape(0, grid.board.getBounds()[1], grid.board.getBounds()[0], grid.board.getBottom() - grid.board.getBounds()[1
                ]);
        Sprite leftSprite = new Sprite(new Animation(leftRect));
        leftSprite.listener = grid;
        leftSprite.timers[2] = 13032;
        grid.overlay.addLayer(leftSprite);

        // Right group
        RectShape rightRect = new RectShape(grid.board.getRight(), grid.board.getBounds()[1], GameCanvas.viewWidth - grid.board.getRight(), grid.board
                .getBottom() - grid.board.getBounds()[1]);
        Sprite rightSprite = new Sprite(new Animation(rightRect));
        rightSprite.listener = grid;
        rightSprite.timers[2] = 13033;
        grid.overlay.addLayer(rightSprite);

        // Top group
        RectShape topRect = new RectShape(grid.board.getBounds()[0], 0, grid.board.getRight() - grid.board.getBounds()[0], grid.board.getBounds()[1
                ]);
        Sprite topSprite = new Sprite(new Animation(topRect));
        topSprite.listener = grid;
        topSprite.timers[2] = 13034;
        grid.overlay.addLayer(topSprite);

        // Bottom group
        RectShape bottomRect = new RectShape(grid.board.getBounds()[0], grid.board.getBottom(), grid.board.getRight() - grid.board.getBounds()[0], GameCanvas.viewHeight - grid.board
                .getBottom());
        Sprite bottomSprite = new Sprite(new Animation(bottomRect));
        bottomSprite.listener = grid;
        bottomSprite.timers[2] = 13035;
        grid.overlay.addLayer(bottomSprite);

        // Overlay takes the grid's depth
        grid.overlay.depth = grid.depth;

        // Add it to host
        grid.host.addLayer(grid.overlay);
        // The overlay is created hidden, at the grid's current depth.
        grid.overlay.makeInvisible();
    }
}
