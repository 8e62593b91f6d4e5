/*
 * Runs every menu screen around the games as a state machine keyed on the integer `state`: the
 * splash, language choice, game chooser, options list, paged instructions and about text, high
 * scores, confirmation dialogs, timed ad screens and a rotate notice for wide displays. `setState`
 * and the `build`/`show` methods build a `WidgetGroup` for a screen and add it to the scene.
 * `onKeyDown` routes each key by the current state, and `update` runs each frame for delayed
 * music, deferred game end and page scrolling. Sprites carry an id in `timers[2]`, and
 * `onSpriteEvent` and `onSpriteFinished` use it to route their timer callbacks back here. Two best
 * scores, sound flag, volume and language id persist in the "save_game" record store, and UI text
 * comes from "/properties.txt", filtered by the language suffix. Subclasses supply the game
 * screens, save keys and background release.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base menu canvas that is extended by the games. It builds the splash,
 * language, options, instructions and high score screens.
 */
public abstract class MainMenu extends GameCanvas implements Board,
		SpriteListener
{

	/**
	 * Loaded through `loadLocalizedImage`, so for a language other than English the suffix goes
	 * before the extension, e.g. "splash_2_fr.png", with this plain name as the fallback.
	 */
	public static String splashFile = "splash_2.png";

	/* Unit Size is the size of the largest non scaleable item.
	 * This is used to determine the spacing between objects on the screen.
	 */
	public static int unitSize;

	/**
	 * The width of the game region.
	 */
	public static int gameWidth = -1;
	/**
	 * The height of the game region.
	 */
	public static int gameHeight = -1;

	/**
	 * Cell size cut from "arrows.png" by `loadArrows`; the constructor sets both from `unitSize`,
	 * which gives 16 by 16 at the fixed unit size of 24.
	 */
	private static int arrowWidth;
	private static int arrowHeight;

	public static boolean debugMode;
	public static boolean isReady;

	/**
	 * When above 0, `showOptions` preselects this item index; when 0 or more, `update` also
	 * forwards held UP/DOWN keys to the options panel each frame. The default -1 turns both off.
	 */
	public static int focusIndex = -1;
	/**
	 * Passed to `ItemList.setFillColor` each time the options list is built; null by default.
	 */
	public static int[] menuFillColor = null;

	/**
	 * Layout settings handed to every new options `ItemList` in `showOptions`.
	 */
	private static int menuScrollMode = 1;
	/**
	 * Computed while `unitSize` is still 0 during class initialization; the constructor sets it
	 * again once `unitSize` is known.
	 */
	private static int menuY = viewHeight - unitSize;
	public static int menuAlignment = 1;
	private static int menuItemSpacing = 4;
	public static int menuTextOffset = unitSize / 4;

	/**
	 * Digit count of the `ScoreDisplay` painted on the top-score images; in text mode it also
	 * sizes the image width.
	 */
	private static int scoreDigits = 7;
	/**
	 * Fill color behind the text-mode top-score images, painted before the button and digits.
	 */
	private static int[] backgroundRgb = { 0x0, 0x0, 0x0 };

	/**
	 * If true, the key hint ("# " or "* ") is prefixed to the button labels.
	 */
	public static boolean useHashPrefix = true;

	/**
	 * If true, an image is used to draw the high score menu.
	 */
	public static boolean useImageMenu = true;

	/**
	 * If true, the high score panel is drawn on the main menu buttons.
	 */
	public static boolean useMenuItems = true;

	/**
	 * If true, more games enabled.
	 */
	public static boolean gmgEnabled = false;

	public static int iconDepth;

	public static int transitionDelay;

	public static boolean useMenuHeader;

	/**
	 * If true, the instructions are also offered in the paused menu.
	 */
	private static boolean showInstructions = true;

	/**
	 * Set by the constructor from `unitSize`: width of the language boxes, the gap between stacked
	 * items, and the default margin of `addButton` labels.
	 */
	private static int itemWidth;
	private static int itemSpacing;
	private static int itemPadding;

	/**
	 * Blink delay shared with `ScreenGrid` so the language-screen arrows blink in step with the
	 * chooser arrows.
	 */
	public static final byte arrowBlinkDelay = ScreenGrid.arrowBlinkDelay;

	/**
	 * The main menu object
	 */
	private ScreenGrid mainMenu;

	/**
	 * The item list for the options.
	 */
	private WidgetGroup optionsPanel;

	/**
	 * Built lazily by `getOptionIcons` with `optionCount` entries; `showOptions` reads indexes up
	 * to 7, so `optionCount` must stay at least 8.
	 */
	private Animation[] optionIcons;

	/**
	 * The cursor arrow used on scrolling screens.
	 */
	public Animation selectorSprite;

	/**
	 * Holds a `HighscoreScreen` created in `init`; each use casts it back to that type.
	 */
	private Object highscoreScreen;
	/**
	 * Set when the game is to end on the next update.
	 */
	private boolean gameEndPending;
	/**
	 * Return to the main menu instead of the options when the screen
	 * transition completes.
	 */
	private boolean returnToChooser;

	/**
	 * Frame countdown; `update` decrements it and plays the menu sound when it reaches 0. Setting
	 * it to 0 cancels the pending restart.
	 */
	private int musicRestartDelay;
	/**
	 * Link opened by `openLink`; `init` fills it from the "GMG-URL" property, and the upsell
	 * screen replaces it with its buy link.
	 */
	private String buyUrl = "";
	/**
	 * Set once a localized pass of `loadStrings` has finished, so `lookupString` stops reloading
	 * the file on a miss.
	 */
	private boolean stringsLoaded = false;

	/**
	 * The clip region saved while the menu or the rotate screen is shown.
	 */
	private int[] savedViewport;

	/**
	 * Sound Cache
	 * */
	private Hashtable soundCache = new Hashtable();
	/**
	 * Stays -1 until `init` loads the "click" clip; `playMenuMusic` plays whatever id is stored
	 * here.
	 */
	private static int clickSoundId = -1;

	/**
	 * The current paused game screen.
	 * */
	public WidgetGroup pausedScreen;

	/**
	 * The fill color
	 * */
	private static int[] fillColor = { 0, 0, 24 };

	/**
	 * Saved scene color
	 */
	private static int[] savedSceneColor;

	/**
	 * The font objects.
	 */
	private Font normalFont;
	/**
	 * Chosen by `unitSize` in the constructor; the bold face draws the instructions header and the
	 * normal face draws page body lines.
	 */
	private Font boldFont;

	/**
	 * Instructions Screen
	 */
	private int pageIndex;
	/**
	 * Number of entries in `pageTexts`; page navigation in `onKeyDown` wraps around with it.
	 */
	private int pageCount;
	/**
	 * Raw text of each instructions or about page, indexed by page number.
	 */
	private Vector pageTexts;
	/**
	 * Group holding the top and bottom scroll arrows; `updateScrollMode` shows it only when the
	 * page is taller than the space between the bars.
	 */
	private WidgetGroup scrollArrows;

	/**
	 * Sprites used for drawing scroll arrows
	 */
	private Sprite topArrow;
	/**
	 * Built fresh for each instructions or about screen; left and right arrows exist only when
	 * there is more than one page.
	 */
	private Sprite bottomArrow;
	private Sprite leftArrow;
	private Sprite rightArrow;

	/**
	 * The current height of the scrollable screen's content.
	 */
	private int contentHeight;
	/**
	 * Colors of the scrolling screens; `buildAbout` and `buildInstructions` point them at the menu
	 * colors.
	 */
	private static int[] activeBgColors;
	private static int[] activeTextColors;
	/**
	 * The constructor gives these placeholder values; `loadButtons` replaces them with half the
	 * width and the full height of "buttons.png".
	 */
	private static int maxButtonWidth;
	private static int buttonHeight;

	/**
	 * Start location for the main menu.
	 */
	private static int startY = -1;
	/**
	 * Length of the options icon array; `init` adds one when the more-games option stays enabled.
	 */
	private static int optionCount = 8;
	/**
	 * Half of this is trimmed from each side when wrapping page lines; it is copied from
	 * `unitSize` during class initialization.
	 */
	private static int quarterUnit = unitSize;

	private int selectedRow = 0;

	/**
	 * Selected game, 0 or 1 in the shown code, since `savedScores` and `topScoreImages` hold two
	 * entries; it indexes scores, button frames and the save key.
	 */
	public int gameIndex = 0;

	/**
	 * Saved scores for the high scores menu.
	 */
	private int[] savedScores = new int[2];

	/**
	 * The strings hashtable
	 * */
	private Hashtable strings = null;

	/**
	 * The main menu buttons
	 */
	private Animation buttonPanel;

	/**
	 * The game buttons with the best score drawn on them.
	 */
	private Animation topScoreButtons;
	/**
	 * Generated images of the game buttons with their best scores.
	 */
	private Image[] topScoreImages;
	/**
	 * Score display units used to draw the high score images.
	 */
	private Animation itemSprite;
	/**
	 * Label drawn left of the score digits on each top-score image.
	 */
	private Animation labelSprite;

	/**
	 * The screen arrows
	 * */
	public Animation[] arrowSprites;

	/**
	 * The current menu screen
	 */
	public WidgetGroup currentScreen;

	/**
	 * The high score screen
	 */
	private WidgetGroup highscoreTable;

	/**
	 * The overlay of the scrolling screens
	 */
	private WidgetGroup overlayScreen;

	/**
	 * The background of the scrolling screens
	 */
	private WidgetGroup backgroundScreen;

	/**
	 * The current dialog screen
	 */
	private WidgetGroup dialogScreen;

	public WidgetGroup activeDialog;

	/**
	 * The screen shown in landscape mode
	 */
	private WidgetGroup landscapeScreen;

	/**
	 * Current screen code, used for key dispatch; `savedState` keeps it while the rotate screen
	 * (115) is up.
	 */
	private int state;
	private int savedState;

	public static boolean aboutEnabled = false;
	public static int volume = 100;

	/**
	 * The highlight of the selected language
	 */
	private Sprite highlightItem;

	/**
	 * The current menu items (for language choice)
	 */
	private Vector menuItems;

	/**
	 * The language suffix used for the string lookup
	 */
	private String languageSuffix;

	/**
	 * The index of the currently selected language.
	 * */
	private int languageIndex;

	/**
	 * The currently selected language
	 */
	private short languageId = 12041;

	/**
	 * Countdown or skip label on the upsell screen; rebuilt on each countdown tick by
	 * `addSkipButton`.
	 */
	private Sprite skipItem;

	/**
	 * Countdown ticks left before the upsell skip button appears; the upsell screen starts it at
	 * 5.
	 */
	private int skipsLeft;

	/**
	 * Rectangle returned by `getBounds`, fixed at construction to the full view.
	 */
	private int[] bounds = new int[] { 0, 0, viewWidth, viewHeight };

	/**
	 * Cached "options.png"; a failed load leaves it null and `getOptionsImage` tries again on the
	 * next call.
	 */
	private static Image optionsImage;

	/**
	 * Colors used by `addButton` and the language boxes; `showConfirm` reassigns the first three
	 * arrays.
	 */
	private static int[] titleColor = new int[] { 244, 230, 68 };
	private static int[] panelColor = new int[] { 203, 45, 6 };
	private static int[] borderColor = new int[] { 161, 121, 74 };
	private static int[] shadowColor = new int[] { 102, 24, 3 };

	/*Current Font*/
	public BitmapFont gameFont;

	/**
	 * Layout parameters for `TextLabel`s; built from the bitmap font by `createTextLayout`, so the
	 * font must load first.
	 */
	private PackedFlags textLayout;

	/**
	 * Fixed colors copied into `activeBgColors` and `activeTextColors` when a scrolling screen is
	 * built.
	 */
	private static int[] menuBgColors = new int[] { 203, 45, 6 };
	private static int[] menuTextColors = new int[] { 244, 230, 68 };

	/**
	 * Prints the screen sizes to the console and sets the game size to the view size
	 */
	public static void updateGameSize()
	{
		gameWidth = -1;
		gameHeight = -1;
		if(gameWidth>viewWidth)gameWidth=viewWidth;
		if(gameHeight>viewHeight)gameHeight=viewHeight;
		// Whatever the clamps above produced, the game region ends equal to the full view size.
		gameWidth=viewWidth;
		gameHeight=viewHeight;
		System.out.println("***********************************************");
		System.out.println("Movie Width is:"+viewWidth);
		System.out.println("Movie Height is:"+viewHeight);
		System.out.println("Game Width is:"+gameWidth);
		System.out.println("Game Height is:"+gameHeight);
		System.out.println("HUD Size is:"+0);
		System.out.println("***********************************************");

	}

	public MainMenu(MIDlet mainMidlet)
	{
		super(mainMidlet, -1, -1);
		// `unitSize` is fixed at 24, so both switches below take the branches for 24: item width
		// 180, spacing 4, 16-pixel arrows, padding 8 and the large font. The button sizes become
		// 24<<3 = 192 and 264 until `loadButtons` replaces them.
		unitSize = 24;
		GameCanvas.setUnitSize(24);
		maxButtonWidth = unitSize << 3;
		buttonHeight = unitSize * 11;

		updateGameSize();

		switch (unitSize)
		{
		case 8:
			itemWidth = 60;
			itemSpacing = 2;
			arrowWidth = 8;
			arrowHeight = 8;
			itemPadding = 4;
			break;
		case 12:
			itemWidth = 80;
			itemSpacing = 3;
			arrowWidth = 10;
			arrowHeight = 10;
			itemPadding = 4;
			break;
		case 18:
			itemWidth = 120;
			itemSpacing = 4;
			arrowWidth = 12;
			arrowHeight = 12;
			itemPadding = 6;
			break;
		case 36:
			itemWidth = 240;
			itemSpacing = 8;
			arrowWidth = 24;
			arrowHeight = 24;
			itemPadding = 12;
			break;
		case 48:
			itemWidth = 360;
			itemSpacing = 8;
			arrowWidth = 32;
			arrowHeight = 32;
			itemPadding = 16;
			break;
		default:
			itemWidth = 180;
			itemSpacing = 4;
			arrowWidth = 16;
			arrowHeight = 16;
			itemPadding = 8;
			break;
		}

		switch (unitSize)
		{
		case 8:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 12:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 18:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			break;
		case 24:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			break;
		default:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			break;
		}

		// Recomputed now that `unitSize` is set; with 24 the options list sits 24 pixels above the
		// bottom.
		menuY = viewHeight - unitSize;

	}

	/**
	 * Restart the current screen.
	 */
	private void startSelectedGame()
	{
		// Clears the background, stops all sound, cancels pending music and asks the subclass for
		// a fresh game component; `setState` then layers it and calls `show` or `continueGame`.
		setBackgroundColor((int[]) null);
		engine.reset();
		musicRestartDelay = 0;
		currentScreen = createScreen(gameIndex);
	}

	/**
	 * Requests the end of the current game on the next update.
	 */
	public final void requestGameEnd()
	{
		// Only sets a flag; `update` does the actual teardown on its next frame, so the game can
		// call this from inside its own callbacks.
		gameEndPending = true;
	}

	/**
	 * Set language ID
	 * */
	private final void selectLanguage(short newLanguageId)
	{
		// Scans the language items in order and matches their `timers[2]` id. A match sets the
		// suffix, id and list index and moves the highlight over that item; an unknown id changes
		// nothing.
		Enumeration e = menuItems.elements();
		int index = 0;
		Sprite group;
		while (e.hasMoreElements())
		{
			group = (Sprite) e.nextElement();
			if (group.timers[2] == newLanguageId)
			{
				languageSuffix = group.userData.toString();
				languageId = newLanguageId;
				highlightItem.position[0] = group.position[0];
				highlightItem.position[1] = group.position[1];
				languageIndex = index;
				return;
			}
			else
			{
				index++;
			}
		}
	}

	/**
	 * Select the language at the given list index.
	 * */
	private final void selectLanguageAt(int index)
	{
		// Converts a list position into the item's stored language id and selects it through
		// `selectLanguage`.
		selectLanguage(((Sprite) menuItems.elementAt(index)).timers[2]);
	}

	/**
	 * Gets localized image
	 * */
	private Image loadLocalizedImage(String imageName)
	{
		try
		{
			// Except for "_en" in any case, the suffix goes before the extension: "splash_2.png"
			// with "_FR" tries "splash_2_fr.png". Any failure, including a null suffix, falls
			// through to the unsuffixed name.
			String safeName = languageSuffix.toLowerCase();
			if (!safeName.equals("_en"))
			{
				Vector imageSplit = GameCanvas.splitString(imageName, '.');
				return loadImage(new StringBuffer().append(imageSplit.elementAt(0)).append(safeName).append(".")
										           .append(imageSplit.elementAt(1)).toString());
			}

		}catch (Exception e) {

		}
		return loadImage(imageName);
	}
	/**
	 * Add skip button
	 * */
	private final void addSkipButton()
	{
		// The old skip label is detached from its listener before being killed, so it cannot
		// deliver events once replaced.
		if(skipItem!=null)
		{
			skipItem.listener = null;
			skipItem.kill();
		}

		// While ticks remain it shows a " - n - " countdown whose timer fires event 2 after 18
		// frames. `onSpriteEvent` then decrements and rebuilds it, so 5 ticks last 90 frames, 3.75
		// seconds at 24 fps.
		if(skipsLeft>0)
		{
			skipItem=addButton(currentScreen," - "+skipsLeft+" - ",(short)0,0);
			skipItem.setListenerTimer(18,(byte)2);
		}
		else if(useHashPrefix)
		{
			skipItem=addButton(currentScreen,"# "+getText("G_SKIP","cancel"),(short)0,0);
		}
		else
		{
			skipItem=addButton(currentScreen,getText("G_SKIP","cancel"),(short)0,0);
		}
		skipItem.setBottom(viewHeight - 1);
		skipItem.setLeft(0);
		// Shares id 25072 with the "no" dialog button; `onSpriteEvent` reacts only to event 2 from
		// it.
		skipItem.timers[2]=(short)25072;
		skipItem.listener = this;
	}

	private void buildMainMenu()
	{
		currentScreen = new WidgetGroup();
		// When no `ItemList` is active, a temporary list is built only to reserve its cache. The
		// size is 7 entries plus one each for about and more games, so 9 with both enabled.
		if (!ItemList.isActive())
		{
			Image image = getOptionsImage();
			Animation icons = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
			ItemList list = new ItemList(this, icons, getGameFont());
			int count = 7;
			if (aboutEnabled)
			{
				count++;
			}
			if (gmgEnabled)
			{
				count++;
			}
			list.reserveCache(count);
		}

		// Only on a fresh menu, with no paused game, does the background fill and the subclass
		// `onInit` hook run.
		if (pausedScreen == null)
		{
			setBackgroundColor(fillColor);
			onInit();
		}
		if(buttonPanel==null)
		{
			initButtons();
		}

		//Create a mainMenu object
		if(pausedScreen==null)
		{
			// Splits `gameIndex` over a grid of 2 columns and 1 row: column gameIndex % 2, row
			// gameIndex / 2, so game 1 starts at column 1, row 0.
			int levelZero=gameIndex/2;
			mainMenu = new ScreenGrid(12046,this,2,1,gameIndex-(levelZero<<1),levelZero,viewWidth/2,startY);
			mainMenu.lock();
			mainMenu.listener = this;
			mainMenu.timers[2]=(short)12046;

			refresh();
			// `setState`, the only caller here, overwrites this with the code it was given once
			// this method returns.
			state=110;

			// Computed once on the first build and kept after that. It is clamped so the button,
			// centered on `startY`, keeps at least `unitSize` clear above its top edge.
			if(startY==-1)
			{
				startY=(viewHeight-getOptionsImage().getHeight()*3+unitSize-buttonPanel.getDefaultBounds()[3])/3+buttonPanel.getDefaultBounds()[3]/2;
				if(startY<buttonPanel.getDefaultBounds()[3]/2+unitSize)startY=buttonPanel.getDefaultBounds()[3]/2+unitSize;
			}

			mainMenu.setOriginY(startY);

			return;
		}

		// With a game paused, the chooser is skipped and the options list shown over the paused
		// game.
		showOptions();
	}

	/**
	 * Load button images from resource file and build the high score panel.
	 */
	private void initButtons()
	{
		// `setFrames` can throw when the cut frames do not fit; the error is printed and the panel
		// is kept.
		Renderable[] buttons = loadButtons();
		buttonPanel = new Animation((byte) 0);
		try
		{
			buttonPanel.setFrames(buttons);
		}
		catch (Exception e)
		{
			System.out.println("ERROR: check size of buttons.png");
			e.printStackTrace();
		}
		buttonPanel.setFrameIndex(gameIndex);
		buttonPanel.pause();
		// The top-score images exist only when `useMenuItems` is set; `createCell` and
		// `drawTopScores` depend on them in that case.
		if(useMenuItems)
		{
			int fontHeight = gameFont.letterSpacing;
			Image temp = null;
			// This local hides the static `itemWidth`; the language boxes keep using the field.
			int itemWidth;
			if(useImageMenu)
			{
				try
				{
					// A failed load leaves `temp` null and the two `Animation`s below are still
					// built from it.
					temp = GameCanvas.loadImage("menu_items.png");
				}catch(Exception f){}

				itemSprite=new Animation(temp,unitSize*3,0,unitSize/2,unitSize,10);

				labelSprite=new Animation(temp,1,0,unitSize*3-1,unitSize,1);

				// Width is the label plus seven digit cells plus 7 pixels, one per digit gap to
				// match `setDigitSpacing(1)` in `drawTopScores`.
				itemWidth=labelSprite.getDefaultBounds()[2]+itemSprite.getDefaultBounds()[2]*7+7;
			}
			else
			{
				itemSprite=new Animation((byte) 0);
				// Text mode renders each digit 0 to 9 as a `TextLabel` frame, so frame index
				// equals digit value.
				PackedFlags config=new PackedFlags(fontHeight, 0, 48, Integer.MAX_VALUE);
				for(int i=0;i<10;i++)
				{
					TextLabel digit = new TextLabel(gameFont, config, String.valueOf(i), null);
					itemSprite.addFrame(digit);
				}

				String menuText = getText("G_TOP","");
				// A colon is appended only when the localized label is non-empty, so a missing
				// "G_TOP" shows bare digits.
				if(menuText.length()>0)menuText+=":";
				TextLabel label=new TextLabel(gameFont,
						config,
						menuText,null);
				labelSprite=new Animation(label);
				itemWidth=label.getBounds()[2]+itemSprite.getDefaultBounds()[2]*scoreDigits+unitSize;
				// Capped at one button's width, so the score strip never overhangs the button.
				if(itemWidth>maxButtonWidth)itemWidth=maxButtonWidth;
			}

			topScoreButtons=new Animation((byte) 0);
			// The image array survives `releaseResources`, so existing mutable images are reused
			// and only repainted on later rebuilds.
			if (topScoreImages == null)
			{
				topScoreImages = new Image[2];
			}
			for (int i = 0; i < 2; i++)
			{
				if(topScoreImages[i]==null)
				{
					int height=labelSprite.getDefaultBounds()[3];
					topScoreImages[i] = Image.createImage(itemWidth,height);
				}

				topScoreButtons.addFrame(new ImageSprite(0, 0,topScoreImages[i], null));

			}
			topScoreButtons.pause();
			// Paints both games' best scores into the images now; it needs `buttonPanel` frames,
			// `labelSprite` and `itemSprite` set above.
			drawTopScores();
		}
	}

	/**
	 * Refreshes the current canvas by adding all layers again
	 */
	public final void refresh()
	{
		getScene().refresh();

	}

	/**
	 * Return the current bounds of the menu area.
	 */
	public final int[] getBounds()
	{
		// Returns the shared array, so a caller that writes into it changes this menu's bounds.
		return bounds;

	}

	/**
	 * Create an individual menu cell.
	 *
	 */
	public final Sprite createCell(int type, int x, int y)
	{
		// `ScreenGrid` calls this for each cell it builds, passing the cell type and its grid
		// coordinates.
		switch (type)
		{
		case 12047:
			selectedRow = x;
			((Animation) null).setFrameIndex(selectedRow);
			return new Sprite((Animation) null);
		case 12046: // button
			// With one row, y is 0, so the game equals the column; building a cell also leaves
			// `gameIndex` set to that cell's game.
			gameIndex = (y+x);
			WidgetGroup buttonLayer= new WidgetGroup();

			// The shared `buttonPanel` and `topScoreButtons` are switched to this game's frame
			// before they are wrapped in sprites.
			buttonPanel.setFrameIndex(gameIndex);
			Sprite highlight,baseButton=new Sprite(buttonPanel);

			buttonLayer.addLayer(baseButton);

			if (useMenuItems)
			{
				topScoreButtons.setFrameIndex(gameIndex);

				highlight=new Sprite(topScoreButtons);

				if(useImageMenu)
				{
					// In image mode the score strip is bottom-aligned with the button and starts
					// at the button's left edge; in text mode it is centered on x 0.
					highlight.setBottom(baseButton.getBottom());
					highlight.setLeft(baseButton.getBounds()[0]);
				}
				else
				{
					highlight.setBottom(baseButton.getBottom());
					highlight.position[0] =0;
				}
				buttonLayer.addLayer(highlight);

			}

			return buttonLayer;
		case 12048: // page

			// A page cell records its page as current and returns the built page, which also
			// updates `contentHeight`.
			pageIndex = x;

			return buildPage(pageIndex);
		default:
			return null;
		}
	}

	/**
	 * Sets up a customizable cell of the main menu.
	 *
	 */
	public final boolean acceptSelection(int nodeId, Sprite node, int x, int y)
	{
		// `ScreenGrid` calls this when a cell is chosen. A game button gets id 14 and fires event
		// 15 after 23 frames, about one second at 24 fps, while it blinks; `onSpriteEvent` then
		// opens the options.
		switch (nodeId)
		{
		case 12046:
			node.timers[2] = (short)14;
			node.listener = this;
			node.setBlinkDelay(1);
			node.setListenerTimer(23,(byte)15);
			return true;
		case 12047:
			node.timers[2] = (short) 16;
			node.listener = this;
			node.setBlinkDelay(1);
			node.setListenerTimer(24,(byte)18);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Called after a cell of the given type was rebuilt.
	 */
	public final void resetScreen(int nodeId)
	{
		// After a page cell is rebuilt, the scroll arrows are re-evaluated for the new
		// `contentHeight`.
		switch (nodeId)
		{
		case 12048:
			updateScrollMode();
			break;
		default:
			break;
		}

	}

	/**
	 * Update the screen change depending on the current screen.
	 *
	 */
	public final void setState(byte state)
	{
		System.currentTimeMillis();
		// Builds the screen for the given code, records that code as the state, tags the screen
		// with it in `timers[2]` and adds it as a layer. States 104, 108 and 113 return early
		// because their builders add their own layers and set the state.
		switch (state)
		{
		case 102:
		{
			currentScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
			Image splashImage = null;
			// The splash background is fixed here; a first component of -1 would mean no fill and
			// a clip narrowed to the splash image.
			int[] bgColors = new int[] { 9, 58, 0 };
			try
			{
				splashImage = loadLocalizedImage(splashFile);
			}
			catch (Exception e)
			{}
			if (bgColors[0] == -1)
			{
				currentScreen.setColor((int[]) null);
			}
			else
			{
				currentScreen.setColor(bgColors);
			}
			if (splashImage != null)
			{
				ImageSprite splash = new ImageSprite(splashImage);
				Sprite group = new Sprite(new Animation(splash));
				group.position[0] = viewWidth / 2;
				group.setTop(0);
				currentScreen.addLayer(group);
				if (bgColors[0] == -1)
				{
					clipRect[0] = group.getBounds()[0];
					clipRect[1] = group.getBounds()[1];
					clipRect[2] = group.getBounds()[2];
					clipRect[3] = group.getBounds()[3];
					clipSet = false;
				}
			}
			// The splash stays for 60 frames, 2.5 seconds at 24 fps; `onSpriteFinished` then opens
			// the chooser.
			currentScreen.setLifetime((short) 60);
			break;
		}
		case 103:
			buildMainMenu();
			break;
		case 104:
			buildInstructions();
			return;
		// States 107 and 109 build the same game; after the switch 107 calls `show` and 109 tries
		// `continueGame`.
		case 107:
			startSelectedGame();
			break;
		case 108:
			buildAbout();
			return;
		case 109:
			startSelectedGame();
			break;
		case 113:
			showHighscoreTable();
			return;
		case 116:
		{
			//Let player choose language
			try
			{
				// Reading the save first lets a stored language id preselect its entry below.
				loadSave();
			}catch(Exception e){}

			currentScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
			currentScreen.setColor(panelColor);
			// The offered languages are fixed; each code maps to a label key, a suffix and a list
			// id.
			Vector languages = GameCanvas.splitString("en,fr,it,de,es", ',');
			menuItems = new Vector();
			WidgetGroup itemLayer = new WidgetGroup();
			Enumeration e = languages.elements();
			int itemY = 0;
			Sprite group = null;
			while (e.hasMoreElements())
			{
				String currentLang = e.nextElement().toString();
				//Placeholder for no language selected
				languageSuffix = "_XX";
				String currentString = lookupString("M_ENGLISH", false);
				int id = 12041;
				String qualifiers = "_EN";
				if (currentLang.equals("en"))
				{
					currentString = lookupString("M_ENGLISH", false);
					qualifiers = "_EN";
					id = 12041;
				}
				else if (currentLang.equals("fr"))
				{
					currentString = lookupString("M_FRENCH", false);
					qualifiers = "_FR";
					id = 12042;
				}
				else if (currentLang.equals("it"))
				{
					currentString = lookupString("M_ITALIAN", false);
					qualifiers = "_IT";
					id = 12043;
				}
				else if (currentLang.equals("de"))
				{
					currentString = lookupString("M_GERMAN", false);
					qualifiers = "_DE";
					id = 12044;
				}
				else if (currentLang.equals("es"))
				{
					currentString = lookupString("M_SPANISH", false);
					qualifiers = "_ES";
					id = 12045;
				}

				WidgetGroup item = new WidgetGroup();
				item.userData = qualifiers;
				item.timers[2] = (short)id;
				item.listener = this;

				TextLabel title = new TextLabel(getGameFont(), getTextLayout(), currentString, null);
				title.setColor(panelColor);
				item.addLayer(new Sprite(new Animation(title)));

				int[] itemBounds = title.getBounds();

				// Three rectangles go under the title: a filled panel, a border, and a shadow one
				// pixel larger all round. They are centered on x 0 because the whole list is later
				// shifted to mid-screen; at unit 24 a box spans x -90 to 90.
				RectShape rect = new RectShape(0 - itemWidth / 2, itemBounds[1] - itemSpacing, itemWidth, itemBounds[3] + (itemSpacing << 1));
				rect.filled = true;
				rect.setColor(panelColor);
				item.insertChild(new Sprite(new Animation(rect)), 0);
				rect = new RectShape(0 - itemWidth / 2, itemBounds[1] - itemSpacing, itemWidth, itemBounds[3] + (itemSpacing << 1));
				rect.filled = false;
				rect.setColor(borderColor);
				item.insertChild(new Sprite(new Animation(rect)), 1);
				rect = new RectShape(0 - itemWidth / 2 - 1, itemBounds[1] - itemSpacing - 1, itemWidth + 2, itemBounds[3] + (itemSpacing << 1) + 2);
				rect.filled = false;
				rect.setColor(shadowColor);
				item.insertChild(new Sprite(new Animation(rect)), 2);

				group = item;
				item.setTop(itemY);
				itemLayer.addLayer(group);
				menuItems.addElement(group);
				// Each item starts `itemSpacing` below the previous one; after the loop `itemY` is
				// the stack's total height plus one gap.
				itemY += group.getBounds()[3] + itemSpacing;
			}

			itemLayer.position[0] = viewWidth / 2;
			// Centers the stacked list vertically within the view.
			itemLayer.setTop((viewHeight - itemLayer.getBounds()[3]) / 2);
			currentScreen.addLayer(itemLayer);
			int[] itemBounds = group.getBounds();
			// The highlight is sized from the last item, relative to that item's position, so
			// moving it to another item's position frames that item. Inserting it at index 0 draws
			// it under every entry.
			RectShape highlightRect = new RectShape(itemBounds[0] - itemSpacing - group.position[0], itemBounds[1] - itemSpacing - group.position[1], itemBounds[2] + (itemSpacing << 1), itemBounds[3] + (itemSpacing << 1));
			highlightRect.filled = true;
			highlightRect.setColor(titleColor);
			highlightItem = new Sprite(new Animation(highlightRect));
			itemLayer.insertChild(highlightItem, 0);
			// Preselects the saved language, or the id the field starts with when nothing was
			// saved.
			selectLanguage(languageId);

			// The up arrow sits two gaps above the first item and the down arrow one gap below the
			// last.
			Sprite upArrow = new Sprite(arrowSprites[0]);
			upArrow.setBottom(0 - (itemSpacing << 1));
			upArrow.setBlinkDelay(arrowBlinkDelay);
			itemLayer.addLayer(upArrow);

			Sprite downArrow = new Sprite(arrowSprites[2]);
			downArrow.setTop(itemY + itemSpacing);
			downArrow.setBlinkDelay(arrowBlinkDelay);
			itemLayer.addLayer(downArrow);
			break;
		}
		case 119:
		{
			currentScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
			// The ad screen has no buttons and leaves after 96 frames, 4 seconds at 24 fps,
			// through `onSpriteFinished`.
			currentScreen.setColor(new int[] { 0xcb, 0x2d, 0x06 });
			TextLabel blah=new TextLabel(gameFont,textLayout,getLocalized("G_ADSELL"),null);
			Sprite title=new Sprite(new Animation(blah));
			title.position[0] = viewWidth / 2;
			title.position[1]=viewHeight/2;
			currentScreen.addLayer(title);
			currentScreen.listener = this;
			currentScreen.timers[2]=(short)119;
			currentScreen.setLifetime((short)96);
			break;
		}
		case 120:
		{
			// The upsell countdown starts at 5 ticks.
			skipsLeft=5;
			currentScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
			currentScreen.setColor(new int[] { 0xcb, 0x2d, 0x06 });
			TextLabel blah=new TextLabel(gameFont,textLayout,getLocalized("G_UPSELL"),null);
			Sprite title=new Sprite(new Animation(blah));
			title.position[0] = viewWidth / 2;
			title.position[1]=viewHeight/2;
			currentScreen.addLayer(title);
			currentScreen.listener = this;
			currentScreen.timers[2]=(short)120;
			String url=getLocalized("AD_BUYNOW_URL_ML");
			// With a buy link the screen gets buy and skip buttons and no lifetime, so it stays
			// until a key leaves it; without one it closes itself after 96 frames.
			if(url!=null&&url.length()!=0)
			{
				Sprite buyButton = addButton(currentScreen,
						useHashPrefix ? "# "+getText("G_BUY_NOW","buy now") : getText("G_BUY_NOW","buy now"),
						(short)0,0);
				buyButton.setBottom(viewHeight - 1);
				buyButton.setRight(viewWidth - 1);
				buyButton.timers[2]=(short)25071;
				buyButton.listener = this;
				addSkipButton();
				break;
			}
			currentScreen.setLifetime((short)96);
			break;
		}
		default:
			break;
		}

		this.state = state;
		// Returning to the chooser while an options list exists is recorded as the options state
		// 111 instead.
		if (this.state == 103&&optionsPanel!=null)
		{
			this.state =111;
		}
		// Screens sit at depth 10; the options list uses 1024, so it draws above them.
		currentScreen.depth = 10;
		currentScreen.timers[2] = (short) state;
		if (currentScreen.listener == null)
		{
			currentScreen.listener = this;
		}

		addLayer(currentScreen);

		// Resuming a saved game falls back to a fresh `show` when `continueGame` fails with any
		// exception or error.
		if (state == 109)
		{
			try
			{
				((Component)currentScreen).continueGame();
				return;
			}
			catch(Exception e)
			{
				((Component)currentScreen).show();
				return;
			}
			catch(Throwable e)
			{
				((Component)currentScreen).show();
				return;
			}
		}
		if (state == 107)
		{
			((Component)currentScreen).show();
		}
	}

	/**
	 * Construct the about screen.
	 */
	private void buildAbout()
	{
		activeBgColors = menuBgColors;
		activeTextColors = menuTextColors;
		// The scene color is saved here so `releaseScreen` can restore it when the about page
		// closes.
		savedSceneColor = getScene().getColor();
		backgroundScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
		backgroundScreen.setColor(activeBgColors);
		backgroundScreen.depth = 10;
		addLayer(backgroundScreen);
		overlayScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
		state = 108;
		if (pausedScreen != null)
			pausedScreen.makeInvisible();
		// Assemble the list of pages.
		pageTexts = new Vector();
		pageIndex = 0;
		pageCount = 1;
		state = 108;
		setBackgroundColor(activeBgColors);
		// The about text comes from the game's save key plus "AboutText". Its first '*' is
		// replaced by the "MIDlet-Version" property: "Build * ready" with version 1.0 gives "Build
		// 1.0 ready".
		String key = getSaveKey(gameIndex);
		String string = getLocalized(new StringBuffer().append(key).append("AboutText").toString());
		String version = GameCanvas.getMidlet().getAppProperty("MIDlet-Version");
		// An asterisk in the text is replaced by the version.
		int start = string.indexOf('*');
		String newString;
		if (string.indexOf('*') == -1)
		{
			newString = string;
		}
		else if (start > 0 && start < string.length())
		{
			newString = new StringBuffer().append(string.substring(0, start)).append(version)
					.append(string.substring(start + 1)).toString();
		}
		else if (start == 0)
		{
			newString = new StringBuffer().append(version).append(string.substring(start + 1)).toString();
		}
		else
		{
			newString = new StringBuffer().append(string.substring(0, start)).append(version).toString();
		}
		pageTexts.addElement(newString);
		scrollArrows = new WidgetGroup();
		topArrow = new Sprite(arrowSprites[0]);
		topArrow.position[0] = viewWidth / 2;
		topArrow.position[1] = unitSize / 2;
		scrollArrows.addLayer(topArrow);
		bottomArrow = new Sprite(arrowSprites[2]);
		bottomArrow.position[0] = viewWidth / 2;
		bottomArrow.position[1] = viewHeight - unitSize / 2;
		scrollArrows.addLayer(bottomArrow);
		// Two bars one unit high, in the background color, cover the top and bottom so scrolled
		// text passes under the arrows.
		RectShape rect = new RectShape(0, 0, viewWidth, unitSize);
		rect.setColor(activeBgColors);
		Animation bar = new Animation(rect);
		Sprite botBar = new Sprite(bar);
		Sprite botBar2 = new Sprite(0, viewHeight - unitSize, bar);
		scrollArrows.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
		overlayScreen.addLayer(botBar);
		overlayScreen.addLayer(botBar2);
		showPage(0);
		scrollArrows.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
		overlayScreen.addLayer(scrollArrows);
		updateScrollMode();
		addLayer(overlayScreen);
		// The cursor is added last so it draws above the page and the bars.
		Sprite cursor = buildCursor();
		overlayScreen.addLayer(cursor);
	}

	/**
	 * Construct the high score screen.
	 */
	final void showHighscoreTable() {
		// The subclass-free `HighscoreScreen` builds the table; id 12052 makes its timer, set by
		// `startHighscoreTimeout`, close it through `onSpriteEvent`.
		state = 113;
		setBackgroundColor(activeBgColors);
		highscoreTable = ((HighscoreScreen) highscoreScreen).buildScreen(gameIndex);
		highscoreTable.timers[2] = (short) 12052;
		highscoreTable.listener = this;
		addLayer(highscoreTable);
		addLayer(buildCursor());
	}


	/**
	 * Closes the high score table after a while.
	 */
	public final void startHighscoreTimeout() {
		highscoreTable.listener = this;
		// Closes the table after 240 frames, 10 seconds at 24 fps, unless a key closes it first.
		highscoreTable.setListenerTimer(240, (byte) 1);
	}


	/**
	 * Construct the instructions screen.
	 */
	private void buildInstructions()
	{
		activeBgColors = menuBgColors;
		activeTextColors = menuTextColors;
		savedSceneColor = getScene().getColor();
		backgroundScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
		backgroundScreen.setColor(activeBgColors);
		backgroundScreen.depth = 10;
		addLayer(backgroundScreen);
		overlayScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
		if (pausedScreen != null)
			pausedScreen.makeInvisible();
		// Assemble the list of pages.
		pageIndex = 0;
		state = 104;
		setBackgroundColor(activeBgColors);
		pageCount = 0;
		pageTexts = new Vector();
		String key = getSaveKey(gameIndex);
		String string;
		// Pages are read from consecutive keys: the save key plus 0, 1, 2 and so on, stopping at
		// the first missing or empty one. At least page 0 must exist, because `showPage(0)` reads
		// element 0.
		while ((string = getLocalized(new StringBuffer().append(key).append(pageCount).toString())) != null && string.length() > 0)
		{
			// A page ending with "Version: " gets the version appended.
			if (string.endsWith("Version: "))
				string = new StringBuffer().append(string).append(GameCanvas.getMidlet().getAppProperty("MIDlet-Version"))
				.toString();
			pageTexts.addElement(string);
			pageCount++;
		}
		scrollArrows = new WidgetGroup();
		topArrow = new Sprite(arrowSprites[0]);
		topArrow.position[0] = viewWidth / 2;
		topArrow.position[1] = unitSize / 2;
		scrollArrows.addLayer(topArrow);
		bottomArrow = new Sprite(arrowSprites[2]);
		bottomArrow.position[0] = viewWidth / 2;
		bottomArrow.position[1] = viewHeight - unitSize / 2;
		scrollArrows.addLayer(bottomArrow);
		RectShape rect = new RectShape(0, 0, viewWidth, unitSize);
		rect.setColor(activeBgColors);
		Animation bar = new Animation(rect);
		Sprite botBar = new Sprite(bar);
		Sprite botBar2 = new Sprite(0, viewHeight - unitSize, bar);
		scrollArrows.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
		overlayScreen.addLayer(botBar);
		overlayScreen.addLayer(botBar2);
		// Side arrows appear only with two or more pages; left and right keys wrap around the
		// pages.
		if (pageCount > 1)
		{
			leftArrow = new Sprite(arrowSprites[1]);
			leftArrow.position[0] = unitSize;
			leftArrow.position[1] = viewHeight / 2;
			leftArrow.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
			overlayScreen.addLayer(leftArrow);
			rightArrow = new Sprite(arrowSprites[3]);
			rightArrow.position[0] = viewWidth - unitSize;
			rightArrow.position[1] = viewHeight / 2;
			rightArrow.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
			overlayScreen.addLayer(rightArrow);
		}
		showPage(0);
		scrollArrows.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
		overlayScreen.addLayer(scrollArrows);
		updateScrollMode();
		addLayer(overlayScreen);
		Sprite cursor = buildCursor();
		overlayScreen.addLayer(cursor);
	}

	/**
	 * Build cursor sprite for scrolling screens.
	 */
	private Sprite buildCursor()
	{
		// The selector is wrapped in a group padded by half a unit on the left and a full unit
		// above, then anchored to the bottom-left corner of the view.
		int[] bounds = selectorSprite.getDefaultBounds();
		WidgetGroup cursor = new WidgetGroup(bounds[0] - unitSize / 2, bounds[1] - unitSize, bounds[2] + unitSize + unitSize / 2, bounds[3] + unitSize + unitSize / 2);
		cursor.addLayer(new Sprite(selectorSprite));
		cursor.timers[2] = 12037;
		cursor.listener = this;
		cursor.setLeft(0);
		cursor.setBottom(viewHeight);
		return cursor;
	}

	/**
	 * Display the page at the given index.
	 */
	private void showPage(int pageIndex)
	{
		// Kills the previous page before replacing it, so only one page layer exists; the new page
		// is centered and starts just below the top bar.
		if (currentScreen != null)
			currentScreen.kill();
		currentScreen = (WidgetGroup) buildPage(pageIndex);
		currentScreen.position[0] = viewWidth / 2;
		currentScreen.setTop(unitSize);
		currentScreen.depth = 10;
		addLayer(currentScreen);
	}

	/**
	 * Construct the page at the index specified.
	 */
	private Sprite buildPage(int pageIndex)
	{
		WidgetGroup pageNode = new WidgetGroup();
		String string = pageTexts.elementAt(pageIndex).toString();
		fillPage(pageNode, string, pageIndex);

		pageNode.computeBounds();
		pageNode.computeBounds();

		return pageNode;
	}

	/**
	 * Builds a page from the string given.
	 * Lines are separated by '\n'; a line in angle brackets is built
	 * by createLabel.
	 */
	private WidgetGroup fillPage(WidgetGroup target, String string, final int pageIndex)
	{
		// The header appears only on instructions pages, not while the about screen (state 108) is
		// open; page index 0 of 3 reads "instructions (1/3)".
		WrappedText text = null;
		Sprite sprite = null;
		int top;
		if (state != 108)
		{
			// Add header for instructions.
			text = new WrappedText(new StringBuffer().append(getText("G_INSTRUCTIONS","instructions")).append(" (").append((pageIndex + 1))
			.append("/").append(pageCount).append(")").toString());
			text.setFont(boldFont);
			text.setColor(activeTextColors);
			sprite = new Sprite(new Animation(text));
			sprite.setTop(0);
			target.addLayer(sprite);
		}
		String line;
		// Break descriptions into lines.
		Vector lines = new Vector();
		int start = 0;
		int i = 0;
		// Splits on '\n': "a\n\nb" yields "a", "" and "b", and a trailing newline adds no empty
		// last line.
		while (start < string.length() && (i = string.indexOf("\n", start)) != -1)
		{
			lines.addElement(string.substring(start, i));
			start = i + 1;
		}
		if (start < string.length())
			lines.addElement(string.substring(start, string.length()));
		Enumeration e = lines.elements();
		if (sprite != null)
			top = sprite.getBottom() + unitSize;
		else
			top = 0;
		while (e.hasMoreElements())
		{
			line = e.nextElement().toString();
			// Empty lines are skipped without moving `top`, so blank lines add no extra space;
			// each drawn line is followed by a gap of one unit.
			if (line.length() != 0)
			{
				// A line wrapped in angle brackets is built by `createLabel`, which subclasses can
				// override; other lines are wrapped to the view width less twice `quarterUnit`.
				if (line.startsWith("<") && line.endsWith(">"))
				{
					sprite = createLabel(line);
				}
				else
				{
					text = new WrappedText(line);
					text.setFont(normalFont);
					text.setColor(activeTextColors);
					text.wrap(viewWidth - (quarterUnit << 1));

					sprite = new Sprite(new Animation(text));
				}

				sprite.setTop(top);
				target.addLayer(sprite);
				top = sprite.getBottom() + unitSize;
			}
		}
		// The recorded height includes the trailing gap after the last line; `update` and
		// `updateScrollMode` compare it with the space between the bars.
		contentHeight = top;
		return target;
	}

	/**
	 * Builds the sprite for a tagged line of a page.
	 */
	public Sprite createLabel(String line)
	{
		// The base version draws the text "undefined" for any tagged line.
		return new Sprite(new Animation(new WrappedText("undefined")));
	}

	/**
	 * Build the state after initialization.
	 */
	protected void onInit()
	{}

	private void resetViewport()
	{
		// Restores the full-view clip, then lets the running game, or failing that the paused one,
		// react through `onPress` before repainting.
		instance.pendingClip = new int[] { 0, 0, viewWidth, viewHeight };
		if (currentScreen instanceof Component)
		{
			((Component)currentScreen).onPress();
		}
		else if (pausedScreen != null)
		{
			((Component)pausedScreen).onPress();
		}
		repaintScreen();
	}
	/**
	 * Prepare to leave a scrolling screen
	 */
	public void releaseScreen()
	{
		// Expects a scrolling screen to have been built, since it uses `overlayScreen` and
		// `scrollArrows`; it restores the scene color saved on entry.
		if (currentScreen != null)
			currentScreen.kill();
		setBackgroundColor(savedSceneColor);
		overlayScreen.clearChildren();
		overlayScreen.kill();
		scrollArrows.kill();
		overlayScreen = null;
		System.gc();
	}
	/**
	 * Frees the chooser and options before a game or another full screen. The running screen is
	 * killed only when no game is paused, so a paused game survives.
	 */
	private void releaseResources()
	{
		if (buttonPanel != null)
		{
			buttonPanel.clearFrames();
			buttonPanel = null;
		}
		if (topScoreButtons != null)
		{
			topScoreButtons.clearFrames();
			itemSprite.clearFrames();
			labelSprite.clearFrames();
		}
		releaseBackground();
		if (optionsPanel != null)
		{
			optionsPanel.kill();
		}
		if (mainMenu != null)
		{
			mainMenu.kill();
		}
		optionsPanel = null;
		mainMenu = null;
		if (pausedScreen == null && currentScreen != null)
		{
			currentScreen.kill();
		}
	}

	/**
	 * Releases the menu background.
	 *
	 */
	public abstract void releaseBackground();

	/**
	 * Load arrow sprites from the arrows image.
	 *
	 */
	public void loadArrows()
	{
		// "arrows.png" holds a 2 by 2 grid: left at (0,0), right at (w,0), up at (0,h) and down at
		// (w,h), with the selector at (2w,0). Indexes 0 to 3 are up, left, down and right; with
		// 16-pixel cells the selector starts at x 32.
		Image arrowImage = null;
		arrowSprites = new Animation[4];

		try
		{
			arrowImage = GameCanvas.loadImage("arrows.png");
		}
		catch (Exception e)
		{
			// On a failed load all four arrows become empty animations and the method returns
			// without setting `selectorSprite`.
			arrowSprites[3] = new Animation();
			arrowSprites[1] = new Animation();
			arrowSprites[0] = new Animation();
			arrowSprites[2] = new Animation();

			return;
		}
		arrowSprites[1] = new Animation(arrowImage, 0, 0, arrowWidth, arrowHeight, 1);
		arrowSprites[3] = new Animation(arrowImage, arrowWidth, 0, arrowWidth, arrowHeight, 1);
		arrowSprites[0] = new Animation(arrowImage, 0, arrowHeight, arrowWidth, arrowHeight, 1);
		arrowSprites[2] = new Animation(arrowImage, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);

		selectorSprite = new Animation(arrowImage, arrowWidth << 1, 0, arrowWidth, arrowHeight, 1);
	}

	/**
	 * Load the graphic that contains the options.
	 * */
	private static Image getOptionsImage()
	{
		// A failed load is swallowed and returns null.
		if(optionsImage==null)
		{
			try
			{
				optionsImage = loadImage("options.png");
			}catch(Exception f){}
		}
		return optionsImage;
	}


	/**
	 * Load button images from resource file.
	 */
	private static Renderable[] loadButtons()
	{
		Image buttonImage = null;
		int x = 0, y = 0;
		int index = 0;
		Renderable[] buttons = new Renderable[2];
		try
		{
			buttonImage = GameCanvas.loadImage("buttons.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// "buttons.png" holds the two game buttons side by side; a 384 by 120 image gives two 192
		// by 120 frames at x 0 and 192.
		maxButtonWidth = buttonImage.getWidth() / 2;
		buttonHeight = buttonImage.getHeight();

		// Cells are taken in row-major order and the loop stops after two, ignoring any further
		// cells.
		while (y < buttonImage.getHeight() && index < 2)
		{
			// Extract the first two buttons from the image.
			x = 0;
			while (x < buttonImage.getWidth() && index < 2)
			{
				buttons[index++] = new ImageSprite(0, 0, buttonImage, new int[]
				                                                              {
						x, y, maxButtonWidth, buttonHeight
				                                                              });
				x += maxButtonWidth;
			}

			y += buttonHeight;
		}
		return buttons;
	}

	/**
	 * Draws the best scores onto the top-score images.
	 */
	private void drawTopScores()
	{
		// Reuses one `ScoreDisplay` and one label sprite for both images and repaints them with
		// each game's best score.
		ScoreDisplay items = new ScoreDisplay(scoreDigits, itemSprite);

		items.setDigitSpacing(1);

		Sprite label = new Sprite(labelSprite);

		items.getBounds();
		label.getBounds();
		label.setTop(0);
		items.setTop(0);
		label.setLeft(0);
		items.setLeft(label.getRight());

		for (int i = 0; i < 2; i++)
		{
			int score = savedScores[i];
			ScoreDisplay next = items;
			// Scores are clamped into the display's range: wrapped by modulo when `spacing` is 2,
			// otherwise capped at value - 1. Negative scores become 0.
			if (items.spacing == 2)
				next.remainder = score % next.value;
			else
			{
				next.remainder = score;
				if (next.remainder >= next.value)
					next.remainder = next.value - 1;
			}
			if (next.remainder < 0)
				next.remainder = 0;
			// Clears the cached bounds so the display is measured again for the new digits.
			next.cachedBounds = null;
			Image image = topScoreImages[i];
			Graphics g = image.getGraphics();

			buttonPanel.setFrameIndex(i);
			// In image mode the button frame is painted first, then the label and digits over it
			// at the top-left corner.
			if(useImageMenu)
			{
				buttonPanel.paint(g, maxButtonWidth / 2, -buttonHeight / 2+unitSize);
				label.paintIfVisible(0, 0, g);
				items.paintIfVisible(0, 0, g);
			}
			else
			{
				items.setDigitSpacing(gameFont.letterSpacing);
				// Text mode centers label plus digits: a 192-wide image with a 60-wide label and
				// 100-wide digits starts both at x 16.
				int offset = (image.getWidth() - (label.getBounds()[2] + items.getBounds()[2])) / 2;
				g.setColor(backgroundRgb[0], backgroundRgb[1], backgroundRgb[2]);
				g.fillRect(0,0,image.getWidth(),image.getHeight());
				buttonPanel.paint(g, image.getWidth() / 2, image.getHeight() - (buttonHeight / 2));
				label.paintIfVisible(offset, 0, g);
				items.paintIfVisible(offset, 0, g);
			}
		}

		// Painting switched the shared button frame, so it is set back to the selected game.
		buttonPanel.setFrameIndex(gameIndex);
	}

	/**
	 * Cached sound results
	 * @param name - Name of sound in the audio file
	 * @return id of the sound.
	 */
	public final int loadSound(final String name)
	{
		// Results are cached by name, so "/audio.dat" is scanned only until a clip is found;
		// failed names are not cached and are scanned again on the next call.
		if (soundCache.containsKey(name))
			return ((Integer) soundCache.get(name)).intValue();
		int id = -1;
		InputStream is = null;
		try
		{
			final Platform player = engine;
			is = Sprite.loadResource("/audio.dat");
			// Each entry in "/audio.dat" is a short name length, the name bytes, an int offset and
			// an int length. A match skips the offset bytes counted from the end of that header
			// and reads the clip bytes.
			final DataInputStream dataInputStream = new DataInputStream(is);
			while (true)
			{
				byte[] cnt = new byte[dataInputStream.readShort()];
				readFully(is, cnt, cnt.length);
				if (name.equals(new String(cnt)))
				{
					final int offset = dataInputStream.readInt();
					final int length = dataInputStream.readInt();
					dataInputStream.skipBytes(offset);
					byte[] sound = new byte[length];
					readFully(is, sound, sound.length);
					// The stream is closed before the clip is handed to the engine; the cached id
					// is returned on later calls.
					is.close();
					id = player.addClip(sound);
					soundCache.put(name, new Integer(id));
					return id;
				}
				// Skip the offset and length of this entry.
				dataInputStream.skipBytes(8);
			}
		}
		catch(Exception e)
		{
			// Running off the end of the file lands here too, so an unknown name returns -1.
			System.out.println("Error Loading Sound \'" + name
					+ "\'");
			try
			{
				is.close();
			}
			catch(Exception closeError)
			{
			}
		}
		return id;
	}

	/**
	 * Initialize the scene
	 * */
	public void init()
	{
		// The order matters: the engine volume is set before the click clip loads, and the font
		// loads before `createTextLayout`, which reads its letter spacing. The save is read last
		// so its volume replaces the default.
		this.setFps(24);
		soundOn = true;
		engine.setVolume(volume);
		clickSoundId = loadSound("click");
		loadArrows();
		loadFont();
		createTextLayout();
		highscoreScreen = new HighscoreScreen(this);

		loadSave();
		if(gmgEnabled)
		{
			// More games stays enabled only when both the mode and URL properties exist and the
			// mode is not "off".
			String mode = getMidlet().getAppProperty("GMG-Mode");
			buyUrl = getMidlet().getAppProperty("GMG-URL");
			if ((mode == null)||(buyUrl == null)||mode.toLowerCase().equals("off"))
			{
				gmgEnabled = false;
			}
		}
		if(gmgEnabled)optionCount++;

		// Without a "Default-Language" property the player picks a language first; with it, e.g.
		// "FR", the suffix becomes "_FR" and the splash shows directly.
		if (getMidlet().getAppProperty("Default-Language")==null)
		{
			setState((byte) 116);
			// A wide display gets the rotate notice over the first screen right away.
			if(isWideDisplay()){
				showRotateScreen(getWidth(),getHeight());
			}
		}
		else
		{
			languageSuffix ="_"+getMidlet().getAppProperty("Default-Language");
			setState((byte) 102);
			if(isWideDisplay()){
				showRotateScreen(getWidth(),getHeight());
			}
		}
	}

	/**
	 * Counts down the music restart delay, ends a game whose end was requested, and scrolls
	 * the scrolling screens.
	 *
	 */
	public final void update()
	{
		// Music restarts only on the frame the countdown reaches exactly 0.
		if (musicRestartDelay > 0)
		{
			musicRestartDelay--;
			if (musicRestartDelay == 0)
			{
				playMenuMusic();
				message += "s:";
			}
		}
		if (gameEndPending)
		{
			// The game may still be running or already paused; either way it is treated as the
			// paused screen so both teardown paths are the same.
			if (pausedScreen == null) pausedScreen = currentScreen;
			int score = ((Component)pausedScreen).getScore();
			updateScore(score);
			((Component)pausedScreen).hide();
			if (optionsPanel != null) optionsPanel.kill();
			pausedScreen.kill();
			removeLayer(pausedScreen);
			pausedScreen = null;
			currentScreen = null;
			gameEndPending = false;

			// A qualifying score goes to high score entry (state 114); otherwise the menu returns
			// to the options list, or to the chooser when "choose game" asked for it.
			if (((HighscoreScreen)highscoreScreen).qualifies(gameIndex, score, false))
			{
				playMenuMusic();
				state = 114;
				((HighscoreScreen)highscoreScreen).show(gameIndex, score);
			}
			else
			{
				setState((byte) 103);

				if (!returnToChooser)
				{
					state = 111;
					showOptions();
				}
				else
				{
					state = 110;
				}
				returnToChooser = false;
			}
		}
		// Scrolling is polled each frame while a key is held, one unit per frame, and only when
		// the content is taller than the space between the bars. With view 320 and unit 24 that
		// space is 272, so 500 pixels of content can move from top 24 down to -204.
		if((state==104)||(state==108))
		{
			Sprite aww=currentScreen;

			if (isKeyDown(Canvas.UP)||isKeyDown(Canvas.KEY_NUM2))
			{
				if((contentHeight>viewHeight-(unitSize<<1))&&aww.getBounds()[1]<unitSize)
				{
					aww.setTop(Math.min(aww.getBounds()[1]+unitSize,unitSize));

					return;
				}
			}
			else if(isKeyDown(Canvas.DOWN)||isKeyDown(Canvas.KEY_NUM8))
			{
				if((contentHeight>viewHeight-(unitSize<<1))&&aww.getBounds()[1]+contentHeight>viewHeight-unitSize)
				{
					aww.setTop(Math.max(aww.getBounds()[1]-unitSize,viewHeight-unitSize-contentHeight));
				}
			}

		}
		else if(state==111&&focusIndex>=0)
		{
			if (isKeyDown(Canvas.UP))
			{
				optionsPanel.onKey(Canvas.UP);
			}
			else if (isKeyDown(Canvas.DOWN))
			{
				optionsPanel.onKey(Canvas.DOWN);
			}
		}
	}

	/**
	 * Creates confirmation screen.
	 * @param titleName - name of the title.
	 */
	private void showConfirm(String titleName)
	{
		// The prompt is centered, "yes" sits bottom-right with id 25071 and "no" bottom-left with
		// id 25072; keys are handled under state 112, or 117 when opened for more games.
		state = 112;
		dialogScreen = new WidgetGroup(0, 0, viewWidth, viewHeight);
		titleColor = new int[] { 0xf4, 0xe6, 0x44 };
		panelColor = new int[] { 0xcb, 0x2d, 0x06 };
		borderColor = new int[] { 0xa1, 0x79, 0x4a };
		addButton(dialogScreen, titleName,(short)0,0);

		Sprite yesButton = addButton(dialogScreen, useHashPrefix ? "# "+getText("G_YES","yes") : getText("G_YES","yes"),(short)0,0);
		yesButton.setBottom(viewHeight - 1);
		yesButton.setRight(viewWidth -1);
		yesButton.timers[2] = 25071;
		yesButton.listener = this;

		Sprite noButton = addButton(dialogScreen, useHashPrefix ? "* "+getText("G_NO","no") : getText("G_NO","no"),(short)0,0);
		noButton.setBottom(viewHeight - 1);
		noButton.setLeft(0);
		noButton.timers[2] = 25072;
		noButton.listener = this;
		addLayer(dialogScreen);
	}


	private boolean isWideDisplay()
	{
		// A display counts as wide only when its width exceeds its height by more than 12 pixels:
		// 320 by 240 is wide, 250 by 240 is not.
		return isWide(getWidth(),getHeight());
	}
	private static boolean isWide(int width, int height){
		if(width>height+12)return true;

		return false;

	}

	/**
	 * Displays rotate screen in modes with width > height
	 * */
	private void showRotateScreen(int width, int height)
	{
		// Saves the clip and state and hides the current screen and options by clearing flag 1024.
		// State 115 then ignores keys until `sizeChanged` undoes all of this.
		savedViewport=clipRect;
		clipRect=new int[] { 0, 0, width, height};
		instance.clipSet=false;

		if(currentScreen!=null)
		{
			currentScreen.setFlag(1024, false);
		}
		if(optionsPanel!=null)
		{
			optionsPanel.setFlag(1024, false);
		}
		savedState=state;
		state = 115;

		landscapeScreen = new WidgetGroup(0, 0, width, height);
		landscapeScreen.setColor(GameCanvas.colorBlack);

		addButton(landscapeScreen, getText("G_LANDSCAPE", "Landscape mode not supported."),(short)0,0);

		addLayer(landscapeScreen);

	}

	/**
	 * Stops the sound and signals the MIDlet that it should shut down.
	 */
	public final void onStop()
	{
		// The engine is checked for null because this can run before it exists.
		if(engine!=null)engine.reset();

		this.musicRestartDelay = 0;
		System.out.println("*********************************************************");
		System.out.println("**\t\t\t\t\t\tMovie Stopped\t\t\t\t\t**");
		System.out.println("*********************************************************");
		((MenuMIDlet)getMidlet()).notifyDestroyed();
	}

	/**
	 * Shows or removes the rotate screen when the screen size changes.
	 * */
	public void sizeChanged(int width, int height)
	{
		//Screen is getting wider
		if((isWide(width,height)==true)&&state!=115)
		{
			// A width within 12 pixels of the height changes nothing in either direction, so the
			// notice is not toggled back and forth near square sizes.
			showRotateScreen(width,height);
		}
		else if((height>=width)&&state==115)
		{
			//Restore viewport
			clipRect=savedViewport;
			instance.clipSet=false;

			resetViewport();

			state = savedState;
			if(currentScreen!=null)
			{
				currentScreen.setFlag(1024, true);
			}
			if(optionsPanel!=null)
			{
				optionsPanel.setFlag(1024, true);
			}

			landscapeScreen.kill();
			landscapeScreen=null;

			// Timed screens are dropped and the chooser shown instead of resuming their timers;
			// other game screens are nudged with `onRelease` and `onPress`.
			if(state==101||state==102||state==120||state==119){

				//Drop the timed screen and go to the main menu
				currentScreen.listener = null;
				currentScreen.kill();
				fullViewport();
				currentScreen.clearChildFrames();
				this.setState((byte)103);
				return;
			}

			else if(currentScreen instanceof Component)
			{
				((Component)currentScreen).onRelease();
				((Component)currentScreen).onPress();
			}
		}
	}

	/**
	 * Restores the screen when the canvas is shown again.
	 *
	 */
	public final void onResume()
	{
		message += "r:";
		clearKeyStates();
		// In menu states with no paused game, music resumes after 72 frames, 3 seconds at 24 fps.
		// Games, the splash, the language and timed screens, or a paused game instead refresh the
		// viewport and stay silent when the screen may pause.
		if (state != 0 && state != 116 && state != 107 && state != 109 && state != 102 && state != 101 && state != 119 && state != 120
				&& pausedScreen == null)
		{
			musicRestartDelay = 72;
			return;
		}
		resetViewport();
		if (currentScreen == null || !(currentScreen instanceof Component) || ((Component)currentScreen).canPause())
		{
			engine.reset();
			musicRestartDelay = 0;
		}
	}

	/**
	 * Stop audio when leaving the canvas.
	 *
	 */
	public final void onPause()
	{
		message += "p:";
		clearKeyStates();
		engine.reset();
		musicRestartDelay = 0;
		// Sound always stops, but a game that refuses to pause keeps running with no pause menu.
		if (currentScreen instanceof Component&&!((Component)currentScreen).canPause())
		{
			return;
		}
		setPaused(true);
	}

	/**
	 * Sets the game's pause state.
	 * */
	public final void setPaused(boolean isPaused)
	{
		if (isPaused)
		{
			// Return immediately if already in paused menu.
			if (pausedScreen != null || (state != 107 && state != 109))
			{
				engine.reset();
				musicRestartDelay = 0;
				return;
			}

			System.gc();
			// Set new viewport.
			savedViewport=clipRect;
			clipRect=new int[] { 0, 0, viewWidth, viewHeight};
			instance.clipSet=false;

			engine.reset();
			((Component) currentScreen).setPaused(true);
			currentScreen.setFlag(1024, false);
			// Hide current screen.
			pausedScreen = currentScreen;
			currentScreen = null;
			showOptions();
		}

		else
		{
			// Unpausing requires a paused screen; the state becomes 107 even when the game was
			// started as 109.
			if (optionsPanel != null)
			{
				optionsPanel.kill();
			}

			// Restore viewport.
			clipRect = savedViewport;
			instance.clipSet=false;
			pausedScreen.setFlag(1024, true);
			currentScreen = pausedScreen;
			resetViewport();
			super.paused=false;
			((Component)currentScreen).setPaused(false);
			pausedScreen = null;
			state = 107;
		}
	}


	/**
	 * Handles the key presses for the current screen.
	 *
	 */
	public final void onKeyDown(int key)
	{
		int gameAction=getGameAction(key);

		switch (state)
		{
		// A key on the splash ends it early, as if its timer had finished, and moves to the next
		// screen.
		case 101:
			removeLayer(currentScreen);
			fullViewport();
			onSpriteFinished(currentScreen);
			return;

		case 102:
			removeLayer(currentScreen);
			fullViewport();
			onSpriteFinished(currentScreen);
			return;

		case 103: // game chooser
		case 110:
			mainMenu.onKey(key);
			break;
		case 104:
		case 108:
			// UP and DOWN are ignored here because `update` polls them for scrolling. Left on page
			// 0 wraps to the last page and right on the last page wraps to page 0; any other key
			// leaves.
			switch (gameAction)
			{
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				return;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if (pageIndex == 0)
					pageIndex = pageCount - 1;
				else
					pageIndex--;
				showPage(pageIndex);
				updateScrollMode();
				return;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				if (pageIndex == pageCount - 1)
					pageIndex = 0;
				else
					pageIndex++;
				showPage(pageIndex);
				updateScrollMode();
				return;
			default:
				// Return to previous options menu.
				this.releaseScreen();
				backgroundScreen.kill();
				// Leaving returns to the chooser with options, or re-shows the paused game under
				// its options list.
				if (pausedScreen == null)
				{
					setState((byte) 103);
					showOptions();
					return;
				}
				pausedScreen.makeVisible();
				showOptions();
				return;
			}
		case 107:
		case 109:
			// Key 0 pauses the game; any other key goes to the game itself.
			if(key!=Canvas.KEY_NUM0&&gameAction!=Canvas.KEY_NUM0)
			{
				currentScreen.onKey(key);
				return;
			}
			onPause();
			return;
		case 111: // options menu
		{
			ItemList item = (ItemList) optionsPanel;
			// On the volume item, left and right change the volume by 10 and save each change; the
			// item shows volume / 10, so 70 reads "volume: 7". Reaching 0 turns sound off, and
			// raising it turns sound back on.
			if (item.getSelectedKind() == 8)
			{
				switch (gameAction)
				{
				case Canvas.LEFT:
					volume -= 10;
					if (volume <= 0)
					{
						volume = 0;
						soundOn = false;
						item.setSelectedText(getText("G_SOUND_IS_OFF", "sound is off"));
						engine.reset();
						musicRestartDelay = 0;
						saveGame();
						return;
					}
					item.setSelectedText(new StringBuffer()
					.append(getText("G_VOLUME", "volume")).append(": ").append(volume / 10).toString());
					engine.setVolume(volume);
					saveGame();
					break;
				case Canvas.RIGHT:
					volume += 10;
					if (volume > 100) volume = 100;
					boolean temp = soundOn;
					soundOn = true;
					// Music starts only when sound was off and no game is paused.
					if (!temp && pausedScreen == null) playMenuMusic();
					item.setSelectedText(new StringBuffer()
					.append(getText("G_VOLUME", "volume")).append(": ").append(volume / 10).toString());
					engine.setVolume(volume);
					saveGame();
					break;
				default:
					break;
				}
			}
			// Every key also reaches the list, so it can move the selection or fire the item.
			optionsPanel.onKey(key);
			return;
		}
		case 112:
		case 117:
			// Negative button.
			if (gameAction != 15 && key != Canvas.KEY_STAR && key != Canvas.KEY_NUM1)
			{
				// Positive button.
				if (gameAction != 17 && key != Canvas.KEY_POUND && key != Canvas.KEY_NUM3)
				{
					break;
				}
				if (state==112)
				{
					stopGame();
					return;
				}
				// A link that opens stops the app; a failure shows an error label and just closes
				// the dialog.
				if (openLink())
				{
					stopGame();
					state = 111;
					return;
				}
				closeDialog();
				return;
			}
			closeDialog();
			return;
		case 113:
			closeHighscoreTable();
			return;
		case 114:
			((HighscoreScreen)highscoreScreen).onKey(key);
			return;
		case 115:
			return;
			//Language choice screen
		case 116:
			// UP and DOWN wrap through the languages. FIRE saves the choice, removes the screen,
			// loads the localized strings and moves on to the splash.
			if (gameAction == Canvas.UP)
			{
				languageIndex--;
				if (languageIndex < 0) languageIndex = menuItems.size() - 1;
				selectLanguageAt(languageIndex);
				return;
			}
			if (gameAction == Canvas.DOWN)
			{
				languageIndex++;
				if (languageIndex == menuItems.size()) languageIndex = 0;
				selectLanguageAt(languageIndex);
				return;
			}
			if (gameAction == Canvas.FIRE)
			{
				saveGame();
				currentScreen.kill();
				getScene().removeChild(currentScreen);
				menuItems = null;
				highlightItem = null;
				System.gc();
				loadStrings(true);
				setState((byte) 102);
				return;
			}
			break;
		case 118:
			if (gameAction != Canvas.KEY_POUND && gameAction != 17)
			{
				break;
			}
			stopGame();
			return;
		case 120: //Upsell screen
		{
			// Keys do nothing on an upsell screen without a buy link; that screen leaves by its
			// own timer.
			String link=getLocalized("AD_BUYNOW_URL_ML");
			if(link==null||link.length()==0)
			{
				return;
			}
			switch(gameAction)
			{
			case 15:
			case Canvas.KEY_STAR:
				// Skip works only after the countdown has run out.
				if(skipsLeft<=0)
				{
					currentScreen.kill();
					return;
				}
				break;
			case 17:
			case Canvas.KEY_POUND:
				buyUrl=link;
				openLink();
				break;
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
	 * Called upon closing dialog.
	 */
	private void closeDialog()
	{
		dialogScreen.kill();
		showOptions();
	}

	/**
	 * Called upon closing the high score screen.
	 */
	private void closeHighscoreTable()
	{
		// Clears the whole scene before rebuilding the chooser, then shows options unless "choose
		// game" asked to stay on the chooser.
		highscoreTable.clearChildFrames();
		highscoreTable.kill();
		highscoreTable = null;
		getScene().clearChildren();
		setState((byte) 103);
		if (!returnToChooser)
		{
			showOptions();
		}
		else
		{
			state = 110;
		}
		returnToChooser = false;
	}

	/**
	 * Change the Clip region back to the entire display.
	 */
	private final void fullViewport()
	{
		// Writes into the current clip array in place instead of replacing it.
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = viewWidth;
		clipRect[3] = viewHeight;
		clipSet = false;
	}

	/**
	 * Leaves the timed screens.
	 * */
	public final void onSpriteFinished(Sprite node)
	{
		// Timed screens chain by id: 101 leads to the splash 102, and the splash and both ad
		// screens lead to the chooser 103.
		switch (node.timers[2])
		{
		case 101:
			fullViewport();
			currentScreen.setColor((int[]) null);
			currentScreen.clearChildFrames();
			setState((byte) 102);
			return;
		case 102:
			fullViewport();
			currentScreen.clearChildFrames();
			setState((byte) 103);
			return;
		case 119:
			fullViewport();
			currentScreen.clearChildFrames();
			setState((byte) 103);
			return;
		case 120:
			fullViewport();
			currentScreen.clearChildFrames();
			setState((byte) 103);
			break;
		default:
			break;
		}
	}

	public final boolean onSpriteUpdate(Sprite node)
	{
		// Every update is allowed to proceed.
		return true;
	}

	public final boolean onAnchorEvent(Sprite node, int x, int y)
	{
		// Every anchor event is accepted.
		return true;
	}

	/**
	 * Shows the scroll arrows only when the page is taller than the screen.
	 */
	private final void updateScrollMode()
	{
		// With view 320 and unit 24, content taller than 272 pixels shows the blinking arrows;
		// shorter content hides them.
		if (contentHeight > viewHeight - (unitSize << 1))
		{
			scrollArrows.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
			return;
		}
		scrollArrows.makeInvisible();
	}

	/**
	 * Handles the timer events of the menu items.
	 */
	public final void onSpriteEvent(Sprite node, int event)
	{
		// Dispatches by the id stored in the sprite's `timers[2]`.
		switch (node.timers[2])
		{
		case 14:
			if (event == 15)
			{
				node.setBlinkDelay(0);
				showOptions();
			}
			return;
		case 16:
			if (event == 18)
			{
				Renderable found = ((Animation) null).getCurrentFrame();
				int index;
				for (index = 0; index < ((Object[]) null).length && found != null; index++) {}
				node.setBlinkDelay(0);
				handleOption(index);
			}
			return;
		case 101:
		case 102:
			// Timer events from the two intro screens are handled as if a key were pressed, which
			// skips them.
			onKeyDown(8);
			return;
		case 12050:
			// The options list reports the code given as the third argument of `addItem` in
			// `showOptions`.
			handleOption(event);
			return;
		case 12052:
			closeHighscoreTable();
			return;
		case 25072:
			if (event == 2)
			{
				// A countdown tick on the upsell screen lowers the count and rebuilds the label,
				// which becomes the skip button at 0.
				skipsLeft--;
				addSkipButton();
				return;
			}
			break;
		default:
			break;
		}
	}

	private void handleOption(int index)
	{
		// The state is set to 18 before dispatch; each branch that opens a screen sets its own
		// state.
		state = 18;
		switch (index)
		{
		case 0:
			releaseResources();
			setState((byte) 107);
			return;
		case 1:
			// Without a paused game, "continue" frees the menu and resumes a saved game (109);
			// otherwise it unpauses.
			if (pausedScreen == null)
			{
				releaseResources();
				setState((byte) 109);
				return;
			}
			returnToChooser = false;
			setPaused(false);
			return;
		case 2: // instructions
			if (pausedScreen == null)
				releaseResources();
			else optionsPanel.kill();
			setState((byte) 104);
			return;
		case 3:
			soundOn = false;
			engine.reset();
			musicRestartDelay = 0;
			((Animation) null).getFrames()[((Animation) null).getFrameIndex()] = null;
			((SpriteListener) optionsPanel).onSpriteEvent(null, 12051);
			state = 111;
			saveGame();
			return;
		case 4:
			// With a game paused, the game confirms its quit, is unpaused and then hidden.
			// `returnToChooser` makes the game-end handling in `update` return to the chooser
			// rather than the options list.
			if (pausedScreen != null)
			{
				returnToChooser = true;
				((Component) pausedScreen).confirmQuit();
				Sprite child = pausedScreen;
				setPaused(false);
				child.setFlag(1024, false);
				return;
			}
			// With no game running, it closes the options and hands keys back to the chooser grid.
			selectedRow = 0;
			optionsPanel.kill();
			state = 110;
			mainMenu.resume();
			return;
		case 5: // Exit
			returnToChooser = false;
			// Exit mirrors "choose game" for a paused game, except that it returns to options;
			// from the menu it asks for confirmation first.
			if (pausedScreen != null)
			{
				((Component) pausedScreen).confirmQuit();
				Sprite childGroup = pausedScreen;
				setPaused(false);
				childGroup.setFlag(1024, false);
				return;
			}
			showConfirm(getText("G_QUIT","Are you sure you want to quit?"));
			break;
		case 6:
			soundOn = true;
			((Animation) null).getFrames()[((Animation) null).getFrameIndex()] = null;
			((SpriteListener) optionsPanel).onSpriteEvent(null, 12051);
			state = 111;
			saveGame();
			if (currentScreen instanceof Component)
			{
				((Component)currentScreen).resumeMusic();
				return;
			}
			if (pausedScreen == null)
			{
				playMenuMusic();
				return;
			}
			break;
		case 7: // about
			if (pausedScreen == null) releaseResources();
			else optionsPanel.kill();
			setState((byte) 108);
			return;
		case 8: // Sound Off/Sound On
			if (soundOn)
			{
				((ItemList)optionsPanel).setSelectedText(getText("G_SOUND_IS_OFF","sound is off"));
				soundOn = false;
				engine.reset();
				musicRestartDelay = 0;
			}
			else
			{
				// Turning sound back on raises the volume to at least 10 so it is audible.
				if (volume < 10) volume = 10;
				((ItemList)optionsPanel).setSelectedText(new StringBuffer()
					.append(getText("G_VOLUME", "volume")).append(": ").append(volume / 10).toString());
				soundOn = true;
				if (pausedScreen == null) playMenuMusic();
			}
			saveGame();
			state = 111;
			return;
		case 9: //High Scores
			releaseResources();
			setState((byte) 113);
			return;
			//More Games (GMG Option)
		case 10:
			showConfirm(getText("G_GMG","Are you sure you want to quit the application to get more games?"));
			// Overrides the 112 set by `showConfirm`, so a positive key opens the link instead of
			// quitting.
			state=117;
			return;
		default:
			break;
		}

	}

	/**
	 * Construct the options screen.
	 */
	public final void showOptions()
	{
		System.out.println("Adding Options");

		try
		{
			Image image = getOptionsImage();
			Animation icons = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
			// A new list is built on each call and replaces `optionsPanel`; `buildMainMenu` checks
			// that field to decide whether options are showing.
			ItemList list = new ItemList(this, icons, getGameFont());
			list.timers[2]=(short)12050;
			list.setPadding(unitSize / 3);
			list.setTextOffset(menuTextOffset);
			list.setItemSpacing(menuItemSpacing);
			list.setAlignment(menuAlignment);
			list.setScrollMode(menuScrollMode);
			list.setFillColor(menuFillColor);
			list.hideOutline(null);
			optionsPanel = list;
		}catch (Exception e) {e.printStackTrace();}
		Animation[] buttons=getOptionIcons();
		ItemList actual = (ItemList) optionsPanel;
		if (mainMenu != null)
			mainMenu.pause();

		// Items depend on whether a game is paused. From the menu, with sound on and about and
		// more games off, the list is start, instructions, volume, highscores, choose game, exit.
		// With a game paused it is continue, instructions, volume, choose game, exit.
		if (pausedScreen == null) actual.addItem( getText("G_START_GAME","start game"),buttons[0], 0);
		if (pausedScreen != null) actual.addItem( getText("G_CONTINUE_GAME","continue game"),buttons[1], 1);
		if(showInstructions||pausedScreen==null)
		{
			actual.addItem( getText("G_INSTRUCTIONS","instructions"),buttons[2], 2);
		}

		if (soundOn)
		{
			actual.addItem(new StringBuffer()
			.append(getText("G_VOLUME", "volume")).append(": ").append(volume / 10).toString(),buttons[3], 8,true,false);
		}
		else actual.addItem( getText("G_SOUND_IS_OFF","sound is off"),buttons[3], 8,true,false);
		if (pausedScreen == null) actual.addItem( getText("G_HIGHSCORES","highscores"),buttons[7], 9);
		if(aboutEnabled&&(showInstructions||pausedScreen==null)) actual.addItem( getText("G_ABOUT_GAME","about game"),buttons[4], 7);
		actual.addItem( getText("G_CANCEL_CHOICE","choose game"),buttons[6], 4);

		actual.addItem( getText("G_EXIT_GAME","exit game"),buttons[5], 5);
		if(gmgEnabled)
		{
			actual.addItem( getText("G_GET_MORE_GAMES","more games"),buttons[5], 10);
		}

		if (focusIndex > 0) actual.selectIndex(focusIndex);

		actual.position[0] = viewWidth / 2;
		actual.setSelectionAnimation(menuY);

		actual.onBegin();

		state = 111;
		// Depth 1024 puts the list above the game screens at depth 10.
		optionsPanel.depth=1024;
		addLayer(optionsPanel);

	}


	private Animation[] getOptionIcons()
	{
		if(optionIcons==null)
		{
			optionIcons=new Animation[optionCount];
			try
			{
				// The image is only loaded, not kept; each icon is an empty `Animation`.
				GameCanvas.loadImage("options.png");
				for(int i=0;i<optionCount;i++)
				{
					optionIcons[i]=new Animation();
				}
			}catch(Exception e){e.printStackTrace();}
		}
		return optionIcons;

	}
	private boolean openLink()
	{
		boolean error = false;
		try
		{
			// On success all sound stops; failure adds a "Connection Error" label to the scene
			// that expires after 36 frames, 1.5 seconds at 24 fps.
			getMidlet().platformRequest(buyUrl);

			engine.reset();
			this.musicRestartDelay = 0;
		}
		catch (ConnectionNotFoundException cnfe)
		{
			cnfe.getMessage();
			error = true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			error = true;
		}
		if (error) addButton(getScene(), getText("G_CONNECTION_ERROR","Connection Error"),(short)0,36);
		if (!error) return true;
		return false;
	}

	/**
	 * Loads an image at the given location.
	 *
	 * @param imagePath
	 *            Path to the desired image.
	 * @return Image object representing the image at the specified location.
	 *
	 */
	public static Image loadImage2(String imagePath)
	{
		// Delegates to `GameCanvas.loadImage` unchanged.
		return loadImage(imagePath);
	}

	/**
	 * Read bufferLength bytes unblocking.
	 *
	 * @param is
	 *            InputStream object.
	 * @param buffer
	 *            the buffer to read to.
	 * @param bufferLength
	 *            the length of the buffer.
	 * @return the numbers of bytes read into the buffer.
	 */
	private static int readFully(InputStream is, byte[] buffer, int bufferLength) throws java.io.IOException
	{
		// Loops until exactly `bufferLength` bytes are read, since one read may return fewer. An
		// early end of stream throws `EOFException`, so a successful return always equals
		// `bufferLength`.
		int result = 0;
		try
		{
			while(result <  bufferLength)
			{
				int r = is.read(buffer, result, bufferLength - result);
				// End of File.
				if(r < 0)
				{
					throw new java.io.EOFException();
				}

				result += r;

			}

		}
		catch(java.lang.Exception e)
		{

			throw e;
		}

		return result;

	}

	private void loadStrings(boolean localized)
	{
		String key;
		String value;
		// The file is a run of `readUTF` key and value pairs ending in an empty key.
		DataInputStream dataOpen=new DataInputStream(Sprite.loadResource("/properties.txt"));

		try
		{
			while (true)
			{
				key = dataOpen.readUTF();
				if (key.length() == 0)
				{
					dataOpen.close();
					if (localized) stringsLoaded = true;
					return;
				}
				// A localized pass keeps keys ending in the current suffix, stored with that
				// suffix; every pass keeps "_ML" keys stored without it. "AD_BUYNOW_URL_ML"
				// becomes "AD_BUYNOW_URL", and other values are read and dropped.
				if ((localized && key.endsWith(languageSuffix)) || key.endsWith("_ML"))
				{
					if (key.endsWith("ML"))
					{
						key = key.substring(0, key.length() - 3);
					}
					value = dataOpen.readUTF();
					strings.put(key, value);
				}
				else dataOpen.readUTF();
			}
		}catch (Exception e) {if (localized) stringsLoaded = true; try {dataOpen.close();} catch (Exception closeError) {} return;}
	}

	/**
	 * Gets localized text from the internal strings file.
	 * @param key -  name that we are looking for
	 * @param defaultString - default string that is used if matching string is not found or is empty.
	 * @return if found, return the localized string.
	 */
	public final String getText(String key, String defaultString)
	{
		String result = null;
		result = getLocalized(key);
		// An empty string counts as missing, so cached misses stored as "" by `lookupString` also
		// get the default.
		if (result == null || result.length() <= 0) result = defaultString;
		return result;
	}

	/**
	 * Gets localized text from the internal strings file
	 *
	 * @param key
	 *            name to look for in localized string file.
	 * @return if found, return localized string.
	 */
	public final String getLocalized(final String key)
	{
		// With no language yet, the plain key is looked up. An "_ML" key is looked up without that
		// suffix, matching how `loadStrings` stores it; any other key gets the current suffix
		// appended.
		String value;
		if (languageSuffix == null)
			value = lookupString(key, false);
		else if (key.endsWith("_ML"))
			value = lookupString(key.substring(0, key.length() - 3), false);
		else value = lookupString(key, true);
		return value;
	}

	/**
	 * Looks up a string in the Hashtable, and loads the strings if necessary.
	 * A missing "G_" key falls back to the "M_" key.
	 *
	 */
	private String lookupString(String key, boolean localized)
	{
		// The first call creates the table and loads it. A miss on a loaded table retries a "G_"
		// key as "M_" plus the rest of the suffixed key, unlocalized: "G_TOP" with "_DE" retries
		// "M_TOP_DE".
		String value, keyLocal;
		while (true)
		{
			keyLocal = key;
			if (localized) keyLocal += languageSuffix;
			if (strings == null)
			{
				strings = new Hashtable();
				loadStrings(localized);
				continue;
			}
			value = (String)strings.get(keyLocal);
			if (value != null) return value;

			if (stringsLoaded)
			{
				if (keyLocal.startsWith("G_"))
				{
					key = "M_" + keyLocal.substring(2);
					localized = false;
					continue;
				}
				return null;
			}

			// A miss before a full load reloads and retries once; a non-"G_" miss is then cached
			// as "" so it is not searched again.
			loadStrings(localized);
			value = (String) strings.get(keyLocal);
			if (value != null) return value;
			if (!keyLocal.startsWith("G_"))
			{
				strings.put(keyLocal, "");
				return "";
			}
			key = "M_" + keyLocal.substring(2);
			localized = false;
		}
	}

	/**
	 * Hands pointer events on to the running game.
	 */
	public final void onPointer(int type, int x, int y)
	{
		// Only `ArcadeGame` screens receive pointer events; menus ignore them.
		if (currentScreen instanceof ArcadeGame)
			((ArcadeGame) currentScreen).handlePointer(type, x, y);
	}

	/**
	 * Creates the sound engine.
	 */
	public final Platform createEngine()
	{
		// The engine wraps a `ClipPlayer` bound to this canvas.
		return new ClipPlayer(this);
	}

	/**
	 * Plays a sound through the engine.
	 */
	public static void playSound(int clip, int loopCount)
	{
		// Uses the static engine, so it works without a menu instance.
		engine.play(clip, loopCount);

	}

	/**
	 * Get the screen of the given game.
	 */
	public abstract Component createScreen(int gameIndex);

	/**
	 * Gets the key where to save the game
	 *
	 * @param gameIndex - index of the game
	 * @return key where to save progress
	 */
	public abstract String getSaveKey(int gameIndex);

	/**
	 * Update the high score for the current stage.
	 * @param score the score reached.
	 * @return true if the score made it into the high scores.
	 */
	public final boolean updateScore(int score)
	{
		// For a game screen, qualification is judged from the screen's own score, while the saved
		// best is raised from `score`. Otherwise the result is whether `score` beat the saved
		// best.
		if (currentScreen instanceof Component)
		{
			final boolean valid = ((HighscoreScreen)highscoreScreen).qualifies(this.gameIndex,
					((Component)currentScreen).getScore(), true);
			if (savedScores[this.gameIndex] < score)
			{
				savedScores[this.gameIndex] = score;
				saveGame();
			}
			return valid;
		}
		else if (savedScores[this.gameIndex] < score)
		{
			savedScores[this.gameIndex] = score;
			saveGame();
			return true;
		}
		return false;
	}

	/**
	 * Load previous session's game variables
	 */
	private void loadSave()
	{
		DataInputStream saveData = null;

		// Scores are reset first, so a missing or unreadable save leaves both at 0 and turns sound
		// on; volume and language keep their current values.
		savedScores = new int[2];

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("save_game",
			false);

			// Reads whichever record the enumeration returns first; `saveGame` keeps exactly one.
			int id = recordStore.enumerateRecords(null, null, false).nextRecordId();

			byte[] data = recordStore.getRecord(id);

			saveData = new DataInputStream(new ByteArrayInputStream(data));

			// Field order must match `saveGame`: two int scores, boolean sound, int volume, short
			// language id.
			for (int i = 0; i < 2; i++) savedScores[i] = saveData.readInt();
			soundOn = saveData.readBoolean();
			volume = saveData.readInt();
			engine.setVolume(volume);
			languageId=saveData.readShort();

			recordStore.closeRecordStore();
			saveData.close();
			recordStore =null;
			System.gc();

		}
		catch (Exception e)
		{
			soundOn = true;
		}
		finally
		{
			// Ensure record store is closed.
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{}
			}
		}
	}

	/**
	 * Save options and highscores.
	 */
	private boolean saveGame()
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("save_game", true);
			ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
			DataOutputStream saveData = new DataOutputStream(saveStream);
			for (int i = 0; i < 2; i++) saveData.writeInt(savedScores[i]);
			saveData.writeBoolean(soundOn);
			saveData.writeInt(volume);
			saveData.writeShort(languageId);
			saveData.close();
			byte[] data = saveStream.toByteArray();

			// delete any pre-existing records
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				recordStore.deleteRecord(re.nextRecordId());
			}

			// write a new record
			recordStore.addRecord(data, 0, data.length);
			saveStream.close();
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		}
		catch (Exception e)
		{}
		finally
		{
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{}
			}
		}
		return false;
	}

	/**
	 * Plays the click sound.
	 */
	public void playMenuMusic()
	{
		// Plays the click clip once.
		playSound(clickSoundId, 1);
	}

	/**
	 * Add a button to the screen.
	 *
	 */
	public final Sprite addButton(WidgetGroup target, String string, short status,int timer) {
		// Without margins the label gets `itemPadding` on all four sides.
		return addButton(target,string,status,timer,null);
	}
	/**
	 * Add a button to the screen.
	 *
	 */
	public final Sprite addButton(WidgetGroup target, String string, short status,final int timer,int[] margins)
	{
		WidgetGroup itemLayer;
		Sprite highlight;
		target.getBounds();
		itemLayer = new WidgetGroup();
		int[] bounds;
		TextLabel label = new TextLabel(gameFont,textLayout,string,
				margins==null ? new int[]{itemPadding,itemPadding,itemPadding,itemPadding} : margins);

		label.setColor(panelColor);
		itemLayer.addLayer(new Sprite(new Animation(label)));

		// The button is centered in the target but never rises above half a unit from its top
		// edge.
		itemLayer.position[0] = target.getBounds()[2] / 2;
		itemLayer.position[1] = target.getBounds()[3] / 2;

		if (itemLayer.getBounds()[1] < unitSize / 2)
		{
			itemLayer.setTop(unitSize / 2);
		}
		bounds = label.getBounds();
		//Border
		RectShape border = new RectShape(bounds[0], bounds[1], bounds[2], bounds[3]);
		border.filled = false;
		border.setColor(borderColor);
		highlight = new Sprite(new Animation(border));
		itemLayer.addLayer(highlight);
		//Shadow
		RectShape shadow = new RectShape(bounds[0]-1, bounds[1]-1, bounds[2]+2, bounds[3]+2);
		shadow.filled=false;
		shadow.setColor(shadowColor);
		highlight = new Sprite(new Animation(shadow));
		itemLayer.addLayer(highlight);

		// A positive timer gives the button a lifetime; the status goes into `timers[2]`. The
		// target becomes the listener only when it implements `SpriteListener`, so other callers
		// set `listener` themselves.
		if (timer > 0) itemLayer.setLifetime((short) timer);
		itemLayer.timers[2] = status;
		if(target instanceof SpriteListener)itemLayer.listener = (SpriteListener) target;
		target.addLayer(itemLayer);
		return itemLayer;

	}

		/**
		 * Load the bitmap font
		 * */
		public void loadFont()
		{
			try
			{
				String temp = "/Gothic821_22px.gfnt";
				if ("/Gothic821_22px.gfnt".equals(""))
				{
					switch (unitSize)
					{
					case 8:
						temp = "/04b038px.gfnt";
						break;
					case 12:
						temp = "/TeachersPetBold8px.gfnt";
						break;
					case 18:
						temp = "/MaxxiBold20px.gfnt";
						break;
					case 36:
						temp = "/MaxxiBold40px.gfnt";
						break;
					case 48:
						temp = "/TeachersPetBold32px.gfnt";
						break;
					default:
						temp = "/TeachersPetBold16px.gfnt";
						break;
					}
				}

				// A failed load prints the trace and leaves `gameFont` null, so `getGameFont`
				// tries again on the next call.
				gameFont = new BitmapFont(temp);
			}catch(Exception blah){blah.printStackTrace();}
		}

		private void createTextLayout()
		{
			int rSec=gameFont.letterSpacing;
			// The last value is four fifths of the view width: (240 / 5) << 2 = 192.
			textLayout=new PackedFlags(rSec, 3, 26, (viewWidth/5)<<2);
		}

		public final int getLetterSpacing()
		{
			return gameFont.letterSpacing;
		}
		/**
		 * Get the current game font
		 * @return the font, loaded on first use
		 */
		public final BitmapFont getGameFont()
		{
			// Loads the font on first use for callers that run before `init`.
			if((gameFont==null))
			{
				loadFont();
			}
			return gameFont;

		}


		/**
		 * Gets the global font.
		 */
		public BitmapFont getFont()
		{
			return getGameFont();
		}

		/**
		 * Gets the text panel, creating it on first use.
		 */
		public final PackedFlags getTextLayout()
		{
			 // Builds the layout lazily; this needs the font, which `createTextLayout` reads.
			 if(textLayout==null)createTextLayout();
			 return textLayout;
		}

	/**
	 * Gets the panel color.
	 */
	public static int[] getPanelColor()
	{
		// Returns the shared array, so callers must not modify it.
		return panelColor;

	}

	/**
	 * Clears out the record found at the current level index.
	 */
	public final void clearRecord()
	{
		try
		{
			// Overwrites record 1 of the game's own store with a single zero byte; any failure,
			// such as a missing record 1, is ignored.
			RecordStore rs = RecordStore.openRecordStore(getSaveKey(gameIndex),
			true);

			try { rs.setRecord(1, new byte[1], 0, 1); }
			finally { rs.closeRecordStore(); }

		}catch (Exception e) {}
	}

	/**
	 * Save the data at the current gameIndex.
	 * */
	public final void saveData(byte[] data) throws RecordStoreException
	{

		// Stores the data under the current game's save key.
		writeRecord(getSaveKey(gameIndex),data);
	}

	/**
	 * Writes the data for the specified key.
	 *
	 * @param key String key where to write data.
	 * */
	public static void writeRecord(String key, byte[] data) throws RecordStoreException
	{

		RecordStore rs = RecordStore.openRecordStore(key,
		true);
		// Record 1 is replaced when present and added otherwise; on a fresh store the first added
		// record receives id 1, so later calls find it. The store is closed even on failure.
		try { rs.setRecord(1, data, 0, data.length); }
		catch (InvalidRecordIDException e)
		{ rs.addRecord(data, 0, data.length); }
		finally { rs.closeRecordStore(); }
	}
	/**
	 * Get a stream to the data for this level.
	 */
	public final DataInputStream readData() throws RecordStoreException
	{

		// Reads the current game's save key.
		return readRecord(getSaveKey(gameIndex));

	}
	/**
	 * Reads the data for the specified key.
	 *
	 * @param key String key where to read data.
	 * */
	public static DataInputStream readRecord(String key) throws RecordStoreException
	{
		// The store must already exist, since it is opened without creating it; record 1 is read
		// and the store closed before the bytes are wrapped.
		RecordStore rs = RecordStore.openRecordStore(key, false);
		byte[] data;
		try { data = rs.getRecord(1); }
		finally { rs.closeRecordStore(); }
		return new DataInputStream(new ByteArrayInputStream(data));

	}
}
