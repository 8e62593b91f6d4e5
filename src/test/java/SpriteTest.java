/*
 * Checks that a sprite made at a point passes that point to its animation's shape when painted
 * with no offset.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Where a sprite draws its animation.
 */
public class SpriteTest {
	@Test
	public void aSpriteMadeAtAPointPaintsThere() {
		// The overriding shape stores the coordinates it is painted at.
		final int[] at = new int[2];
		Sprite sprite = new Sprite(30, 40);
		sprite.setAnimation(new Animation(new RectShape() {
			public boolean paint(Graphics g, int x, int y) {
				at[0] = x;
				at[1] = y;
				return true;
			}
		}));
		sprite.paintIfVisible(0, 0, null);
		assertArrayEquals(new int[] { 30, 40 }, at);
	}
}
