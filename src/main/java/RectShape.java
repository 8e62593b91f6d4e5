/*
 * Draws a rectangle, filled or outlined, in an RGB color, shifted by the offset passed to paint.
 * Bounds hold x, y, width and height. The no-argument constructor leaves the shape undrawn until
 * setBounds is called, and a null color also skips drawing.
 */
import javax.microedition.lcdui.Graphics;

public class RectShape implements Renderable {
	int[] bounds;
	boolean hasBounds;
	public boolean filled;
	protected int[] color;
	
	public RectShape(final int r0, final int r1, final int r2, final int r3) {
		color = GameCanvas.colorBlack;
		filled = true;
		bounds = GameCanvas.makeRect(r0, r1, r2, r3);
		hasBounds = true;
	}
	
	public RectShape() {
		this(0, 0, 0, 0);
		hasBounds = false;
	}
	
	/**
	 * Returns true whether it drew or skipped, so callers cannot tell the two apart.
	 */
	public boolean paint(final Graphics g, final int n, final int n2) {
		if (this.hasBounds && this.color != null) {
			g.setColor(this.color[0], this.color[1], this.color[2]);
			if (this.filled) {
				g.fillRect(this.bounds[0] + n, this.bounds[1] + n2, this.bounds[2], this.bounds[3]);
			}
			else {
				g.drawRect(this.bounds[0] + n, this.bounds[1] + n2, this.bounds[2], this.bounds[3]);
			}
			return true;
		}
		return true;
	}
	
	public final void setBounds(final int n, final int n2, final int n3, final int n4) {
		this.bounds[0] = n;
		this.bounds[1] = n2;
		this.bounds[2] = n3;
		this.bounds[3] = n4;
		this.hasBounds = true;
	}
	
	public int[] getBounds() {
		if (this.bounds != null) {
			return this.bounds;
		}
		return WidgetGroup.EMPTY_BOUNDS;
	}
	
	/**
	 * Keeps the caller's array itself, so later changes to it show on the next paint.
	 */
	public final void setColor(final int[] color) {
		this.color = color;
	}
}
