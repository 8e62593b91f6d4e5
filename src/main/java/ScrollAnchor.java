/**
 * Moves its owner's y toward larger values with a bouncing motion kept in GameCanvas fixed-point:
 * each apply adds velocity to position and acceleration to velocity, clamps speed and writes the
 * rounded pixel y back. Crossing target while moving down reflects the velocity with damping,
 * counts a bounce and reports event 8; once damping uses up the incoming speed it snaps onto
 * target, reports event 9 and stops. Edge 2 is the run switch (90800 stopped, 90801 running, 90803
 * restarts), and physics parameters go through getEdge and setEdge under large index codes.
 */
public final class ScrollAnchor extends Anchor {
    private int velocity;
    private int bounceCount;
    private int position;
    private int acceleration;
    private int damping;
    private int maxSpeed;
    private int target;
    private int maxBounces;
    private int lastY;
    private int pendingImpulse = 0;

    public ScrollAnchor(Sprite sprite) {
        super(sprite, 16);
        // The super constructor seeds edges 0 and 1 from the owner's y; attach then sets the
        // physics defaults.
        this.attach(sprite, 16);
    }

    public final void attach(Sprite sprite, int anchorType) {
        super.attach(sprite, anchorType);
        this.acceleration = GameCanvas.fixedHalfOne;
        this.damping = 409;
        this.maxSpeed = GameCanvas.intToFixed(10);
        // target Integer.MAX_VALUE means no floor and maxBounces 127 means unlimited in apply;
        // lastY Integer.MAX_VALUE makes the first apply resync position from the owner.
        this.target = Integer.MAX_VALUE;
        this.maxBounces = 127;
        this.lastY = Integer.MAX_VALUE;
        this.bounceCount = 0;
        // These go through this class's setEdge: index 3 zeroes velocity, and 90801 marks the
        // motion as running.
        this.setEdge(3, 0);
        this.setEdge(2, 90801);
        // Mirrors target into the left edge in pixels, which reruns the owner's layoutAnchors.
        super.setEdge(0, GameCanvas.fixedToInt(this.target));
        this.position = GameCanvas.intToFixed(this.owner.position[1]);
    }

    public final void apply() {
        if (this.spacing == 90800) {
            return;
        }

        // the owner was moved from outside since the last step
        if (this.owner.position[1] != this.lastY) {
            this.position = GameCanvas.intToFixed(this.owner.position[1]);
        }

        // During the step lastY holds the fixed-point start position; it is reset to pixels at the
        // end to match the check above.
        this.lastY = this.position;
        int startVelocity = this.velocity;
        // A non-zero pendingImpulse smaller in magnitude than velocity caps this step, added as is
        // when velocity is positive and negated otherwise, e.g. velocity 5 pixels and impulse 2
        // pixels move 2.
        if (this.pendingImpulse == 0 || Math.abs(this.pendingImpulse) > Math.abs(this.velocity)) {
            this.position += this.velocity;
        } else {
            this.position += this.velocity > 0 ? this.pendingImpulse : -this.pendingImpulse;
        }

        if (this.position >= this.target && this.velocity > 0) {
            if (this.bounceCount < this.maxBounces || this.maxBounces == 127) {
                int overshoot = this.position - this.target;
                int ratio = this.target - this.lastY;
                // ratio is the part of the step taken before reaching target, e.g. starting 10
                // pixels above with velocity 20 pixels gives one half; acceleration for that part
                // is added before the reflection, damping removed, then a full acceleration plus
                // the remaining part after it.
                ratio = startVelocity != 0 ? GameCanvas.fixedDiv(ratio, startVelocity) : GameCanvas.fixedOne;
                int gain = Math.abs(GameCanvas.fixedMul(this.acceleration, ratio));
                this.velocity += gain;
                this.velocity -= this.damping;
                if (this.velocity <= 0 && !this.snapTo(this.target)) {
                    return;
                }

                this.velocity = -this.velocity;
                this.velocity += this.acceleration;

                if (ratio != GameCanvas.fixedOne) {
                    int remainderGain;
                    remainderGain = Math.abs(GameCanvas.fixedMul(this.acceleration, GameCanvas.fixedOne - ratio));
                    this.velocity += remainderGain;
                }

                // Skipped after a snap, which leaves position on target; otherwise the overshoot
                // is mirrored above target.
                if (this.getEdge(2) != 90800) {
                    this.position = this.target - overshoot;
                    if (!this.notifyListener(8)) {
                        return;
                    }
                }

                ++this.bounceCount;
            } else if (this.getEdge(4) == 9) {
                if (!this.snapTo(this.target)) {
                    return;
                }
            } else if (!this.notifyListener(10)) {
                return;
            }
        } else {
            int priorVelocity = this.velocity;
            this.velocity += this.acceleration;
            // With bottom edge 20, the top of an upward arc reports event 20, and an accepting
            // listener freezes the motion by zeroing velocity and acceleration.
            if (this.getEdge(4) == 20 && priorVelocity < 0 && this.velocity >= 0) {
                if (this.notifyListener(20)) {
                    this.velocity = 0;
                    this.acceleration = 0;
                }
            }
        }

        if (this.velocity <= -this.maxSpeed) {
            this.velocity = -this.maxSpeed;
        } else if (this.velocity > this.maxSpeed) {
            this.velocity = this.maxSpeed;
        }

        this.owner.position[1] = GameCanvas.fixedToRoundedInt(this.position);
        this.lastY = this.owner.position[1];
    }

    /**
     * setEdge(2, 90800) falls through to Anchor's spacing, so later apply calls return at once;
     * the result is the listener's answer.
     */
    private final boolean snapTo(int pos) {
        this.velocity = 0;
        this.position = pos;
        this.setEdge(2, 90800);
        return this.notifyListener(9);
    }

    /**
     * Index 3 reports velocity in whole pixels instead of the right edge; other unlisted indexes,
     * such as 2 for the run state, come from Anchor.
     */
    public final int getEdge(int index) {
        switch (index) {
            case 3:
                return GameCanvas.fixedToInt(this.velocity);
            case 10220220:
                return this.velocity;
            case 21100210:
                return this.acceleration;
            case 21100211:
                return this.damping;
            case 21100212:
                return this.maxSpeed;
            case 21100213:
                return this.target;
            case 21100214:
                return this.maxBounces;
            case 21100216:
                return this.position;
            default:
                return super.getEdge(index);
        }
    }

    public final boolean setEdge(int index, int value) {
        switch (index) {
            case 2:
                if (value == 90803) {
                    this.spacing = 90801;
                    this.bounceCount = 0;
                    return true;
                }

                return super.setEdge(index, value);
            case 3:
                this.velocity = GameCanvas.intToFixed(value);
                return true;
            case 10220220:
                this.velocity = value;
                return true;
            case 18101001:
                this.pendingImpulse = GameCanvas.intToFixed(value);
                return true;
            case 21100210:
                this.acceleration = value;
                return true;
            case 21100211:
                this.damping = value;
                return true;
            case 21100212:
                // Kept as a magnitude so the symmetric clamp in apply works.
                this.maxSpeed = Math.abs(value);
                return true;
            case 21100213:
                this.target = value;
                super.setEdge(0, GameCanvas.fixedToInt(this.target));
                return true;
            case 21100214:
                this.maxBounces = value;
                return true;
            // A raw position is replaced on the next apply if the owner's y no longer matches
            // lastY.
            case 21100216:
                this.position = value;
                return true;
            default:
                return super.setEdge(index, value);
        }
    }
}
