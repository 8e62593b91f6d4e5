/*
 * Base scene object holding a position, an animation, optional horizontal and vertical anchors, a
 * listener, a flags bit set, countdown timers and blink state. Each tick saves the previous
 * position, runs the timers, applies enabled anchors, lets the listener and canUpdate react,
 * advances or chains the animation, then applies the x and y limit modes against clipRect;
 * paintIfVisible handles blinking and drawing. A false result from tick or paint means the sprite
 * is finished: expire, kill and a failed paint go through detachListener, which drops the listener
 * and anchors, clears the active bit 64 and calls onSpriteFinished.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Index 0 and 1 are the x and y limit modes, 2 the blink counter, 3 the blink period, 5 the
     * last tick's frame and 6 the code sent when the listener timer fires; in timers, index 0 is
     * the lifetime and index 1 the listener timer.
     */
    private byte[] state = new byte[7];
    public short[] timers = new short[3];
    public Sprite nextSibling;
    public Sprite previousSibling;
    public Animation animation;
    public Anchor horizontalAnchor;
    public Anchor verticalAnchor;
    private int[] bounds = new int[]{0, 0, 0, 0};
    /**
     * Left, top, right and bottom limits read by tick's limit modes; setMoveLimits or
     * removeOutsideLimits allocates it, so a mode needs one of them first.
     */
    private int[] clipRect;
    public final int[] position = new int[]{0, 0};
    /**
     * Copied from position at the start of each tick and shifted with it on wraps, so it stays the
     * previous frame's location.
     */
    private int[] previousPosition = new int[]{0, 0};
    public int depth = Integer.MAX_VALUE;
    int flags = 4396353;
    public Object userData;
    public SpriteListener listener;
    private int[] anchoredPosition = new int[2];
    private int[] boundsCache = new int[]{0, 0, 0, 0};
    private int[] layoutBoundsCache = new int[4];

    /**
     * Resolved by Class.getResourceAsStream on GameCanvas.instance's class, so a path without a
     * leading slash is relative to that class's package and a missing resource gives null.
     */
    public static InputStream loadResource(String path) {
        return GameCanvas.instance.getClass().getResourceAsStream(path);
    }

    public Sprite() {
        this(0, 0, Animation.EMPTY);
    }

    public Sprite(Animation animation) {
        this(0, 0, animation);
    }

    public Sprite(int x, int y) {
        this(x, y, Animation.EMPTY);
    }

    public Sprite(int x, int y, Animation animation) {
        this.position[0] = x;
        this.position[1] = y;
        this.previousPosition[0] = x;
        this.previousPosition[1] = y;
        this.animation = animation;
        this.horizontalAnchor = null;
        this.verticalAnchor = null;
        this.animation.restoreBounds();
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setFlag(int flag, boolean enabled) {
        if (enabled) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }

    }

    public boolean hasFlag(int flag) {
        if ((this.flags & flag) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 64 must be set to draw at all. With a blink period in state[3], the counter advances on
     * every call and bit 1 toggles on each multiple, e.g. period 5 toggles on calls 5, 10 and so
     * on. A false paint detaches the sprite.
     */
    public boolean paintIfVisible(int x, int y, Graphics graphics) {
        boolean visible = true;
        if ((this.flags & 64) == 0) {
            return false;
        } else {
            byte[] frameState;
            // blink: toggle the visibility flag every state[3] frames
            if ((frameState = this.state)[3] > 0) {
                ++frameState[2];
                if (frameState[2] % frameState[3] == 0) {
                    if ((this.flags & 1) > 0) {
                        this.flags &= -2;
                    } else {
                        this.flags |= 1;
                    }
                }
            }

            if ((this.flags & 1) > 0) {
                int[] pos = this.position;
                visible = this.paint(pos[0] + x, pos[1] + y, graphics);
            }

            if (!visible) {
                this.detachListener(this.listener);
            }

            return visible;
        }
    }

    public boolean paint(int x, int y, Graphics graphics) {
        return !this.animation.paint(graphics, x, y) ? this.expire() : true;
    }

    boolean tick(byte frame) {
        this.state[5] = frame;
        if ((this.flags & 64) == 0) {
            return false;
        } else {
            // Refreshes layoutBoundsCache at the position before this tick's movement.
            this.getAnimationBounds();
            this.previousPosition[0] = this.position[0];
            this.previousPosition[1] = this.position[1];
            // Timers count only while positive; the lifetime expires the sprite on reaching zero,
            // and the listener timer fires onSpriteEvent once with state[6].
            if (this.timers[0] > 0 && --this.timers[0] <= 0) {
                return this.expire();
            }

            if (this.listener != null && this.timers[1] > 0 && --this.timers[1] <= 0) {
                this.listener.onSpriteEvent(this, this.state[6]);
            }

            // Anchors run before onSpriteUpdate so the listener sees the anchored position; bits
            // 65536 and 131072 enable each axis.
            if (this.horizontalAnchor != null && (this.flags & 65536) > 0) {
                this.horizontalAnchor.apply();
            }

            if (this.verticalAnchor != null && (this.flags & 131072) > 0) {
                this.verticalAnchor.apply();
            }

            if (this.listener != null) {
                this.listener.onSpriteUpdate(this);
            }

            if (!this.canUpdate()) {
                return this.expire();
            }

            // When a running animation ends, its nextAnimation is reset and installed; without one
            // the sprite finishes.
            if (!this.animation.paused && !this.animation.tick(frame)) {
                Animation next;
                if ((next = this.animation.nextAnimation) == null) {
                    return this.expire();
                }

                next.reset();
                this.setAnimation(next);
            }

            // 7 wraps around, 9 clamps, 19 removes the sprite when it leaves the clip rectangle
            switch (this.state[0]) {
                // Wrapping moves x by the clip width and shifts previousPosition equally, e.g.
                // clip 0 to 240 turns -5 into 235 while the per-frame move stays small.
                case 7:
                    if (this.position[0] < this.clipRect[0]) {
                        this.position[0] += this.clipRect[2] - this.clipRect[0];
                        this.previousPosition[0] += this.clipRect[2] - this.clipRect[0];
                    } else if (this.position[0] > this.clipRect[2]) {
                        this.position[0] -= this.clipRect[2] - this.clipRect[0];
                        this.previousPosition[0] -= this.clipRect[2] - this.clipRect[0];
                    }
                    break;
                case 9:
                    if (this.position[0] < this.clipRect[0]) {
                        this.position[0] = this.clipRect[0];
                    } else if (this.position[0] > this.clipRect[2]) {
                        this.position[0] = this.clipRect[2];
                    }
                    break;
                case 19:
                    if (this.position[0] < this.clipRect[0] || this.position[0] > this.clipRect[2]) {
                        return this.expire();
                    }
                default:
                    break;
            }

            switch (this.state[1]) {
                case 7:
                    if (this.position[1] < this.clipRect[1]) {
                        this.position[1] += this.clipRect[3] - this.clipRect[1];
                        this.previousPosition[1] += this.clipRect[3] - this.clipRect[1];
                    } else if (this.position[1] > this.clipRect[3]) {
                        this.position[1] -= this.clipRect[3] - this.clipRect[1];
                        this.previousPosition[1] -= this.clipRect[3] - this.clipRect[1];
                    }
                    break;
                case 9:
                    if (this.position[1] < this.clipRect[1]) {
                        this.position[1] = this.clipRect[1];
                    } else if (this.position[1] > this.clipRect[3]) {
                        this.position[1] = this.clipRect[3];
                    }
                    break;
                case 19:
                    if (this.position[1] < this.clipRect[1] || this.position[1] > this.clipRect[3]) {
                        return this.expire();
                    }
                default:
                    break;
            }
            return true;
        }
    }

    boolean expire() {
        this.detachListener(this.listener);
        return false;
    }

    public boolean canUpdate() {
        return true;
    }

    /**
     * An anchor whose owner is null is rejected with NullPointerException; the old anchor is
     * detached before the new one is applied, and null removes the current one.
     */
    public void setHorizontalAnchor(Anchor anchor) {
        if (anchor != null && !anchor.isAttached()) {
            throw new NullPointerException();
        } else {
            if (this.horizontalAnchor != null) {
                this.horizontalAnchor.detach();
            }

            this.horizontalAnchor = anchor;
            if (this.horizontalAnchor != null) {
                this.horizontalAnchor.apply();
            }

        }
    }

    public void setVerticalAnchor(Anchor anchor) {
        if (anchor != null && !anchor.isAttached()) {
            throw new NullPointerException();
        } else {
            if (this.verticalAnchor != null) {
                this.verticalAnchor.detach();
            }

            this.verticalAnchor = anchor;
            if (this.verticalAnchor != null) {
                this.verticalAnchor.apply();
            }

        }
    }

    /**
     * Keeps the offset between bounds and position, e.g. bounds starting 4 pixels left of position
     * and setLeft(10) put position at 14.
     */
    public void setLeft(int left) {
        int offset = this.getBounds()[0] - this.position[0];
        this.position[0] = left - offset;
    }

    /**
     * With that -4 offset and width 20, setRight(100) puts position at 84 and the bounds at 80 to
     * 100.
     */
    public void setRight(int right) {
        int offset = this.getBounds()[0] + this.getBounds()[2] - this.position[0];
        this.position[0] = right - offset;
    }

    public void setTop(int top) {
        int offset = this.getBounds()[1] - this.position[1];
        this.position[1] = top - offset;
    }

    public void setBottom(int bottom) {
        int offset = this.getBounds()[1] + this.getBounds()[3] - this.position[1];
        this.position[1] = bottom - offset;
    }

    /**
     * clipRect becomes left 0, top from the first argument, right and bottom Integer.MAX_VALUE.
     */
    public void setMoveLimits(int top, int unusedA, int unusedB) {
        if (this.clipRect == null) {
            this.clipRect = new int[4];
        }

        this.clipRect[0] = 0;
        this.clipRect[1] = top;
        this.clipRect[2] = Integer.MAX_VALUE;
        this.clipRect[3] = Integer.MAX_VALUE;
    }

    /**
     * For each anchored axis the anchor's edge 1 is the start and edge 0 the end; bounds run from
     * the start minus the bounds' lead before position to the end plus the extent past it. E.g. x
     * 50, bounds 46 to 56 and edges 0 and 100 give bounds x -4 and width 110. An axis without an
     * anchor copies getBounds.
     */
    public void layoutAnchors() {
        int horizontalLeft = this.position[0];
        int horizontalRight = this.position[0];
        if (this.horizontalAnchor != null) {
            horizontalLeft = this.horizontalAnchor.getEdge(1);
            horizontalRight = this.horizontalAnchor.getEdge(0);
        }

        int verticalLeft = this.position[1];
        int verticalRight = this.position[1];
        if (this.verticalAnchor != null) {
            verticalLeft = this.verticalAnchor.getEdge(1);
            verticalRight = this.verticalAnchor.getEdge(0);
        }

        int offsetLeft = this.position[0] - this.getBounds()[0];
        int offsetTop = this.position[1] - this.getBounds()[1];
        int extentRight = this.getRight() - this.position[0];
        int extentBottom = this.getBottom() - this.position[1];
        this.bounds[0] = horizontalLeft - offsetLeft;
        this.bounds[1] = verticalLeft - offsetTop;
        this.bounds[2] = horizontalRight + extentRight - this.bounds[0];
        this.bounds[3] = verticalRight + extentBottom - this.bounds[1];
        if (this.horizontalAnchor == null) {
            this.bounds[0] = this.getBounds()[0];
            this.bounds[2] = this.getBounds()[2];
        }

        if (this.verticalAnchor == null) {
            this.bounds[1] = this.getBounds()[1];
            this.bounds[3] = this.getBounds()[3];
        }

        this.anchoredPosition[0] = this.position[0];
        this.anchoredPosition[1] = this.position[1];
    }

    boolean canTick(byte frame) {
        if ((this.flags & 64) == 0) {
            return false;
        }
        return true;
    }

    /**
     * The listener field is cleared first, so callers pass the old listener in; it hears
     * onSpriteFinished only after the anchors are detached and bit 64 is cleared, so tick and
     * paintIfVisible return false unless bit 64 is set again.
     */
    void detachListener(SpriteListener detached) {
        this.listener = null;
        if (this.horizontalAnchor != null) {
            this.horizontalAnchor.detach();
            this.horizontalAnchor = null;
        }

        if (this.verticalAnchor != null) {
            this.verticalAnchor.detach();
            this.verticalAnchor = null;
        }

        this.flags &= -65;
        if (detached != null) {
            detached.onSpriteFinished(this);
        }
    }

    /**
     * Uses the animation's default bounds offset by position, or animation.bounds when there are
     * none; the returned array is reused and overwritten by the next call.
     */
    public int[] getBounds() {
        int[] defaults;
        if ((defaults = this.animation.getDefaultBounds()) == null) {
            return this.getAnimationBounds();
        } else {
            this.boundsCache[0] = defaults[0] + this.position[0];
            this.boundsCache[1] = defaults[1] + this.position[1];
            this.boundsCache[2] = defaults[2];
            this.boundsCache[3] = defaults[3];
            return this.boundsCache;
        }
    }

    public int getRight() {
        return this.getBounds()[0] + this.getBounds()[2];
    }

    public int getBottom() {
        return this.getBounds()[1] + this.getBounds()[3];
    }

    /**
     * Sets the y mode to remove the sprite once y leaves clipRect's top and bottom; setMoveLimits
     * fills this same array.
     */
    public void removeOutsideLimits() {
        if (this.clipRect == null) {
            this.clipRect = new int[4];
        }

        this.state[1] = 19;
    }

    public int[] getAnimationBounds() {
        int[] layoutBounds = this.animation.bounds;
        this.layoutBoundsCache[0] = layoutBounds[0] + this.position[0];
        this.layoutBoundsCache[1] = layoutBounds[1] + this.position[1];
        this.layoutBoundsCache[2] = layoutBounds[2];
        this.layoutBoundsCache[3] = layoutBounds[3];
        return this.layoutBoundsCache;
    }

    /**
     * Turns bit 1 on, stops blinking and sets bit 4096; makeInvisible reverses each step.
     */
    public void makeVisible() {
        this.flags |= 1;
        this.state[3] = 0;
        this.flags |= 4096;
    }

    /**
     * delay is cast to a byte, so only 1 to 127 make the sprite blink; the counter restarts and
     * the sprite starts visible.
     */
    public void setBlinkDelay(int delay) {
        this.state[2] = 0;
        this.state[3] = (byte) delay;
        this.flags |= 1;
    }

    public void makeInvisible() {
        this.flags &= -2;
        this.state[3] = 0;
        this.flags &= -4097;
    }

    public void kill() {
        this.detachListener(this.listener);
        this.flags |= 1024;
    }

    public void onKey(int keyCode) {
    }

    /**
     * Zero is stored as 1 so the sprite expires on the next tick; a negative value never counts
     * down.
     */
    public void setLifetime(short ticks) {
        if (ticks == 0) {
            this.timers[0] = 1;
        } else {
            this.timers[0] = ticks;
        }

    }

    /**
     * Fires onSpriteEvent once with code after the given number of ticks, only while a listener is
     * set; ticks is cast to a short.
     */
    public void setListenerTimer(int ticks, byte code) {
        this.timers[1] = (short) ticks;
        this.state[6] = code;
    }
}
