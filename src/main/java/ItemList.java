import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ItemList<br>
 * <br>
 * Scrolling list where one item is selected at a time.
 */
public final class ItemList extends WidgetGroup implements SpriteListener
{
	/**
	 * The main application
	 */
	private static MainMenu game = (MainMenu)GameCanvas.instance;

	/**
	 * Type of the item picked before the list slides away.
	 */
	private int selectedIndex;

	/**
	 * Saved clip rectangle
	 */
	private int[] scratchRect = new int[4] ;

	/**
	 * Speed of the item scrolling animation.
	 */
	private int scrollSpeed;

	/**
	 * Position the scrolling item moves to.
	 */
	private int targetY;

	/**
	 * Speed of the slide animation.
	 */
	private int frameCounter;

	/**
	 * Maximum speed of the slide animation.
	 */
	private static final int maxFrames;

	/**
	 * Colour of the filled area.
	 */
	private int[] clipCache;

	/**
	 * Bounds of the outline.
	 */
	private int[] outlineArea;

	/**
	 * Side the list slides out to.
	 */
	private int direction;

	/**
	 * Position the list slides out to.
	 */
	private int slideTarget;

	/**
	 * Position of the list when the slide in started.
	 */
	private int restPosition;

	/**
	 * Side the list slides in from.
	 */
	private int edge;

	/**
	 * Position the list slides in to.
	 */
	private int scrollTarget;

	/**
	 * Receives the selected item.
	 */
	private SpriteListener callback;

	/**
	 * Background animation of each item.
	 */
	private Animation animation;

	/**
	 * The font used for items in this list.
	 */
	private BitmapFont font;

	/**
	 * Layout of the text labels.
	 */
	private PackedFlags flags;

	/**
	 * Control for alignment on the X-Axis where <code>0</code> is left, 
	 * <code>1</code> is right, and <code>2</code> is center.
	 */
	private int alignment;

	/**
	 * Viewport used for the text labels.
	 */
	private int viewport;

	/**
	 * Offset of the text from the bottom of the item.
	 */
	private int textOffset;

	/**
	 * Horizontal padding of the item content.
	 */
	private int padding;

	/**
	 * Gap between items and arrows.
	 */
	private int gap;

	/**
	 * Space between items.
	 */
	private int spacing;

	/**
	 * Current animation state.
	 */
	private int state;

	/**
	 * Scrolling mode flags.
	 */
	private int mode = MODE_ONE;

	/**
	 * What happens when an item is picked.
	 */
	private int pickMode = MODE_NONE;

	/**
	 * Set once a list has been created
	 */
	private static boolean initialized = false;

	/**
	 * Text of the items
	 */
	private Vector labels;

	/**
	 * Graphic sprites of the items.
	 */
	private Vector textSprites;

	/**
	 * Image caches for quick animation.
	 */
	private static Vector imageCache;

	/**
	 * Text labels of the items
	 */
	private Vector labelViews;

	/**
	 * Sprites of the items
	 */
	private Vector itemSprites;

	/**
	 * Filled area.
	 */
	private Sprite cursorSprite;

	/**
	 * Outline area.
	 */
	private Sprite bwSprite;

	/**
	 * Shape of the filled area.
	 */
	private RectShape selectShape;

	/**
	 * Shape of the outline.
	 */
	private RectShape bwShape;

	/**
	 * Arrows beside the selected item.
	 */
	private WidgetGroup arrowGroup;

	/**
	 * Arrows above and below the list.
	 */
	private WidgetGroup pageGroup;

	/**
	 * Arrow left of the selected item.
	 */
	private Sprite topArrow;

	/**
	 * Arrow right of the selected item.
	 */
	private Sprite bottomArrow;

	/**
	 * Arrow above the list.
	 */
	private Sprite prevArrow;

	/**
	 * Arrow below the list.
	 */
	private Sprite nextArrow;

	/**
	 * Holds the item sprites.
	 */
	private WidgetGroup itemContainer;

	/**
	 * Number of items in the list.
	 */
	private int itemCount;

	/**
	 * Height of the whole list.
	 */
	private int totalHeight;

	/**
	 * Width of each item.
	 */
	private int itemWidth;

	/**
	 * Height of each item.
	 */
	private int itemHeight;

	/**
	 * Index of the currently selected item.
	 */
	private int currentIndex;

	static
	{
		// Cap for the slide speed in increaseSpeed. Example: unitSize 12 gives 24.
		maxFrames = MainMenu.unitSize << 1;
	}

	private static final int MODE_NONE = 0;

	private static final int MODE_ONE = 1;
	
	/**
	 * Idle, keys are accepted.
	 */
	private static final int STATE_IDLE = 0;

	/**
	 * The picked item is flashing.
	 */
	private static final int STATE_PICKED = 1;

	/**
	 * Items are scrolling.
	 */
	private static final int STATE_SCROLLING = 2;

	/**
	 * The list slides in.
	 */
	private static final int STATE_SLIDING_IN = 3;

	/**
	 * The list slides out.
	 */
	private static final int STATE_SLIDING_OUT = 4;
	
	/**
	 * Create a new, empty list.
	 * 
	 * @param aCallback
	 *            A high level component where the selected item is processed
	 * @param anAnimation
	 *            Animation to use for each item.
	 * @param aFont
	 *            Font the text labels are drawn in.
	 */
	public ItemList(SpriteListener aCallback, Animation anAnimation, BitmapFont aFont)
	{
		initialized = true;
		
		callback = aCallback;
		animation = anAnimation;
		font = aFont;

		itemWidth = anAnimation.getDefaultBounds()[2];
		itemHeight = anAnimation.getDefaultBounds()[3];
		gap = 2;

		itemContainer = new WidgetGroup();
		addLayer(itemContainer);

		labels = new Vector();
		textSprites = new Vector();
		labelViews = new Vector();
		itemSprites = new Vector();

		// Create the image caches
		if ( imageCache == null )
		{
			// The cache is static and indexed by item position, so every list draws its item
			// backdrops into the same images.
			imageCache = new Vector();
		}

		alignment = 1;
		viewport = ((MainMenu)GameCanvas.instance).getLetterSpacing();
		textOffset = -1;
		padding = 0;

		state = STATE_IDLE;

		topArrow = new Sprite(game.arrowSprites[1]);
		bottomArrow = new Sprite(game.arrowSprites[3]);
		prevArrow = new Sprite(game.arrowSprites[0]);
		nextArrow = new Sprite(game.arrowSprites[2]);

		pageGroup = new WidgetGroup();
		pageGroup.addLayer(prevArrow);
		pageGroup.addLayer(nextArrow);
		addLayer(pageGroup);
		pageGroup.setBlinkDelay(ScreenGrid.arrowBlinkDelay);

		arrowGroup = new WidgetGroup();
		arrowGroup.addLayer(topArrow);
		arrowGroup.addLayer(bottomArrow);
		addLayer(arrowGroup);

		arrowGroup.makeInvisible();

		refreshLayout();

		// Initialize filled area
		selectShape = new RectShape(0-itemWidth/2 - padding, 0 - padding, itemWidth + (padding << 1), totalHeight + (padding << 1));
		cursorSprite = new Sprite(new Animation(selectShape));
		cursorSprite.depth = 0;
		addLayer(cursorSprite);
		
		cursorSprite.makeInvisible();

		// Initialize outline region
		bwShape = new RectShape(0-itemWidth/2 - padding, 0 - padding, itemWidth + (padding << 1), totalHeight + (padding << 1));
		bwShape.filled = false;
		bwSprite = new Sprite(new Animation(bwShape));
		bwSprite.depth = 0;
		addLayer(bwSprite);
		
		bwSprite.makeInvisible();
	}
	
	public static boolean isActive()
	{
		return initialized;
	}

	/**
	 * Make a picked item slide the list out.
	 */
	public final void onBegin()
	{
		direction = 2;
		pickMode = MODE_ONE;
	}

	/**
	 * Slide the list in from the bottom.
	 * 
	 * @param Offset
	 *            Position to slide to
	 */
	public final void setSelectionAnimation(int Offset)
	{
		// edge is always 2 here, so only the slide in from below runs.
		edge = 2;
		scrollTarget = Offset;
		
		pageGroup.makeInvisible();
		arrowGroup.makeInvisible();

		int anInt = 0;
		int nextBusy = 0;
		switch ( edge )
		{
			case 0:
				setTop(0);
				anInt = 4;
				nextBusy = 16;
				restPosition = position[1];
				break;

			case 1:
				setRight(0);
				anInt = 4;
				nextBusy = 15;
				restPosition = position[0];
				break;
				
			case 2:
				setTop(GameCanvas.viewHeight);
				anInt = -4;
				nextBusy = 16;
				// The target is moved up by the height of the arrow below the list plus one gap.
				scrollTarget -= nextArrow.getBottom() + spacing;
				restPosition = position[1];
				break;

			case 3:
				setLeft(GameCanvas.viewWidth);
				anInt = -4;
				nextBusy = 15;
				restPosition = position[0];
				break;
		}

		// Slow acceleration/deceleration
		frameCounter = 4;
		Anchor anchor;
		anchor = new BounceScroller(this, nextBusy);
			anchor.setEdge(10220222, 0);
			anchor.setEdge(4, 9);
			anchor.setEdge(3, anInt);

		// A positive speed is paired with edge 0 and a negative one with edge 1. onAnchorEvent
		// reads them back in the same pairing.
		if ( anInt > 0 )
		{
			anchor.setEdge(0, scrollTarget);
		}
		else
		{
			anchor.setEdge(1, scrollTarget);
		}
		
		setHorizontalAnchor(anchor);
		// Lets this list receive its own update and anchor events while sliding.
		listener = this;

		state = STATE_SLIDING_IN;		
	}

	/**
	 * Place the items one below the other, starting with the selected item,
	 * wrapping them around the list.
	 * 
	 * @param aPosition
	 *            Y position of the selected item
	 */
	private final void scrollItems(int aPosition)
	{
		int i, j;
		Sprite anItem, aText;

		i = currentIndex;
		j = 0;

		while ( j < itemCount )
		{
			// Get sprites
			anItem = (Sprite)itemSprites.elementAt(i);

			// Items are laid out one pitch (itemHeight + spacing) apart, starting from the
			// selected item. An item whose bottom passes totalHeight is moved up by totalHeight,
			// and the items after it continue from there. Example: pitch 24 and totalHeight 72, an
			// item placed at 60 whose bottom is past 72 moves to -12, and the next item goes to
			// 12.
			anItem.position[1] = aPosition;
			
			if ( anItem.getBottom() > totalHeight )
			{
				anItem.position[1] -= totalHeight;
				aPosition -= totalHeight;
			}

			aPosition += itemHeight + spacing;

			i++;
			j++;
			if ( i >= itemCount )
			{
				i = 0;
			}
		}

		i = 0;
		while ( i < itemCount )
		{
			anItem = (Sprite)itemSprites.elementAt(i);
			aText = (Sprite)textSprites.elementAt(i);

			aText.position[1] = anItem.position[1];
			
			i++;
		}

	}

	/**
	 * Set the scrolling mode flags.
	 * 
	 * @param newMode
	 *            Mode flags.
	 */
	public final void setScrollMode(int newMode)
	{
		mode = newMode;
	}

	/**
	 * Set the horizontal alignment of the text labels.
	 * 
	 * @param anOffset
	 *            <code>0</code> is left, <code>1</code> is right, <code>2</code> is center.
	 */
	public final void setAlignment(int anOffset)
	{
		alignment = anOffset;
		refreshLayout();
	}

	/**
	 * Set the offset of the text labels from the bottom of the item.
	 * 
	 * @param aSpacing
	 *            Number of pixels.
	 */
	public final void setTextOffset(int aSpacing)
	{
		textOffset = aSpacing;

		refreshLayout();
	}

	/**
	 * Set the horizontal padding of the item content.
	 * 
	 * @param aMargin
	 *            Number of pixels.
	 */
	public final void setPadding(int aMargin)
	{
		padding = aMargin;

		refreshLayout();
	}

	/**
	 * Set the space between items.
	 * 
	 * @param aGap
	 *            Number of pixels.
	 */
	public final void setItemSpacing(int aGap)
	{
		spacing = aGap;

		refreshLayout();
	}

	/**
	 * Set the filled area.
	 * 
	 * @param aClip
	 *            Bounds of the area, or <code>null</code> to hide it.
	 */
	public final void setFillColor(int[] aClip)
	{
		clipCache = aClip;
		
		if ( clipCache != null )
		{
			selectShape.setColor(clipCache);
			cursorSprite.makeVisible();
		}
		else
		{
			cursorSprite.makeInvisible();
		}
	}

	/**
	 * Hide the outline.
	 * 
	 * @param a
	 *            Not used.
	 */
	public final void hideOutline(int[] a)
	{
		outlineArea = null;
		bwSprite.makeInvisible();
	}

	// Internally used to update the text layout
	private final void refreshLayout()
	{
		// A new flags object is built each time; labels created earlier keep the one they were
		// given.
		flags = new PackedFlags(viewport, 0, alignment | 4 | 0x20, itemWidth);
	}

	// Fit the filled area and the outline around the visible items
	private final void updateClip()
	{
		int[] anArray;
		int aWhitespace = MainMenu.unitSize / 4;

		if ( selectShape != null )
		{
			anArray = itemContainer.getClipRect();
			
			if ( anArray != null )
			{
				// The fill and outline extend unitSize/4 beyond the clip on every side. Example:
				// unitSize 12 adds 3 pixels per side, so 6 to the width. The outline is one pixel
				// narrower and shorter than the fill.
				selectShape.setBounds(anArray[0] - aWhitespace, anArray[1] - aWhitespace, anArray[2] + (aWhitespace << 1), anArray[3] + (aWhitespace << 1));
				bwShape.setBounds(anArray[0] - aWhitespace, anArray[1] - aWhitespace, anArray[2] + (aWhitespace << 1) - 1, anArray[3] + (aWhitespace << 1) - 1);
			}
		}
	}

	/**
	 * Place the arrows around the selected item and the list
	 */
	private void updateCursor()
	{
		// Set the position of the direction arrows
		Sprite anItem = (Sprite)itemSprites.elementAt(currentIndex);
		topArrow.setRight(anItem.getBounds()[0] - gap);
		bottomArrow.setLeft(anItem.getRight() + gap);

		arrowGroup.position[1] = anItem.position[1];

		prevArrow.setBottom(itemContainer.getClipRect()[1] - gap);
		nextArrow.setTop(itemContainer.getClipRect()[1] + itemContainer.getClipRect()[3] + gap); 
	}

	/**
	 * Add a new item to the list.
	 * 
	 * @param aText
	 *            Text label of the item.
	 * @param anAnimation
	 *            Animation to display with the label.
	 * @param aType
	 *            Value reported when the item is picked.
	 */
	public final void addItem(String aText, Animation anAnimation, int aType)
	{
		addItem(aText, anAnimation, aType, false, true);
	}

	/**
	 * Add a new item to the list.
	 * 
	 * @param aText
	 *            Text label of the item.
	 * @param anAnimation
	 *            Animation to display with the label.
	 * @param aType
	 *            Value reported when the item is picked.
	 */
	public final void addItem(String aText, Animation anAnimation, int aType, boolean draw, boolean highlight)
	{
		if ( anAnimation == null )
		{
			anAnimation = new Animation();
		}
		anAnimation.pause();

		// Sprites
		Sprite anItem, aGraphic;

		Image anImage;
		// The cache only grows. Images reserved earlier, or left by another list, are reused by
		// index.
		if ( itemCount >= imageCache.size() )
		{
			// Add blank image
			anImage = GameCanvas.createBlankImage(itemWidth, itemHeight);
			imageCache.addElement(anImage);
		}

		// Create text
		labelViews.addElement(new TextLabel(font, flags, aText, null));
		anItem = new Sprite(new Animation((Image)imageCache.elementAt(itemCount)));
		anItem.setFlag(0x200, draw);
		anItem.setFlag(0x8000, highlight);

		// Initialize item
		anItem.setTop(itemCount * (itemHeight + spacing)); // Align item
			
		// Stored as a short, so types outside -32768..32767 wrap: 40000 is read back as -25536 by
		// getSelectedKind and notifySelected.
		anItem.timers[2] = (short)aType; // For selection retrieval

		itemContainer.addLayer(anItem);
		
		// Add graphic
		aGraphic = new Sprite(anAnimation);
		
		aGraphic.setLeft(anItem.getBounds()[0] + padding);
		aGraphic.position[1] = anItem.getBounds()[3] / 2;
		aGraphic.makeInvisible();
		itemContainer.addLayer(aGraphic);

		labels.addElement(aText); // Store actual string

		textSprites.addElement(aGraphic);

		itemSprites.addElement(anItem);

		// Updates
		renderItem(itemCount);

		itemCount++;
		totalHeight += itemHeight + spacing;

		// itemCount is at least 1 here, so currentIndex is always reset to 0 whenever an item is
		// added.
		int anIndex = 0;
		if ( itemCount <= 0 )
		{
			anIndex = itemCount - 1;
		}
		currentIndex = anIndex;

		// Redraw all
		int i = 0;
		
		while ( i < itemCount )
		{
			renderItem(i);
			i++;
		}

		if ( (mode & MODE_ONE) > 0 )
		{
			scrollItems(totalHeight / 2);
		}

		// Items are centred on x = 0, so the clip starts half an item to the left. This must be
		// set before updateCursor, which reads the clip rectangle.
		itemContainer.setClipRect(0 - itemWidth/2, 0, itemWidth, totalHeight);

		updateCursor();
		updateClip();
		refreshSelection();
	}

	/**
	 * Select an item once the items are added.
	 * 
	 * @param anIndex
	 *            Index of the item.
	 */
	public final void selectIndex(int anIndex)
	{
		// No range check; the index must lie in 0..itemCount-1.
		currentIndex = anIndex;

		for ( int i = 0; i < itemCount; i++ )
		{
			renderItem(i);
		}

		if ( (mode & MODE_ONE) > 0 )
		{
			scrollItems(totalHeight / 2);
		}

		updateCursor();
		refreshSelection();
	}

	/**
	 * Recreate the image backdrops for a known number of items.
	 * 
	 * @param aCount
	 *            Number of backdrops.
	 */
	public final void reserveCache(int aCount)
	{
		if ( imageCache != null )
		{
			imageCache.removeAllElements();
		}
		else
		{
			imageCache = new Vector();
		}

		System.gc();

		// Allocate image backdrop memory
		while ( imageCache.size() < aCount )
		{
			imageCache.addElement(GameCanvas.createBlankImage(itemWidth, itemHeight));
		}
	}

	/**
	 * Resizes the list to only display a set of items.
	 * 
	 * @param aCount
	 *            Number of items to display.
	 */
	public final void resizeList(int aCount)
	{
		// Visible length is aCount items with aCount - 1 gaps, centred in the list. Example: 3
		// items of 20 with spacing 4 give 68, starting at totalHeight/2 - 34.
		int aLength = (aCount * itemHeight) + ((aCount - 1) * spacing);
		int anInt = (totalHeight / 2) - (aLength / 2);

		itemContainer.setClipRect(0 - itemWidth/2, anInt, itemWidth, aLength);

		updateCursor();
		updateClip();
	}

	/**
	 * Which index to re-render.
	 * 
	 * @param anIndex
	 *            Element number to redraw.
	 */
	private void renderItem(int anIndex)
	{
		Image anImage = (Image)imageCache.elementAt(anIndex);
		Graphics buffer = anImage.getGraphics();

		// Text
		TextLabel aText = (TextLabel)labelViews.elementAt(anIndex);

		// Graphic
		Sprite aGraphic = (Sprite)textSprites.elementAt(anIndex);

		// Center background and frame
		Animation anAnimation = aGraphic.animation;
		if ( anIndex == currentIndex && animation.getFrames().length > 0 )
		{
			animation.setFrameIndex(1);	// Selected
		}
		else
		{
			animation.setFrameIndex(0);
		}
		
		animation.paint(buffer, itemWidth/2, itemHeight/2);
		
		// Only the selected item, and only while idle, shows its live graphic. Otherwise frame 0
		// of the graphic is painted into the backdrop.
		if ( anIndex == currentIndex && state == STATE_IDLE )
		{
			aGraphic.makeVisible();
			anAnimation.resume();
		}
		else
		{
			aGraphic.makeInvisible();
			anAnimation.pause();
			anAnimation.setFrameIndex(0);
			anAnimation.paint(buffer, aGraphic.position[0] + itemWidth/2, animation.getDefaultBounds()[3]/2);
		}

		// Draw text
		int anX = itemWidth/2;
		
		switch ( alignment )
		{
			case 0:
				anX = padding;
				break;
				
			case 1:
				anX = itemWidth - padding;
				break;
				
			case 2:
				anX = itemWidth/2;
				break;
		}
		
		// With the default textOffset of -1, text is drawn one pixel below the item height.
		aText.paint(buffer, anX, itemHeight - textOffset);
	}

	/**
	 * Move the selection or pick the selected item.
	 * 
	 * @param aKeyCode
	 *            The key that was pressed.
	 */
	public final void onKey(int aKeyCode)
	{
		Sprite anItem;
		int anIndex, aLength, anAction, anInt;
		Anchor anAnchor;
		
		// Keys are ignored during any animation or after a pick.
		if ( state != STATE_IDLE )
		{
			return;
		}

		anAction = GameCanvas.instance.getGameAction(aKeyCode);
		anInt = 0;
		switch ( anAction )
		{
			case Canvas.UP:
				anInt = -1;

				break;

			case Canvas.LEFT:
				return;	
				
			case Canvas.RIGHT:
				return;

			case Canvas.DOWN:
				break;

			case Canvas.FIRE:
				aLength = currentIndex;
				
				// Disable list component from accepting input
				setListenersEnabled(false);

				pageGroup.makeInvisible();
				arrowGroup.makeInvisible();

				((Sprite)textSprites.elementAt(aLength)).makeInvisible();

				anItem = (Sprite)itemSprites.elementAt(aLength);
				anItem.setBlinkDelay(1);
				// The timer later reports result code 0 to onSpriteEvent, which completes the
				// pick.
				anItem.setListenerTimer(24, (byte)0);
				anItem.listener = this;

				state = STATE_PICKED;

				renderItem(aLength);
				
				return;

			default:
				return;
		}

		if ( anInt == 0 )
		{
			anInt = 1;
		}
		
		if ( (mode & MODE_ONE) == 0 )
		{
			arrowGroup.makeInvisible();

			anIndex = currentIndex;
			currentIndex += anInt;

			if ( currentIndex < 0 )
			{
				currentIndex = labels.size() - 1;
			}
			else if ( currentIndex >= labels.size() )
			{
				currentIndex = 0;
			}

			renderItem(anIndex);

			refreshSelection();
		}
		else
		{
			arrowGroup.makeInvisible();
			pageGroup.makeInvisible();

			game.repaintScreen();
			
			// Redraw the old selection as unselected
			anIndex = currentIndex;
			// Setting currentIndex to -1 makes renderItem draw the old item unselected before the
			// new index is chosen.
			currentIndex = -1;
			
			renderItem(anIndex);
			currentIndex = anIndex + anInt;
			
			if ( currentIndex < 0 )
			{
				currentIndex = labels.size() - 1;
				
			}
			else if ( currentIndex >= labels.size() )
			{
				currentIndex = 0;
			}

			setListenersEnabled(false);
			
			anItem = (Sprite)itemSprites.elementAt(currentIndex);
			anAnchor = new BounceScroller(anItem, 16);
			scrollSpeed = 1;
			
			// The anchor starts moving against the index change, so stepping down the list scrolls
			// the items up. The target is one pitch away from the item's current position.
			anAnchor.setEdge(3, (0 - anInt) * scrollSpeed);
			anAnchor.setEdge(10220222, 0);
			anAnchor.setEdge(4, 9);
			if ( anInt < 0 )
			{
				targetY = anItem.position[1] + spacing + itemHeight;
				anAnchor.setEdge(0, targetY);
			}
			else
			{
				targetY = anItem.position[1] - spacing - itemHeight;
				anAnchor.setEdge(1, targetY);
			}

			anItem.setVerticalAnchor(anAnchor);
			anItem.listener = this;
			
			state = STATE_SCROLLING;
		}
	}

	/**
	 * Replace the text of the first item whose type is <code>8</code>.
	 * 
	 * @param aText
	 *            New text.
	 */
	public final void setSelectedText(String aText)
	{
		Enumeration e;
		Sprite anItem;
		int j;
		j = 0;

		e = itemSprites.elements();

		while ( e.hasMoreElements() )
		{
			anItem = (Sprite)e.nextElement();

			// Only the first item of type 8 is changed. j matches labelViews because every
			// per-item vector is appended together in addItem.
			if ( anItem.timers[2] == 8 )
			{
				((TextLabel)labelViews.elementAt(j)).setText(aText);
				renderItem(j);
				return;
			}

			j++;
		}

	}
	
	/**
	 * Clear all cached data and delete all items.
	 */
	private void clearItems()
	{
		Enumeration e;

		e = itemSprites.elements();

		while ( e.hasMoreElements() )
		{
			((Sprite)e.nextElement()).kill();
		}

		labels.removeAllElements();
		textSprites.removeAllElements();
		labelViews.removeAllElements();
		itemSprites.removeAllElements();

		arrowGroup.makeInvisible();
		pageGroup.makeInvisible();
		
		itemCount = 0;
		totalHeight = 0;
	}

	// Overridden
	public final void kill()
	{
		clearItems();

		super.kill();
	}
	
	/**
	 * Call during cleanup.
	 */
	public final void release()
	{
		clearItems();

		// Heavyweight cleanup, only can be reversed if constructor or reserveCache is called again
		imageCache = null;
	}

	// Overridden
	public final boolean paint(int anX, int aY, Graphics graphics)
	{
		boolean aFlag = super.paint(anX, aY, graphics);
		
		// Get sprites
		Enumeration e = itemSprites.elements();
		Sprite anItem;

		while ( e.hasMoreElements() )
		{
			anItem = (Sprite)e.nextElement();

			if ( anItem.getBounds()[1] >= 0 )
			{
				continue;
			}

			// Clip scrolling text items
			System.arraycopy(GameCanvas.clipRect, 0, scratchRect, 0, 4);

			int[] anArray = itemContainer.getClipRect();

			// Only the first item whose top is above 0 is redrawn, shifted down by totalHeight and
			// clipped to the container, so the part wrapped off the top shows again at the bottom.
			// The clip saved from GameCanvas.clipRect is put back afterwards.
			graphics.setClip(anArray[0] + anX + itemContainer.position[0], anArray[1] + aY + itemContainer.position[1], anArray[2], anArray[3]);

			// Draw the wrapped part of the item
			anItem.paintIfVisible(anX, aY + totalHeight, graphics);

			graphics.setClip(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);

			break;
		}
		
		return aFlag;
	}

	/**
	 * Get the type of the selection.
	 * 
	 * @return Type of the selection, stored in the timers of the selected item.
	 */
	public final int getSelectedKind()
	{
		return ((Sprite)itemSprites.elementAt(currentIndex)).timers[2];
	}

	/**
	 * Report the picked value to the callback
	 */
	private final void notifySelected(int aValue)
	{
		callback.onSpriteEvent(this, aValue);
	}

	/**
	 * Show the arrows and redraw the selected item.
	 */
	private void refreshSelection()
	{
		Sprite anItem;
			
		// Reset all items
		Enumeration e;
		e = itemSprites.elements();
		
		while ( e.hasMoreElements() )
		{
			anItem = (Sprite)e.nextElement();

			anItem.setBlinkDelay(0);
		}

		anItem = (Sprite)itemSprites.elementAt(currentIndex);

		pageGroup.makeVisible();
		pageGroup.setBlinkDelay(ScreenGrid.arrowBlinkDelay);

		// The side arrows appear only for items added with draw set to true.
		if ( anItem.hasFlag(0x200) )
		{
			updateCursor();
			
			arrowGroup.makeVisible();
			arrowGroup.setBlinkDelay(ScreenGrid.arrowBlinkDelay);
		}
		
		// The state must be idle before renderItem so the selected graphic is shown live.
		// Listeners are re-enabled last.
		state = STATE_IDLE;
		renderItem(currentIndex);

		// Re-enable list component to accept input
		setListenersEnabled(true);
	}

	/**
	 * Set or clear this list as listener of all items.
	 */
	private final void setListenersEnabled(boolean aFlag)
	{
		Enumeration e;
		Sprite anItem;
		
		e = itemSprites.elements();

		while ( e.hasMoreElements() )
		{
			anItem = (Sprite)e.nextElement();

			if ( aFlag )
			{
				anItem.listener = this;
			}
			else
			{
				anItem.listener = null;
			}
		}	// end while
	}

	private final void increaseSpeed()
	{
		frameCounter++;
		
		if ( frameCounter > maxFrames )
		{
			frameCounter = maxFrames;
		}
		
		updateSpeed();
	}
	
	// Apply the speed to the slide animation, keeping its direction
	private final void updateSpeed()
	{
		if ( horizontalAnchor.getEdge(3) > 0 )
		{
			horizontalAnchor.setEdge(3, frameCounter);
		}
		else
		{
			// Keeps the current sign of the speed and replaces only its size.
			horizontalAnchor.setEdge(3, 0 - frameCounter);
		}
	}
	
	// Messages
		
	public final boolean canUpdate()
	{
		return true;
	}

	public final void onSpriteFinished(Sprite aParam)
	{
		
	}

	public final boolean onSpriteUpdate(Sprite aParam)
	{
		Anchor anAnchor;
		int anInt;

		switch ( aParam.timers[2] )
		{
			// Sprites whose timers[2] holds one of these values return before any speed change.
			case 12032:
			case 12033:
			case 12034:
			case 12035:
				return true;
		}
		
		switch ( state )
		{
			case STATE_SCROLLING:
				scrollItems(aParam.position[1]);
	
				// Speed up while far from the target, slow down near it
				if ( Math.abs(aParam.position[1] - targetY) > (itemHeight + spacing) / 2 )
				{
					scrollSpeed++;
				}
				else
				{
					scrollSpeed--;
					
					if ( scrollSpeed <= 0 )
					{
						scrollSpeed = 1;
					}	
				}

				anAnchor = aParam.verticalAnchor;

				if ( aParam.position[1] < targetY )
				{
					anAnchor.setEdge(3, scrollSpeed);
				}
				else
				{
					anAnchor.setEdge(3, 0 - scrollSpeed);
				}
				break;

			case STATE_SLIDING_IN:
				
				switch ( edge )
				{
					case 3:
					case 1:
						anInt = position[0];
						break;
						
					default:

						anInt = position[1];
						break;
				}
				
				// Accelerates over the first half of the slide and decelerates over the second.
				// Example: starting at 320 with a target of 100, it speeds up while farther than
				// 110 from the target.
				if ( Math.abs(anInt - scrollTarget) > Math.abs(restPosition - scrollTarget) / 2 )
				{
					increaseSpeed();
				}
				else
				{
					frameCounter--;

					if ( frameCounter < 4 )
					{
						frameCounter = 4;
					}

					updateSpeed();
				}

				break;

			case STATE_SLIDING_OUT:
				increaseSpeed();
				break;

			default:
				break;
		}

		return true;
	}

	public final boolean onAnchorEvent(Sprite aParam, int anX, int aY)
	{
		switch ( state )
		{
			case STATE_SCROLLING:
				Anchor anAnchor;
				anAnchor = aParam.verticalAnchor;

				// Snaps to the edge it moved toward, then re-lays out all items and returns to
				// idle through refreshSelection.
				if ( anAnchor.getEdge(3) > 0 )
				{
					aParam.position[1] = anAnchor.getEdge(0);
				}
				else
				{
					aParam.position[1] = anAnchor.getEdge(1);	
				}

				scrollItems(aParam.position[1]);

				aParam.listener = null;
	
				refreshSelection();
				break;

			case STATE_SLIDING_IN:
				refreshSelection();
				listener = null;
				break;

			case STATE_SLIDING_OUT:
				((BounceScroller)aParam.horizontalAnchor).snapToBound();
				game.repaintScreen();
				notifySelected(selectedIndex);
				listener = null;
				// Returning false here follows notifying the callback with the type remembered
				// when the item was picked.
				return false;
		}

		return true;
	}

	public final void onSpriteEvent(Sprite aParam, int aResultCode)
	{
		switch ( aResultCode )
		{
			case 0:
				// Items added without highlight report at once and return the list to idle.
				if ( !aParam.hasFlag(0x8000) )
				{
					// Report that an item was clicked
					aParam.listener = null;
					notifySelected(aParam.timers[2]);

					refreshSelection();
					return;
				}

				switch ( pickMode )
				{
					// The list stays in STATE_PICKED here, so keys stay ignored until
					// refreshSelection runs.
					case 0:
						notifySelected(aParam.timers[2]);
						break;

					case 1:
						aParam.setBlinkDelay(0);

						Anchor anAnchor;
						
						// Remember the selected choice
						selectedIndex = aParam.timers[2];
						
						// Hide arrows
						pageGroup.makeInvisible();
						arrowGroup.makeInvisible();
			
						// Set direction and offsets depending on <code>direction</code>
						int aSpeed = 0;
						int foci = 0;
						
						switch ( direction )
						{
							case 0:
								// Off to the top
								slideTarget = 0 - totalHeight - MainMenu.unitSize;
								foci = 16;
								aSpeed = -4;
								break;
								
							case 1:
								// Off to the left
								slideTarget = 0 - (itemWidth / 2) - (MainMenu.unitSize);
								foci = 15;
								aSpeed = -4;
								break;
								
							case 2:
								// Off to the bottom
								slideTarget = GameCanvas.viewHeight;
								foci = 16;
								aSpeed = 4;
								break;
								
							case 3:
								// Off to the right
								slideTarget = GameCanvas.viewWidth + (itemWidth / 2) + (MainMenu.unitSize);
								foci = 15;
								aSpeed = 4;
								break;
								
							default:
								break;
						}

						// Slow acceleration/deceleration
						frameCounter = 4;
						anAnchor = new BounceScroller(this, foci);
							anAnchor.setEdge(10220222, 0);
							anAnchor.setEdge(4, 9);
							anAnchor.setEdge(3, aSpeed);

						if ( aSpeed > 0 )
						{
							anAnchor.setEdge(0, slideTarget);
						}
						else
						{
							anAnchor.setEdge(1, slideTarget);
						}

						setHorizontalAnchor(anAnchor);

						listener = this;
		
						state = STATE_SLIDING_OUT;
						break;

					default:
						break;
				}
					
				// Stop detecting clicks
				aParam.listener = null;
				break;

			case 12051:
				refreshSelection();
				break;
		}
	}
}
