/*
 * A sprite that holds child sprites in a doubly linked list kept in ascending depth from
 * firstChild along nextSibling. It paints them in that order, optionally clipped to a clip region
 * over a fill color, and passes ticks on to them. Its bounds are either fixed by the four-argument
 * constructor or, when there is no base position, the union of the children's bounds from
 * computeBounds; the position is added to the x and y. Children whose paintIfVisible returns false
 * during paint are expired and removed. lifeTimer can limit how many paints the group draws.
 */
import javax.microedition.lcdui.Graphics;

public class WidgetGroup extends Sprite implements Renderable
{
    public static int oneMorePaint = 1;
    /**
     * The value 804001 is never counted down; any other positive value drops by one per paint, and
     * at 0 paint draws nothing.
     */
    public int lifeTimer = 804001;
    private int[] color = null;
    /**
     * Set only by the four-argument constructor; when present, bounds follow it and insertChild
     * skips computeBounds.
     */
    private int[] basePosition;
    private int[] childBounds;
    private int[] clipRegion = null;
    /**
     * Reused by translateClip, so each call overwrites the previous result; paint stores it in
     * GameCanvas.clipRect only until it restores the old clip.
     */
    private int[] clipBuffer = new int[4];
    private int[] bounds = null;

    /**
     * Shared array returned by getBounds when no bounds exist.
     */
    static final int[] EMPTY_BOUNDS = { 0, 0, 0, 0 };
    private Sprite firstChild;
    /**
     * The paint origin minus this group's position, used to place the background fill when there
     * is no clip region.
     */
    private int offsetX;
    private int offsetY;
    private byte tickCount;

   /*
    * ---------------------------------------------------------------- class
    * constructor ----------------------------------------------------------------
    */
   public WidgetGroup()
   {
	   
   }

   public WidgetGroup( int x, int y, int w, int h )
   {
      super( Animation.EMPTY );
      this.basePosition = new int[] { x, y, w, h };
      this.bounds = new int[] { x, y, w, h };
      this.clipRegion = new int[] { x, y, w, h };

      // A fresh array is passed, so the animation does not share basePosition, bounds or
      // clipRegion.
      applyBounds( new int[] { x, y, w, h } );
   }

   private void applyBounds( int[] r )
   {
      if( animation == Animation.EMPTY )
      {
         // The listener is set aside while the empty animation is replaced and put back
         // afterwards, so the swap happens with no listener attached.
         SpriteListener temp = listener;
         listener = null;

         setAnimation( new Animation() );

         listener = temp;
      }

      animation.setBounds( r );
      animation.setDefaultBounds( r );
   }

   /*
    * ---------------------------------------------------------------- Get the
    * effective bounds of this widget from its animation ----------------------------------------------------------------
    */
   public final int[] getAnimationBounds()
   {
      if( animation == Animation.EMPTY )
      {
         // With the empty animation there is nothing to measure, so the group's own bounds are
         // used.
         return this.getBounds();
      }

      return super.getAnimationBounds();
   }

   /*
    * ---------------------------------------------------------------- Get the
    * effective bounds of this widget exactly as drawn. ----------------------------------------------------------------
    */
   public final int[] getBounds()
   {
      // Each call refreshes x and y from the current position; width and height stay as last set.
      updatePosition( this.position[0], this.position[1] );
      return ( this.bounds != null ) ? this.bounds : EMPTY_BOUNDS;
   }

   /*
    * ---------------------------------------------------------------- Insert a
    * child by it's depth sort into the linked list of children. Children are
    * sorted by their depth, starting at 'firstChild' and following each
    * child's 'nextSibling' link. (THIS METHOD IS TIED TO THE
    * 'nextSibling'/'previousSibling' DEFINITIONS)
    */
   public final void insertChild( Sprite toAdd, int depth )
   {
      toAdd.depth = depth;

      if( this.firstChild != null )
      {
         for( Sprite next = this.firstChild; next != null; next = next.nextSibling )
         {
            // The strict comparison puts a new child after every existing child of equal depth.
            // Example: depths 1,3,3,5 plus a new 3 give 1,3,3,3,5.
            if( next.depth > depth )
            {
               toAdd.nextSibling = next; // "draw" above
               toAdd.previousSibling = next.previousSibling; // pred above

               if( toAdd.previousSibling != null )
               {
                  toAdd.previousSibling.nextSibling = toAdd;
               }

               next.previousSibling = toAdd;

               if( this.firstChild == next )
               {
                  this.firstChild = toAdd;
               }

               break;
            }

            if( next.nextSibling == null )
            {
               // Reached only when no child is deeper, so the new child is appended at the end.
               next.nextSibling = toAdd;
               toAdd.previousSibling = next;
               toAdd.nextSibling = null;
               break;
            }
         }
      }
      else
      {
         this.firstChild = toAdd;
         toAdd.nextSibling = null;
         toAdd.previousSibling = null;
      }

      if( this.basePosition == null )
      {
         // Groups without a base position take their size from their children, so the bounds are
         // recomputed after every insert.
         computeBounds();
      }

      // Flag 0x800 is set while the sprite is in a group's list; removeChild clears it.
      toAdd.flags |= 0x800;
   }

   /*
    * ---------------------------------------------------------------- Add a
    * child, sorted into the linked list of children by its own depth. ----------------------------------------------------------------
    */
   public final void addLayer( Sprite toAdd )
   {
      insertChild( toAdd, toAdd.depth );
   }

   /*
    * ---------------------------------------------------------------- Pass
    * the listener change on to this group and its children, and remove the
    * children from this group.
    */
   final void detachListener( SpriteListener old )
   {
      super.detachListener( old );

      Sprite next = this.firstChild;
      Sprite following;

      while( next != null )
      {
         // The next link is saved first because removeChild nulls it.
         following = next.nextSibling;
         next.detachListener( next.listener );
         removeChild( next );
         next = following;
      }
   }

   /*
    * ---------------------------------------------------------------- Remove
    * one of this group's children. This code depends heavily on 'nextSibling'
    * being the higher depth, and 'previousSibling' being the lower. (THIS METHOD
    * IS TIED TO THE 'nextSibling'/'previousSibling' DEFINITIONS)
    */
   public final void removeChild( Sprite toRemove )
   {
      if( toRemove.previousSibling != null )
      {
         // The child's membership in this list is not checked; the links are simply spliced around
         // it.
         toRemove.previousSibling.nextSibling = toRemove.nextSibling;
      }

      if( toRemove.nextSibling != null )
      {
         toRemove.nextSibling.previousSibling = toRemove.previousSibling;
      }

      if( this.firstChild == toRemove )
      {
         this.firstChild = toRemove.nextSibling;
      }

      toRemove.nextSibling = null;
      toRemove.previousSibling = null;
      toRemove.flags &= ~0x800;
   }

   public void setColor( int[] color )
   {
      this.color = color;
   }

   public final int[] getColor()
   {
      return this.color;
   }

   public final boolean canTick( byte tick )
   {
      for( Sprite next = this.firstChild; next != null; next = next.nextSibling )
      {
         // Only children with both flags 0x100 and 0x400 get canTick; their results are ignored
         // and the group's own result is returned.
         if( ( next.flags & 0x100 ) > 0 )
         {
            if( ( next.flags & 0x400 ) > 0 )
            {
               next.canTick( tick );
            }
         }
      }

      return super.canTick( tick );
   }

   public final boolean tick( byte tick )
   {
      for( Sprite next = this.firstChild; next != null; next = next.nextSibling )
      {
         // Flag 0x400 alone decides whether a child is ticked.
         if( ( next.flags & 0x400 ) > 0 )
         {
            next.tick( tick );
         }
      }

      return super.tick( tick );
   }
   
   public void clearChildren()
   {
	   Sprite sprite = this.firstChild, buf;
	   
	   while(sprite != null)
	   {
		   buf = sprite;
		   // The link is read before it is nulled.
		   sprite = sprite.nextSibling;
		   
		   buf.previousSibling = null;
		   buf.nextSibling = null;
	   }
	   
	   this.firstChild = null;
   }

   /*
    * ---------------------------------------------------------------- Paint the
    * widget and all visible children, in the order of their depth.
    */

   public boolean paint( int ox, int oy, Graphics g )
   {
      if( lifeTimer == 0 )
      {
         return true;
      }

      if( lifeTimer != 804001 && lifeTimer > 0 )
      {
         lifeTimer--;
      }

      // Offsets are relative to this group's own position, for use with bounds that already
      // include that position.
      this.offsetX = ox - this.position[0];
      this.offsetY = oy - this.position[1];

      // Saved so the clip can be restored after the children are painted.
      int[] oldClip = GameCanvas.clipRect;

      // clip to the clip region, and fill in background color, if there is one

      if( this.clipRegion != null )
      {
         int[] temp = translateClip( ox, oy );
         int[] c = GameCanvas.clipRect;

         // Intersects the translated clip region with the current clip. Example: region
         // (10,20,100,50) and clip (0,0,80,200) give x 10, y 20, width 80-10=70 and height
         // 70-20=50. Negative results are clamped to 0.
         int zz = ( temp[0] > c[0] ) ? temp[0] : c[0];
         int vv = ( temp[1] > c[1] ) ? temp[1] : c[1];

         int cc = ( ( temp[0] + temp[2] ) < ( c[0] + c[2] ) ) ? ( temp[0] + temp[2] ) - zz : ( c[0] + c[2] ) - zz;
         int kk = ( ( temp[1] + temp[3] ) < ( c[1] + c[3] ) ) ? ( temp[1] + temp[3] ) - vv : ( c[1] + c[3] ) - vv;

         temp[0] = ( zz > 0 ) ? zz : 0;
         temp[1] = ( vv > 0 ) ? vv : 0;
         temp[2] = ( cc > 0 ) ? cc : 0;
         temp[3] = ( kk > 0 ) ? kk : 0;

         GameCanvas.clipRect = temp;

         g.setClip( temp[0], temp[1], temp[2], temp[3] );

         if( this.color != null )
         {
            g.setColor( this.color[0], this.color[1], this.color[2] );
            g.fillRect( temp[0], temp[1], temp[2], temp[3] );
         }
      }

      if( this.color != null && this.bounds != null && this.clipRegion == null )
      {
         // Without a clip region the fill covers the group's bounds, moved by the paint offset.
         int[] r = getBounds();

         g.setColor( this.color[0], this.color[1], this.color[2] );
         g.fillRect( r[0] + this.offsetX, r[1] + this.offsetY, r[2], r[3] );
      }

      if( this.animation != Animation.EMPTY )
      {
         super.paint( ox, oy, g );
      }

      Sprite next = this.firstChild;
      Sprite following;

      while( next != null )
      {
         // Saved before painting because removeChild nulls the link.
         following = next.nextSibling;

         if( !next.paintIfVisible( ox, oy, g ) )
         {
            // A child that reports false is expired and unlinked during the same paint.
            next.expire();
            removeChild( next );
         }

         next = following;
      }

      if( this.clipRegion != null )
      {
         // Restored only when this group changed the clip.
         GameCanvas.clipRect = oldClip;
         g.setClip( oldClip[0], oldClip[1], oldClip[2], oldClip[3] );
      }

      return true;
   }

   /**
    * The clip region moved by the given offset, written into the shared clip buffer.
    */
   private int[] translateClip( int x, int y )
   {
      if( this.clipRegion == null )
      {
         return null;
      }

      this.clipBuffer[0] = this.clipRegion[0] + x;
      this.clipBuffer[1] = this.clipRegion[1] + y;
      this.clipBuffer[2] = this.clipRegion[2];
      this.clipBuffer[3] = this.clipRegion[3];
      return this.clipBuffer;
   }

   public final void computeBounds()
   {
      // The bounds array is also created here for groups built with the no-argument constructor.
      if( this.childBounds == null )
      {
         this.childBounds = new int[4];
         this.bounds = new int[4];
      }

      Sprite next = this.firstChild;

      if( next == null )
      {
         // With no children nothing changes, so a first call leaves the new bounds all zeros.
         return;
      }

      // Copied rather than referenced, so childBounds never shares the first child's array.
      System.arraycopy( next.getBounds(), 0, this.childBounds, 0, 4 );
      for( next = next.nextSibling; next != null; next = next.nextSibling )
      {
         this.childBounds = GameCanvas.unionRect( this.childBounds, next.getBounds() );
      }

      System.arraycopy( this.childBounds, 0, this.bounds, 0, 4 );
      applyBounds( GameCanvas.makeRect( this.childBounds[0], this.childBounds[1], this.childBounds[2], this.childBounds[3] ) );

      // The union is stored without the position; updatePosition then adds the position to x and
      // y.
      updatePosition( this.position[0], this.position[1] );
   }

   /*
    * ---------------------------------------------------------------- Set the
    * bounds used for clipping child widgets, and drawing the background color.
    * ----------------------------------------------------------------
    */
   public final void setClipRect( int x, int y, int w, int h )
   {
      // A new array on each call; the array overload below stores the caller's array itself, so
      // later changes to that array move the clip.
      this.clipRegion = new int[4];
      this.clipRegion[0] = x;
      this.clipRegion[1] = y;
      this.clipRegion[2] = w;
      this.clipRegion[3] = h;
   }

   public final void setClipRect( int[] r )
   {
      this.clipRegion = r;
   }

   public final int[] getClipRect()
   {
      return this.clipRegion;
   }
   
   /**
    * Update this widget's "bounds" to match the provided x/y position.
    */
   private void updatePosition( int newX, int newY )
   {
      // Only x and y are updated; the group's position is added to the base rectangle or to the
      // children's union.
      if( this.basePosition != null )
      {
         this.bounds[0] = this.basePosition[0] + newX;
         this.bounds[1] = this.basePosition[1] + newY;
      }
      else if( this.childBounds != null )
      {
         this.bounds[0] = this.childBounds[0] + newX;
         this.bounds[1] = this.childBounds[1] + newY;
      }
   }

   public final Sprite getFirstChild()
   {
      return this.firstChild;
   }
   
   /**
    * Re-sort child components into the top-down order given by their 
    * paint depth.
    * 
    * This is an O(n^2) operation.
    * 
    */
   public final void refresh()
   {
	   if( this.firstChild == null )
		   return;
	   
	   // Insertion sort that moves each child back behind the last child of lower or equal depth.
	   // Example: depths 1,4,2: the 2 sees 4 before it, walks back to 1, and is relinked after it,
	   // giving 1,2,4.
	   Sprite scratch = this.firstChild.nextSibling;
	   Sprite further;
	   while( scratch != null )
	   {
		   if( scratch.previousSibling.depth > scratch.depth )
		   {
			   further = scratch.nextSibling;
			   
			   Sprite after = scratch.previousSibling;
			   while( after != null && after.depth > scratch.depth )
			   		after = after.previousSibling;
			   
			   scratch.previousSibling.nextSibling = scratch.nextSibling;
			   if( scratch.nextSibling != null )
				   scratch.nextSibling.previousSibling = scratch.previousSibling;
			   
			   if( after == null )
			   {
				   // bubble up to the top.
				   scratch.previousSibling = null;
				   // No shallower child exists, so this one becomes the new first child.
				   scratch.nextSibling = this.firstChild;
				   this.firstChild.previousSibling = scratch;
				   this.firstChild = scratch;
			   }
			   else
			   {
				   // place above 'after'
				   scratch.nextSibling = after.nextSibling;
				   scratch.previousSibling = after;
				   after.nextSibling = scratch;
				   // after comes before the old predecessor, which stays in the list, so
				   // after.nextSibling is not null here.
				   scratch.nextSibling.previousSibling = scratch;
			   }
			   scratch = further;
		   }
		   else
		   {
			   scratch = scratch.nextSibling;
		   }
	   }
   }

   public final void clearChildFrames()
   {
      Sprite next = this.firstChild;

      while( next != null )
      {
         // Nested groups are cleared first, then each child's own frames.
         if( next instanceof WidgetGroup )
         {
            ( (WidgetGroup) next ).clearChildFrames();
         }

         next.animation.clearFrames();
         next = next.nextSibling;
      }
   }
   
   public final boolean paint( Graphics g, int ox, int oy )
   {
	   // Ticks the group with the canvas frame, then paints it at the given offset plus its own
	   // position.
	   this.tickCount++;
	   
	   this.tick( GameCanvas.instance.frame );
	   
	   return this.paint( ox + this.position[0], oy + this.position[1], g );
   }
}
