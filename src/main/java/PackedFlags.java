/**
 * Packs three separate flags into a single int.
 */

public final class PackedFlags
{
   private int value;

   private int maskA = 0x3;
   private int maskB = 0xC;
   private int maskC = 0x30;

   int kind;

   public int index;
   public int limit;

   public PackedFlags( int flag, int packFlags, int bits, int max )
   {
      this.kind = flag;
      this.index = packFlags;
      this.value = bits;

      // a max of zero or less means no limit
      
      if( max <= 0 )
      {
         this.limit = Integer.MAX_VALUE;
      }
      else
      {
         this.limit = max;
      }
   }

   public final int getFlagA()
   {
      return this.value & this.maskA;
   }

   public final int getFlagB()
   {
      return this.value & this.maskB;
   }

   public final int getFlagC()
   {
      return this.value & this.maskC;
   }
}
