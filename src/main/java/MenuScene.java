/*
 * Sets up the shared menu for two games and builds the pieces the menu needs from each game's art.
 * The constructor overrides menu settings, picks a text offset by unitSize and loads the scene
 * font. init sets gameIndex to 1, and createLabel uses that index to choose between puzzle and
 * bingo inline-label sprites. Those sprites are cut from a paused game screen or from the game's
 * sprite sheet, kept in fields, and cleared by releaseScreen. createScreen calls updateGameSize
 * and loadArrows before it builds a game screen, so the shared arrowSprites exist before any list
 * uses them.
 */
import javax.microedition.lcdui.Image;

public class MenuScene extends MainMenu
{
	/**
	 * Common font used by all scenes which need text
	 */
	private BitmapFont font;

	/**
	 * Ball animation shown inline in the bingo labels
	 */
	private Animation ballSprite;

	/**
	 * Hole animation shown inline in the bingo labels
	 */
	private Animation holeSprite;

	/**
	 * Scarab zone animation shown inline in the bingo labels
	 */
	private Animation zoneSprite;

	/**
	 * Block animations shown inline in the puzzle labels
	 */
	private Animation[] blockSprites;

	/**
	 * An ice block
	 */
	private Animation iceSprite;

	/**
	 * A fire block
	 */
	private Animation fireSprite;

	/**
	 * A charcoal block
	 */
	private Animation charcoalSprite;

	/**
	 * Menu background animation
	 */
	private Animation backgroundSprite;

	/**
	 * Menu background sprite
	 */
	private Sprite backgroundActor;
	
	/**
	 * Called when the game is started
	 */
	public MenuScene()
	{
		// The assignments below run after the parent constructor returns, so they replace whatever
		// values it left in these inherited fields.
		super(GameCanvas.getMidlet());
		iconDepth = 3;

		// Customize the main menu
		useMenuItems = true;
		transitionDelay = 500;

		focusIndex = 2;
		useImageMenu = false;
		menuFillColor = new int[] { 47, 59, 36 };
		gmgEnabled = true;
		useHashPrefix = false;
		useMenuHeader = false;

		ImageSprite.regionMode = true;

        // Set padding here
        switch ( unitSize )
        {
        	// menuTextOffset grows with unitSize (for example, 24 gives 6); a unitSize not listed
        	// leaves the field unchanged.
        	case 8:
	            menuTextOffset = 1;
	
	            break;
	
	        case 12:
	            menuTextOffset = 3;
	
	            break;
	
	        case 18:
	            menuTextOffset = 5;
	
	            break;
	
	        case 24:
	            menuTextOffset = 6;
	
	            break;
	
	        case 36:
	            menuTextOffset = 10;
            	
            	break;
            	
            case 48:
	            menuTextOffset = 12;
	
	            break;
    	}

		// Hands the engine the same delay stored in transitionDelay, 500 here.
		GameCanvas.engine.setDelay(transitionDelay);
		
		// createScreen replaces this splash name with the bingo one when it builds a non-puzzle
		// screen.
		splashFile = "splash_2.jpg";
		loadSceneFont();
	}

	/**
	 * Initialize the shared font
	 */
	private final void loadSceneFont()
	{
		// The font is loaded at most once; getFont calls this again only while font is still null.
		if ( font != null )
		{
			return;
		}

		try
		{
			if ( true )
			{
				// Any custom font goes here
				String fontName;

				// The font resource is chosen by unitSize; 48 and every unlisted size take the
				// default branch.
				switch ( unitSize )
				{
					case 8:
						fontName = "/ErnestReg10pxCaps.gfnt";
						break;

					case 12:
						fontName = "/04b038px.gfnt";
						break;

					case 18:
						fontName = "/TeachersPetBold8px.gfnt";
						break;

					case 24:
						fontName = "/MaxxiBold20px.gfnt";
						break;

					case 36:
						fontName = "/Gothic821_22px.gfnt";
						break;

					default:
						fontName = "/Gothic821_32px.gfnt";
						break;
				}
				font = new BitmapFont(fontName);
				return;
			}

			font = new BitmapFont("");
		}
		catch ( Exception e )
		{
			// A failed load only prints the trace, so font stays null and the next getFont call
			// tries again.
			e.printStackTrace();
		}
	}

	/**
	 * Called when the game is brought up for the first time
	 */
	public final void init()
	{
		super.init();

		// Set after super.init so this value wins; 1 routes createLabel to the puzzle labels.
		gameIndex = 1;
	}

	/**
	 * Release the animations loaded only by this subclass
	 */
	public final void releaseScreen()
	{
		super.releaseScreen();

		blockSprites = null;
		fireSprite = iceSprite = charcoalSprite = null;

		zoneSprite = holeSprite = ballSprite = null;
	}

	/**
	 * Create a sprite for an inline label of the current game.
	 * 
	 * @param label
	 *            Name of the label, e.g. "&lt;blocks&gt;"
	 */
	public final Sprite createLabel(String label)
	{
		// Any gameIndex other than 0 or 1 yields null instead of a sprite.
		switch ( gameIndex )
		{
			case 0:
				return createBingoLabel(label);

			case 1:
				return createPuzzleLabel(label);

			default:
				return null;
		}
	}

	/**
	 * Block symbols painted inline in the puzzle labels
	 */
	private final Sprite createPuzzleLabel(String label)
	{
		// The animations are filled only while blockSprites is null, so the sheet is read once
		// until releaseScreen clears them.
		if ( blockSprites == null )
		{
			if ( pausedScreen != null )
			{
				// A paused screen is cast to PuzzleScreen here, and its cellSprites are reused:
				// entries 4 and 5 become ice and fire, and charcoal is built from frame 1 of fire.
				PuzzleScreen puzzle = (PuzzleScreen)pausedScreen;
				blockSprites = puzzle.cellSprites;
				iceSprite = puzzle.cellSprites[4]; iceSprite.pause();
				fireSprite = puzzle.cellSprites[5]; fireSprite.pause();
				charcoalSprite = new Animation(fireSprite.getFrame(1));
			}
			else
			{
				try
				{
					// Without a paused screen, tiles are cut from the sheet by column. Block i
					// starts at x = tileWidth*i on row 0, ice is column 4, and fire is column 5.
					// Charcoal is column 5 at y = tileWidth. With tileWidth 16, block 2 starts at
					// x 32.
					Image splashScreen = PuzzleScreen.loadAddledImage();

					blockSprites = new Animation[4];

					for ( int i = 0; i < 4; i++ )
					{
						blockSprites[i] = new Animation(splashScreen, PuzzleScreen.tileWidth*i, 0, PuzzleScreen.tileWidth, PuzzleScreen.tileHeight, 1); 
					}
					
					iceSprite = new Animation(splashScreen, PuzzleScreen.tileWidth*4, 0, PuzzleScreen.tileWidth, PuzzleScreen.tileHeight, 1);
					fireSprite = new Animation(splashScreen, PuzzleScreen.tileWidth*5, 0, PuzzleScreen.tileWidth, PuzzleScreen.tileHeight, 1);
					charcoalSprite = new Animation(splashScreen, PuzzleScreen.tileWidth*5, PuzzleScreen.tileWidth, PuzzleScreen.tileWidth, PuzzleScreen.tileHeight, 1);
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

			}

		}

		// Four block sprites are laid out around x = 0: two are right-aligned at -tileWidth and 0,
		// and two are left-aligned at 0 and tileWidth. The group therefore spans -2*tileWidth to
		// 2*tileWidth.
		if ( label.equals("<blocks>") )
		{

			WidgetGroup blockGroup;
			blockGroup = new WidgetGroup();

			Sprite widget;

			widget = new Sprite(blockSprites[0]);
			widget.setRight(0 - PuzzleScreen.tileWidth);
			blockGroup.addLayer(widget);

			widget = new Sprite(blockSprites[1]);
			widget.setRight(0);
			blockGroup.addLayer(widget);

			widget = new Sprite(blockSprites[2]);
			widget.setLeft(0);
			blockGroup.addLayer(widget);

			widget = new Sprite(blockSprites[3]);
			widget.setLeft(PuzzleScreen.tileWidth);
			blockGroup.addLayer(widget);

			return blockGroup;
		}
		else if ( label.equals("<ice>") )
		{
			Sprite widget;
			widget = new Sprite(iceSprite);

			return widget;
		}
		else if ( label.equals("<fire>") )
		{
			Sprite widget;
			widget = new Sprite(fireSprite);
			return widget;
		}
		else if ( label.equals("<charcoal>") )
		{
			Sprite widget;
			widget = new Sprite(charcoalSprite);
			return widget;
		}

		// Labels not handled here are passed to MainMenu.createLabel.
		return super.createLabel(label);
	}

	/**
	 * Bingo requires some symbols to be painted inline in the text label
	 */
	private final Sprite createBingoLabel(String label)
	{
		// A null ballSprite triggers loading of all three bingo animations together.
		if ( ballSprite == null )
		{
			if ( pausedScreen != null )
			{
				// A paused screen is cast to BingoBlastCanvas, and its block, hole and obstacle
				// animations are reused without reloading the sheet.
				BingoBlastCanvas bingo = (BingoBlastCanvas)pausedScreen;
				ballSprite = bingo.blockAnimation;
				holeSprite = bingo.holeAnimation;
				zoneSprite = bingo.obstacleAnimation;
			}
			else
			{
				try
				{
					Image splashScreen = BingoBlastCanvas.loadBlastImage();

					ballSprite = new Animation(splashScreen, 0, 0, BingoBlastCanvas.blockWidth, BingoBlastCanvas.blockHeight, 10, 15, 5);

					holeSprite = new Animation(splashScreen, BingoBlastCanvas.holeSpriteX, 0, BingoBlastCanvas.holeWidth, BingoBlastCanvas.holeHeight, 4, 16, 127);
					holeSprite.setFrameDelay(2);
					
					zoneSprite = new Animation(splashScreen, 0, BingoBlastCanvas.obstacleSpriteY, BingoBlastCanvas.obstacleWidth, BingoBlastCanvas.obstacleHeight, 4);
					zoneSprite.setFrameDelay(2);
				}

				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}

		if ( label.equals("<_scarab_zone>") )
		{
			Sprite widget;
			widget = new Sprite(zoneSprite);
			return widget;
		}
		if ( label.equals("<_hole>") )
		{
			Sprite widget;
			widget = new Sprite(holeSprite);

			return widget;
		}
		if ( label.equals("<_joker>") )
		{
			// Each ball label sets a frame on the single shared ballSprite and pauses it before
			// wrapping it in a new Sprite.
			ballSprite.setFrameIndex(5);
			ballSprite.pause();
			Sprite widget;
			widget = new Sprite(ballSprite); 

			return widget;
		}
		if ( label.equals("<_indestructible>") )
		{
			ballSprite.setFrameIndex(9);
			ballSprite.pause();
			Sprite widget;
			widget = new Sprite(ballSprite); 
			return widget;
		}
		if ( label.equals("<_backwards>") )
		{
			ballSprite.setFrameIndex(6);
			ballSprite.pause();
			Sprite widget;
			widget = new Sprite(ballSprite); 

			return widget;
		}
		if ( label.equals("<_scarab_ball>") )
		{
			ballSprite.setFrameIndex(8);
			ballSprite.pause();
			Sprite widget;
			widget = new Sprite(ballSprite); 

			return widget;
		}
		if ( label.equals("<_bomb>") )
		{
			ballSprite.setFrameIndex(7);
			ballSprite.pause();
			Sprite widget;
			widget = new Sprite(ballSprite);
			return widget;
		}

		return super.createLabel(label);
	}

	/**
	 * Implemented by the main class; create required screen
	 */
	public final Component createScreen(int index)
	{
		// The arrows are loaded before the screen is constructed, so arrowSprites (which ItemList
		// reads through the game instance) are ready.
		updateGameSize();
		loadArrows();
		
		switch ( index )
		{
			case 1:
				return new PuzzleScreen(this);
			default:
				// Index 1 keeps the current splash name, and every other index switches it before
				// building the bingo screen.
				splashFile = "bbsplash.jpg";
				return new BingoBlastCanvas(this);
		}
	}

	public final void onInit()
	{
		// Background menu image
		try
		{
			Image backgroundImage = null;

			ImageSprite backgroundImageSprite;
			// The background is centred horizontally, placed with its top at 0 and drawn at depth
			// 0. A load failure only prints the trace, and the music still starts.
			backgroundImage = GameCanvas.loadImage("menubg.jpg");
			backgroundImageSprite = new ImageSprite(backgroundImage);
			backgroundSprite = new Animation(backgroundImageSprite);
			backgroundActor = new Sprite(backgroundSprite);
			backgroundActor.position[0] = GameCanvas.viewWidth/2; // Set position
			backgroundActor.setTop(0);
			backgroundActor.depth = 0;
			currentScreen.addLayer(backgroundActor);
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		playMenuMusic();
	}

	/**
	 * Clean up image sprites (but be careful about double-freeing the frames of
	 * an animation)
	 */
	public final void releaseBackground()
	{
		if ( backgroundSprite != null )
		{

			// Only the animation's frames are cleared; backgroundActor keeps its reference.
			backgroundSprite.clearFrames();
			backgroundSprite = null;
		}
	}

	/**
	 * Key storage for records
	 */
	public final String getSaveKey(int record)
	{
		// Record 1 maps to the puzzle key, and every other record number maps to the bingo key.
		switch ( record )
		{
			case 1:
				return "Addled";
			default:
				return "BingoBlast";
		}
	}

	/**
	 * Stop all sounds and play the theme
	 */
	public final void playMenuMusic()
	{
		// The engine is reset first, so the theme replaces any sound still playing.
		GameCanvas.engine.reset();
		playSound(loadSound("theme"), 0); 
	}

	/**
	 * Selector icon and arrow images
	 */
	public final void loadArrows()
	{
		// The puzzle constants are set up first because the arrow regions below use the board and
		// icon sizes.
		if ( !PuzzleScreen.constantsReady )
		{
			PuzzleScreen.initPuzzleConstants();
		}
			
		Image puzzleA = null;
		try
		{
			puzzleA = PuzzleScreen.loadAddledImage();
			Image puzzleB;
			puzzleB = GameCanvas.loadImage("menu_icon.png");
			selectorSprite = new Animation(puzzleB);	// Selector icon
		}

		catch ( Exception e )
		{
			e.printStackTrace();
			// If loading fails, the selector falls back to an empty Animation.
			selectorSprite = new Animation();
		}
		arrowSprites = new Animation[4];

		// The four arrows come from a 2x2 block of icons whose corner is at the board's pixel
		// width and height. Index 0 is the top-left icon, 2 the top-right, 3 the bottom-left and 1
		// the bottom-right. ItemList uses 0 and 2 above and below the list, and 1 and 3 beside the
		// selected item.
		arrowSprites[0] = new Animation(puzzleA, PuzzleScreen.boardPixelWidth, PuzzleScreen.boardPixelHeight, PuzzleScreen.iconSizeX, PuzzleScreen.iconSizeY, 1);

		arrowSprites[2] = new Animation(puzzleA, PuzzleScreen.boardPixelWidth + PuzzleScreen.iconSizeX, PuzzleScreen.boardPixelHeight, PuzzleScreen.iconSizeX, PuzzleScreen.iconSizeY, 1);

		arrowSprites[3] = new Animation(puzzleA, PuzzleScreen.boardPixelWidth, PuzzleScreen.boardPixelHeight + PuzzleScreen.iconSizeY, PuzzleScreen.iconSizeX, PuzzleScreen.iconSizeY, 1);

		arrowSprites[1] = new Animation(puzzleA, PuzzleScreen.boardPixelWidth + PuzzleScreen.iconSizeX, PuzzleScreen.boardPixelHeight + PuzzleScreen.iconSizeY, PuzzleScreen.iconSizeX, PuzzleScreen.iconSizeY, 1);
	}

	/**
	 * Load the game font
	 */
	public final void loadFont()
	{
		try
		{
			// Any custom font goes here
			String fontName = "/Gothic821_22px.gfnt";
			if ( !fontName.equals("") )
			{
				// gameFont is loaded from the fixed name set above, and the method returns here.
				gameFont = new BitmapFont(fontName);
				return;
			}

			switch ( unitSize )
			{
				case 8:
					fontName = "/04b038px.gfnt";
					break;

				case 12:
					fontName = "/TeachersPetBold8px.gfnt";
					break;

				case 18:
					fontName = "/MaxxiBold20px.gfnt";
					break;

				case 36:
					fontName = "/Gothic821_32px.gfnt";
					break;

				case 48:
					fontName = "/Gothic821_52px.gfnt";
					break;

				default:
					fontName = "/Gothic821_22px.gfnt";
					break;
			}

			gameFont = new BitmapFont(fontName);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * For any scene
	 */
	public final BitmapFont getFont()
	{
		// The font is loaded lazily, so the first caller after a failed load triggers another
		// attempt.
		if ( font == null )
		{
			loadSceneFont();
		}
		return font;
	}
}
