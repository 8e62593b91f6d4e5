/*
 * Contract for objects that draw themselves onto an LCDUI Graphics at a given position.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
    boolean paint(Graphics graphics, int x, int y);

    int[] getBounds();
}
