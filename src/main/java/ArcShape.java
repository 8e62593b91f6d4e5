/*
 * Draws an ellipse, or an arc of one, in the inherited bounds rectangle, shifted by the caller's
 * origin; with the default angles it draws a whole ellipse.
 */
import javax.microedition.lcdui.Graphics;

public final class ArcShape extends RectShape {

        private int startAngle = 0;
        /**
         * A 360-degree sweep from angle 0 covers the full ellipse.
         */
        private int sweepAngle = 360;

        /**
         * @param x posizione
         * @param y posizione
         * @param width larghezza
         * @param height altezza
         */
        public ArcShape(int x, int y, int width, int height) {
                super(x, y, width, height);
        }

        public final boolean paint(Graphics g, int x, int y) {
                g.setColor(color[0], color[1], color[2]);
                if (filled)
                        g.fillArc(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3], startAngle, sweepAngle);
                else
                        g.drawArc(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3], startAngle, sweepAngle);
                // Returns true on every call.
                return true;
        }
}
