/*
 * Base class for a game screen: the constructor sizes the board from the menu's unit size, lets
 * the subclass build its level, then centres itself in the view and, when there is a margin, adds
 * a backdrop overlay. gameState routes each update and key press: 23010800 runs an expanding and
 * shrinking rectangle animation through subState, 23010805 shows the quit dialog, 23010806 waits
 * for a '*' or '#' answer, and any other value goes to the subclass's updateGame and onGameKey.
 * Board constants and the overlay are static, so every instance shares them.
 */
import java.util.Hashtable;

public abstract class ArcadeGame extends Component implements SpriteListener {

    public MainMenu display;

    private static int elapsed = 0;
    public static int gridSize = MainMenu.unitSize;
    public static int centerX;
    public static int boardPixels;
    private static int gridW;
    private static int gridH;
    private static int cellW;
    private static int cellH;
    private static int stepSize;

    public int gameState;
    private int previousState;
    private int subState;
    private WidgetGroup quitDialog;
    private static boolean offsetApplied;
    private static WidgetGroup overlay;

    private int[] animRect;
    private int[] targetRect;
    private int animTimer;

    static {
        int[] dimensions = new int[]{8, 39, 3};
        int[] firstSpan = new int[]{1, 13, 1};
        int[] secondSpan = new int[]{1, 13, 1};
        int[] thirdSpan = new int[]{1, 13, 1};
        int[] primaryColor = new int[]{105, 255, 92};
        int[] secondaryColor = new int[]{200, 255, 92};
    }

    /**
     * Re-reads MainMenu.unitSize and maps it to boardPixels, e.g. 18 gives 320, while 48 and any
     * unlisted size give 416; stepSize set here is the per-tick move of canUpdate's animation.
     */
    public void initConstants() {
        gridSize = MainMenu.unitSize;
        elapsed = 0;
        System.out.println(new StringBuffer("Init ArcadeGame Constants With Grid Size:").append(gridSize).append(" and HUD Size: ").append(0).toString());

        switch (gridSize) {
            case 8:
                boardPixels = 128;
                break;
            case 12:
                boardPixels = 200;
                break;
            case 18:
                boardPixels = 320;
                break;
            case 36:
                boardPixels = 640;
                break;
            case 48:
                boardPixels = 416;
                break;
            default:
                boardPixels = 416;
                break;
        }
        // Half the horizontal margin, e.g. viewWidth 240 and gameWidth 176 give 32.
        centerX = (GameCanvas.viewWidth - MainMenu.gameWidth) / 2;

        gridW = 14;
        gridH = 18;
        cellW = 9;
        cellH = 9;
        stepSize = 6;
        int[] cellLayout = new int[]{cellW, gridW, cellH, gridH};
    }

    public ArcadeGame(MainMenu menu) {
        super(MainMenu.gameWidth, MainMenu.gameHeight);
        int size = gridSize;
        Hashtable table = new Hashtable();
        this.animRect = new int[4];
        this.targetRect = new int[4];
        // initConstants runs before buildLevel so the subclass sees current grid values, and
        // display is assigned before buildLevel so it can use the menu.
        this.initConstants();
        this.display = menu;
        this.buildLevel();
        if (MainMenu.volume >= 0) {
            GameCanvas.engine.setVolume(MainMenu.volume);
        }

        this.setTop(0);
        offsetApplied = false;

        // Spare height is split a third above, spare width half on each side; e.g. viewHeight 320
        // with gameHeight 208 puts the top at 37.
        if (MainMenu.gameHeight < GameCanvas.viewHeight) {
            this.setTop((GameCanvas.viewHeight - MainMenu.gameHeight) / 3);
            offsetApplied = true;
        }

        if (MainMenu.gameWidth < GameCanvas.viewWidth) {
            this.setLeft((GameCanvas.viewWidth - MainMenu.gameWidth) / 2);
            offsetApplied = true;
        }

        // The createDrawables backdrop goes into a depth-0 group held in the static overlay, which
        // onRelease, setPaused and kill later adjust.
        if (offsetApplied) {
            Sprite backdrop = new Sprite(new Animation(this.createDrawables()));
            overlay = new WidgetGroup();
            overlay.depth = 0;
            overlay.lifeTimer = WidgetGroup.oneMorePaint;
            overlay.addLayer(backdrop);
            this.display.addLayer(overlay);
        }
        new PackedFlags(menu.getGameFont().letterSpacing, 3, 26, MainMenu.gameWidth);
    }

    public void onPress() {
    }

    /**
     * Puts the overlay lifeTimer back to WidgetGroup.oneMorePaint, the value it was created with.
     */
    public final void onRelease() {
        if (overlay != null) {
            overlay.lifeTimer = WidgetGroup.oneMorePaint;
        }

    }

    /**
     * Saves the current state so the '*' answer in onKey can return to it. The yes button (10240)
     * is pinned bottom-right and the no button (10241) bottom-left, with '# ' and '* ' label
     * prefixes when MainMenu.useHashPrefix is set; both report to this game.
     */
    public final void showQuitDialog() {
        this.previousState = this.gameState;
        this.gameState = 23010805;
        this.quitDialog = new WidgetGroup(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        this.display.addButton(this.quitDialog, this.display.getText("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."), (short) 0, 0);
        Sprite yesButton;
        (yesButton = this.display.addButton(this.quitDialog, MainMenu.useHashPrefix ? new StringBuffer("# ").append(this.display.getText("G_YES", "yes")).toString() : this.display.getText("G_YES", "yes"), (short) 10240, 0)).setBottom(GameCanvas.viewHeight - 1);
        yesButton.setRight(GameCanvas.viewWidth - 1);
        yesButton.listener = this;
        Sprite noButton;
        (noButton = this.display.addButton(this.quitDialog, MainMenu.useHashPrefix ? new StringBuffer("* ").append(this.display.getText("G_NO", "no")).toString() : this.display.getText("G_NO", "no"), (short) 10241, 0)).setBottom(GameCanvas.viewHeight - 1);
        noButton.setLeft(0);
        noButton.listener = this;
        this.display.addLayer(this.quitDialog);
    }

    private void hideQuitDialog() {
        // Killed before removal from the scene; clearing the field lets a later dialog start
        // fresh.
        this.quitDialog.kill();
        this.display.getScene().removeChild(this.quitDialog);
        this.quitDialog = null;
    }

    public boolean canPause() {
        // Pausing is refused while the quit dialog or state 23010806 is active.
        return this.gameState != 23010805 && this.gameState != 23010806 && 2500L <= System.currentTimeMillis();
    }

    public boolean onTouchDown(int x, int y, int keyCode) {
        return false;
    }

    public void onSpriteFinished(Sprite sprite) {
    }


    public boolean onSpriteUpdate(Sprite sprite) {
        return true;
    }

    public boolean onAnchorEvent(Sprite sprite, int anchorType, int keyCode) {
        return true;
    }

    public void onSpriteEvent(Sprite sprite, int code) {
    }

    public boolean handlePointer(int type, int x, int y) {
        return false;
    }

    /**
     * Outside state 23010800 the subclass's updateGame result is returned. Inside it, subState
     * 23010801 moves animRect left and up by stepSize and grows it by twice that, e.g. 12 pixels
     * of width per tick with stepSize 6, until its width passes targetRect's width plus 2;
     * 23010802 holds; 23010803 shrinks it until the width reaches zero and the finished state is
     * entered.
     */
    public final boolean canUpdate() {
        switch (this.gameState) {
            case 23010800:
                switch (this.subState) {
                    case 23010801:
                        this.animRect[0] -= stepSize;
                        this.animRect[1] -= stepSize;
                        this.animRect[2] += stepSize << 1;
                        this.animRect[3] += stepSize << 1;
                        if (this.animRect[2] > this.targetRect[2] + 2) {
                            this.subState = 23010802;
                        }
                        break;
                    case 23010802:
                        // Leaves the hold only when the counter reaches exactly zero, so the hold
                        // length comes from a negative starting value.
                        ++this.animTimer;
                        if (this.animTimer == 0) {
                            this.subState = 23010803;
                        }
                        break;
                    case 23010803:
                        this.animRect[0] += stepSize;
                        this.animRect[1] += stepSize;
                        this.animRect[2] -= stepSize << 1;
                        this.animRect[3] -= stepSize << 1;
                        if (this.animRect[2] <= 0) {
                            this.enterFinishedState();
                        }
                }

                return true;
            default:
                return this.updateGame();
        }
    }

    public final void onKey(int keyCode) {
        // Both the raw key code and the game action are checked below, so '*' or action 15 and '#'
        // or action 17 answer the dialogs.
        int gameAction = this.display.getGameAction(keyCode);
        switch (this.gameState) {
            case 23010800:
                switch (this.subState) {
                    // Keys in subStates 23010800 and 23010807 end the animation at once; a key
                    // during growth or hold skips to shrinking.
                    case 23010800:
                    case 23010807:
                        this.enterFinishedState();
                        return;
                    case 23010801:
                    case 23010802:
                        this.subState = 23010803;
                        return;
                    default:
                        return;
                }
            case 23010805:
                // '*' keeps playing, '#' confirms quitting
                if (keyCode != 42 && gameAction != 42 && gameAction != 15) {
                    if (keyCode == 35 || gameAction == 35 || gameAction == 17) {
                        // Quitting sets state -1 and removes the dialog before asking the menu to
                        // end the game; other keys leave the dialog open.
                        this.gameState = -1;
                        this.hideQuitDialog();
                        display.requestGameEnd();
                        return;
                    }
                } else {
                    // Resuming restores the state saved by showQuitDialog and leaves the menu
                    // paused.
                    this.hideQuitDialog();
                    this.gameState = this.previousState;
                    this.display.setPaused(true);
                    return;
                }
                break;
            case 23010806:
                // Both answers return to state 0 and kill the dialog group, so quitDialog must be
                // set in this state; only '*' calls continueGame, whose exceptions are printed
                // instead of escaping key handling.
                if (keyCode != 42 && gameAction != 42 && gameAction != 15) {
                    if (keyCode == 35 || gameAction == 35 || gameAction == 17) {
                        this.gameState = 0;
                        this.onRelease();
                        this.quitDialog.kill();
                        return;
                    }
                } else {
                    this.gameState = 0;
                    this.quitDialog.kill();
                    this.onRelease();

                    try {
                        this.continueGame();
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return;
                    }
                }
                break;
            default:
                this.onGameKey(keyCode);
                break;
        }
    }

    /**
     * 23010804 is not 23010800, so from the next call canUpdate hands control to updateGame.
     */
    private void enterFinishedState() {
        this.gameState = 23010804;
        this.subState = 23010804;
    }

    public final void kill() {
        super.kill();
        if (overlay != null) {
            overlay.kill();
        }

    }

    /**
     * Pausing sets the overlay lifeTimer to 804001; unpausing restores WidgetGroup.oneMorePaint.
     * Without an overlay nothing changes.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            if (overlay != null) {
                overlay.lifeTimer = 804001;
            }
        } else if (overlay != null) {
            overlay.lifeTimer = WidgetGroup.oneMorePaint;
        }

    }

    /**
     * Called from onKey in state 23010806 after the dialog is gone; it may throw.
     */
    public abstract void continueGame();

    public abstract boolean updateGame();

    public abstract void onGameKey(int keyCode);

    public abstract void buildLevel();

    /**
     * The constructor calls it when the game leaves a margin in the view.
     */
    public abstract Renderable createDrawables();
}
