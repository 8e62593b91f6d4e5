/*
 * Draws an image, or one rectangular region of it, centred on the point given to paint. The
 * constructor stores the region in the inherited bounds, recentres bounds on the origin and keeps
 * the shift in anchorX and anchorY. With a region, the static regionMode picks drawRegion or a
 * clipped full-image draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget that draws one image centred at it's location, optionally
 * clipped to a region of the image.
 * 
 */
public final class ImageSprite extends RectShape
{
   /**
    * Shared by every instance and read on each paint of a region sprite.
    */
   public static boolean regionMode;
   private Image image;
   private int offsetX;
   private int offsetY;
   private int anchorX;
   private int anchorY;
   private boolean hasOffset;

   static 
   {
      regionMode = false;
   }

   public ImageSprite( Image img )
   {
      this( img, (byte) 0 );
   }

   private ImageSprite( Image img, byte anchor )
   {
      this( 0, 0, img, null );
   }

   public ImageSprite( int anchor, int fit, Image image, int[] offsets )
   {
      super( 0, 0, image.getWidth(), image.getHeight() );

      this.image = image;
      int[] bounds;

      if( offsets != null )
      {
         this.hasOffset = true;
         bounds = offsets;
         setBounds( bounds[0], bounds[1], bounds[2], bounds[3] );
         // For offsets {8,4,16,12} this gives anchorX -16 and anchorY -10, the image origin that
         // puts the region's centre at (0,0).
         this.anchorX = 0 - bounds[0] - ( bounds[2] / 2 );
         this.anchorY = 0 - bounds[1] - ( bounds[3] / 2 );
      }
      else
      {
         this.hasOffset = false;
      }

      // Region {8,4,16,12} ends as bounds {-8,-6,16,12}, and a whole 40x20 image ends as
      // {-20,-10,40,20}.
      this.bounds[0] = 0 - this.bounds[2] / 2;
      this.bounds[1] = 0 - this.bounds[3] / 2;
   }

   public final boolean paint( Graphics g, int dx, int dy )
   {
      Image img = this.image;

      if( !this.hasOffset )
      {
         g.drawImage( img, this.bounds[0] + dx, this.bounds[1] + dy, Graphics.LEFT | Graphics.TOP );
      }
      else if( regionMode )
      {
         // Source corner is minus anchor plus bounds: 16-8 = 8 and 10-6 = 4, the region's own
         // corner.
         g.drawRegion( img, 0 - this.anchorX + this.bounds[0], 0 - this.anchorY + this.bounds[1], this.bounds[2],
               this.bounds[3], 0, dx + this.bounds[0] + this.offsetX, dy + this.bounds[1] + this.offsetY,
               Graphics.LEFT | Graphics.TOP );
      }
      else
      {
         // The caller's clip is saved here and restored after the draw.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();

         g.clipRect( dx + this.bounds[0] + this.offsetX, dy + this.bounds[1] + this.offsetY, this.bounds[2],
               this.bounds[3] );
         g.drawImage( img, dx + this.anchorX + this.offsetX, dy + this.anchorY + this.offsetY, Graphics.LEFT
               | Graphics.TOP );
         g.setClip( clipX, clipY, clipWidth, clipHeight );
      }

      return true;
   }

   public final void translate( int dx, int dy )
   {
      // A region sprite keeps bounds fixed and moves through offsetX and offsetY instead.
      if( this.hasOffset )
      {
         this.offsetX += dx;
         this.offsetY += dy;
      }
      else
      {
         this.bounds[0] += dx;
         this.bounds[1] += dy;
      }
   }

   public final int[] getBounds()
   {
      return super.getBounds();
   }

}
