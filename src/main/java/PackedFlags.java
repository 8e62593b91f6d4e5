/**
 * Packs three separate flags into a single int.
 */

public final class PackedFlags
{
   private int alignment;

   /**
    * Values are masked but not shifted. Example: 0x21 gives alignX 1, alignY 0 and baseline 0x20.
    */
   private int maskA = 0x3;
   private int maskB = 0xC;
   private int maskC = 0x30;

   int charSpacing;

   public int lineSpacing;
   public int wrapWidth;

   public PackedFlags( int charSpacing, int lineSpacing, int alignment, int wrapWidth )
   {
      this.charSpacing = charSpacing;
      this.lineSpacing = lineSpacing;
      this.alignment = alignment;

      // a wrap width of zero or less means no limit
      
      if( wrapWidth <= 0 )
      {
         this.wrapWidth = Integer.MAX_VALUE;
      }
      else
      {
         this.wrapWidth = wrapWidth;
      }
   }

   public final int getAlignX()
   {
      return this.alignment & this.maskA;
   }

   public final int getAlignY()
   {
      return this.alignment & this.maskB;
   }

   public final int getBaseline()
   {
      return this.alignment & this.maskC;
   }
}
