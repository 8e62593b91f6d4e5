/*
 * Draws remainder as a fixed-width row of digit frames from one animation, padded with leading
 * zeros and optionally followed by an overlay frame picked from the last digit. value holds ten to
 * the power of the digit count, the place-value limit paint divides down from. Width lives in
 * cachedBounds and is recomputed when the animation or spacing changes, while position is
 * refreshed on every getBounds call.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreDisplay extends Sprite {

    private int digitCount;
    public int value;
    public int remainder;
    private int digitWidth;
    private int digitSpacing;
    public int[] cachedBounds;
    private Animation overlay;
    private Sprite overlaySprite;
    public int spacing = 2;

    public ScoreDisplay(int digitCount, Animation layout) {
        super(0, 0);
        this.setAnimation(layout);
        layout.pause();
        // E.g. 3 digits give 1000, so remainder must stay between 0 and 999 for each digit to be
        // one frame.
        this.value = GameCanvas.fixedPow(10, digitCount);
        this.digitCount = digitCount;
        this.remainder = 0;
        layout.restoreBounds();
        this.digitWidth = layout.getDefaultBounds()[2];
        if (this.cachedBounds == null) {
            this.cachedBounds = new int[4];
        }

        this.cachedBounds[2] = this.digitWidth * digitCount;
        this.cachedBounds[3] = layout.getDefaultBounds()[3];
        this.setFlag(1024, false);
    }

    public final void setAnimation(Animation animation) {
        super.setAnimation(animation);
        animation.restoreBounds();
        this.digitWidth = animation.getDefaultBounds()[2];
        // getBounds allocates the cache when it is null, as it is during construction, so the
        // writes below have an array; digitCount is still 0 then, so the constructor rewrites the
        // width afterwards.
        this.getBounds();
        this.cachedBounds[2] = this.digitWidth * this.digitCount;
        this.cachedBounds[3] = animation.getDefaultBounds()[3];
        this.setDigitSpacing(this.digitSpacing);
    }

    /**
     * Drops the cache so the next getBounds computes width as digitCount steps of frame width plus
     * spacing, minus one trailing spacing: width 8, spacing 2 and 3 digits give 28. With an
     * overlay the cache is rebuilt here and widened by the overlay's width instead.
     */
    public final void setDigitSpacing(int spacing) {
        this.cachedBounds = null;
        this.digitSpacing = spacing;
        this.digitWidth = this.animation.getDefaultBounds()[2];
        this.digitWidth += spacing;
        if (this.overlay != null) {
            this.overlaySprite = new Sprite(this.overlay);
            this.overlaySprite.setTop(this.getBounds()[1]);
            this.cachedBounds[2] = this.digitWidth * this.digitCount + this.overlay.getDefaultBounds()[2];
        }
    }

    public final boolean paint(int x, int y, Graphics graphics) {
        int divisor = this.value / 10;
        int rest = remainder;
        int digit = 0;
        Animation anim = animation;

        // draw the digits from the most significant one
        while (divisor > 0) {
            // E.g. 3 digits showing 47: divisors 100, 10 and 1 give 0, 4 and 7; digit keeps the
            // last one, 7, which picks overlay frame 3.
            digit = rest / divisor;
            rest -= digit * divisor;
            anim.setFrameIndex(digit);
            anim.paint(graphics, x, y);
            x += digitWidth;
            divisor /= 10;
        }

        if (overlay != null) {
            overlaySprite.setTop(getBounds()[1]);
            int frame;
            switch (digit) {
                case 1:
                    frame = 0;
                    break;
                case 2:
                    frame = 1;
                    break;
                case 3:
                    frame = 2;
                    break;
                default:
                    frame = 3;
            }

            overlay.setFrameIndex(frame);
            // Centres the overlay against the digit height, e.g. 16 and 10 pixels give a 3 pixel
            // drop.
            overlay.paint(graphics, x, y - (anim.getDefaultBounds()[3] - overlay.getDefaultBounds()[3]) / 2);
        }

        return true;
    }

    public final int[] getBounds() {
        if (this.cachedBounds != null) {
            this.cachedBounds[0] = this.position[0] + this.animation.getDefaultBounds()[0];
            this.cachedBounds[1] = this.position[1] + this.animation.getDefaultBounds()[1];
            return this.cachedBounds;
        } else {
            this.cachedBounds = new int[4];
            this.cachedBounds[0] = this.position[0] + this.animation.getDefaultBounds()[0];
            this.cachedBounds[1] = this.position[1] + this.animation.getDefaultBounds()[1];
            int count = this.digitCount;
            this.cachedBounds[2] = this.digitWidth * count - this.digitSpacing;
            this.cachedBounds[3] = this.animation.getDefaultBounds()[3];
            return this.cachedBounds;
        }
    }
}
