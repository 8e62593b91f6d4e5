/**
 * Stores one layout anchor for a sprite: five integer edges addressed by index (0 left, 1 top, 2
 * spacing, 3 right, 4 bottom) plus the anchor type, readable as index 5. Sprite calls apply when
 * the anchor is installed and on each tick while that axis's flag is set, and subclasses move the
 * owner there. Writing edge 0 or 1 makes the owner rerun layoutAnchors; the other indexes only
 * store the value.
 */
public abstract class Anchor {
    protected Sprite owner;
    protected int rightEdge;
    protected int topEdge;
    protected int leftEdge;
    protected int spacing = 18;
    protected int bottomEdge;
    protected int anchorType = 0x11;

    public Anchor(Sprite owner, int anchorType) {
        this.owner = owner;
        this.anchorType = anchorType;
        // Type 0x0f seeds both edges from the owner's x and 0x10 from its y, so those two types
        // need a non-null owner; other types get top -1073741824 and left Integer.MAX_VALUE. These
        // calls dispatch to a subclass's setEdge, which runs before that subclass's field
        // initializers.
        switch (anchorType) {
            case 0x0f:
                this.setEdge(1, this.owner.position[0]);
                this.setEdge(0, this.owner.position[0]);
                break;
            case 0x10:
                this.setEdge(1, this.owner.position[1]);
                this.setEdge(0, this.owner.position[1]);
                break;
            default:
                this.setEdge(1, -1073741824);
                this.setEdge(0, 0x7FFFFFFF);
                break;
        }
    }

    public boolean setEdge(int where, int value) {
        switch (where) {
            case 0:
                this.leftEdge = value;
                if (owner != null) {
                    owner.layoutAnchors();
                }
                return true;
            case 1:
                this.topEdge = value;
                if (owner != null) {
                    owner.layoutAnchors();
                }
                return true;
            case 2:
                this.spacing = value;
                return true;
            case 3:
                this.rightEdge = value;
                return true;
            case 4:
                this.bottomEdge = value;
                return true;
            default:
                return false;
        }
    }

    public int getEdge(int index) {
        switch (index) {
            case 0:
                return this.leftEdge;
            case 1:
                return this.topEdge;
            case 2:
                return this.spacing;
            case 3:
                return this.rightEdge;
            case 4:
                return this.bottomEdge;
            case 5:
                return this.anchorType;
            default:
                return -1;
        }
    }

    public abstract void apply();

    /**
     * Returns true when the owner has no listener; ScrollAnchor ends its step early on a false
     * answer.
     */
    protected final boolean notifyListener(int event) {
        return this.owner.listener != null ? this.owner.listener.onAnchorEvent(this.owner, this.anchorType, event) : true;
    }

    public final void detach() {
        this.owner = null;
    }

    public final boolean isAttached() {
        return this.owner != null;
    }

    /**
     * Resets spacing to 18 but keeps the stored edges; subclasses override this to reset their own
     * state.
     */
    public void attach(Sprite sprite, int anchorType) {
        this.owner = sprite;
        this.anchorType = anchorType;
        this.spacing = 18;
    }
}
