import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements an animation made of a sequence of frames.
 */
public final class Animation {
    int[] bounds = new int[4];
    /**
     * One empty frame is shared by every animation made with the no-argument constructor.
     */
    private static Renderable emptyFrame = new RectShape();
    private int frameIndex = 0;
    private int lastFrame = -1;
    private int sequenceIndex = 0;
    private int[] sequence;
    boolean paused = false;
    private transient int loopCount = 0;
    /**
     * Number of updates that the current frame should appear in
     */
    private int frameDelay = 1;
    /**
     * 0 loops, 1 ping-pongs, 2 follows the sequence array.
     */
    private int playMode = 0;
    /**
     * 65535 means loop forever.
     */
    private transient int maxLoops = 65535;
    /**
     * 3 plays forward and 4 plays backward in ping-pong mode.
     */
    private transient int pingPongDir = 3;
    private transient int tickCount = 0;
    private transient boolean enabled = true;
    Animation nextAnimation = null;
    /**
     * Sequence of frames
     */
    private Renderable[] frames = new Renderable[0];
    private transient int lastTick;
    /**
     * Becomes false once the animation has stopped after its last loop.
     */
    private boolean running = true;
    private int[] defaultBounds;
    
    static Animation EMPTY;
    
    static {
        int[] zeros = { 0, 0, 0, 0 };
        EMPTY = new Animation();
    }
    
    /**
     * Creates an animation with a single empty frame.
     */
    public Animation() {
        this(emptyFrame);
    }
    
    /**
     * Creates a new animation whose single frame shows the specified image.
     *
     * @param im Image to show
     */
    public Animation(Image im) {
        this(new ImageSprite(im));
    }
    
    /**
     * Creates a new animation for the specified image, frame width and height.
     * The frames run along the rows of the image.
     *
     * @param image Image that contains the animation frames
     * @param baseX Integer x-offset in pixels into the image for the start of the frame sequence
     * @param baseY Integer y-offset for the frame sequence
     * @param animWidth Integer width of each frame in the animation, in pixels
     * @param animHeight Integer height of each frame in the animation, in pixels
     * @param frames Integer number of frames in the animation
     */
    public Animation(Image image, int baseX, int baseY, int animWidth, int animHeight, int frames) {
        this(image, baseX, baseY, animWidth, animHeight, frames, 15, 127);
    }
    
    /**
     * Creates a new animation for the specified image, frame width and height,
     * direction, and size in frames.
     *
     * @param image Image that contains the animation frames
     * @param baseX Integer x-offset in pixels into the image for the start of the frame sequence
     * @param baseY Integer y-offset for the frame sequence
     * @param animWidth Integer width of each frame in the animation, in pixels
     * @param animHeight Integer height of each frame in the animation, in pixels
     * @param frames Integer number of frames in the animation
     * @param animDirection 15 for frames along rows, 16 for frames down columns
     * @param wrapAt after this number of frames, wrap around to the next row or column (127 for no wrapping)
     */
    public Animation(Image image, int baseX, int baseY, int animWidth, int animHeight, int frames, int animDirection, int wrapAt) {
        // The starting offsets are kept so each wrap returns to the first column or row.
        int rotX = baseX;
        int rotY = baseY;
        for(int i = 0; i < frames; i++) {
            // check whether we should wrap to the next line (after wrapAt frames)
            if((wrapAt != 127) && i > 0 && (i % wrapAt == 0)) {
                switch(animDirection) {
                    case 15:
                        baseX = rotX;
                        baseY += animHeight;
                        break;
                    case 16:
                        baseY = rotY;
                        baseX += animWidth;
                        break;
                    default:
                        break;
                }
            }
            int[] frameRect;
            {
                frameRect = GameCanvas.makeRect(baseX, baseY, animWidth, animHeight);
            }
            addFrame(new ImageSprite(0, 0, image, frameRect));
            switch(animDirection) {
                case 15: baseX += animWidth; break;
                case 16: baseY += animHeight; break;
                default: break;
            }
        }
    }
    
    /**
     * Creates a new animation with the specified frame.
     *
     * @param frame the first frame of the animation
     */
    public Animation(Renderable frame) {
        addFrame(frame);
        computeBounds();
        restoreBounds();
    }
    
    /**
     * Creates an animation without frames.
     * The byte parameter only tells this constructor apart from the others.
     *
     * @param animXform not used
     */
    public Animation(byte animXform) {
        // No frames are added, so the default bounds are all zero and the bounds stay zero.
        computeBounds();
    }
    
    public final boolean paint(Graphics g, int xPos, int yPos) {
        // A frame index of 65535 marks an animation that has finished its last loop, so paint
        // returns false and draws nothing.
        if(frameIndex == 65535) return false;
        // A disabled or frameless animation draws nothing but still reports true, because it has
        // not finished.
        if(!enabled || frames.length == 0) return true;
        boolean value = frames[frameIndex].paint(g, xPos, yPos);
        return value;
    }
    
    /**
     * Pauses the animation on the current frame.
     */
    public final void pause() {
        paused = true;
    }
    
    /**
     * Returns the animation frame at the specified index
     */
    public final Renderable getFrame(int i) {
        return frames[i];
    }
    
    /**
     * If this animation is paused, then it is resumed.
     */
    public final void resume() {
        paused = false;
    }
    
    /**
     * Switches the animation to ping-pong playback.
     *
     * @param playMode not used
     */
    public final void setPlayMode(int playMode) {
        this.playMode = 1;
    }
    
    /**
     * Gets the current frame of the animation.
     *
     * @return the index of the current frame
     */
    public final int getFrameIndex() {
        return frameIndex;
    }
    
    /**
     * Gets the current frame of the animation.
     *
     * @return the current animation frame, or null if the index is out of range
     */
    public final Renderable getCurrentFrame() {
        if(frames == null || frameIndex >= frames.length || frameIndex < 0)
            return null;
        return frames[frameIndex];
    }
    
    /**
     * Sets the current frame of the animation.
     *
     * @param index the index of the new frame
     */
    public final void setFrameIndex(int index) {
        // An out-of-range index leaves the frame unchanged, but the delay counter is reset anyway.
        if(index >= 0 && index <= frames.length - 1)
            frameIndex = index;
        tickCount = 0;
    }
    
    /**
     * Adds a new frame to the list of frames.
     * @param newFrame Renderable
     */
    public final void addFrame(Renderable newFrame) {
        // The array grows by exactly one on each add, so building n frames copies on the order of
        // n squared references.
        Renderable[] resultArray = new Renderable[frames.length + 1];
        System.arraycopy(this.frames, 0, resultArray, 0, this.frames.length);
        resultArray[this.frames.length] = newFrame;
        this.frames = resultArray;
        updateState();
    }
    
    /**
     * Update state information.
     * Takes place whenever the frame set changes.
     */
    private final void updateState() {
        computeBounds();
        restoreBounds();
        // A single frame starts paused and more frames unpause, so adding a frame undoes an
        // earlier pause().
        if(frames.length == 1) {
            paused = true;
        } else {
            paused = false;
        }
    }
    
    /**
     * Resets the animation by setting the frame index, sequence index and loop count
     * to 0.
     */
    public final void reset() {
        this.frameIndex = 0;
        this.sequenceIndex = 0;
        this.loopCount = 0;
    }
    
    /**
     * Clears the animation to play after this one; the argument is not used.
     */
    public final void setNextAnimation(Animation next) {
        nextAnimation = null;
    }
    
    final boolean tick(int currentTick) {
        // Frames advance only while GameCanvas.frameCounter is 0, and only once per distinct tick
        // value; a repeated tick is ignored.
        if(!running || GameCanvas.frameCounter != 0 || lastTick == currentTick) return running;
        lastTick = currentTick;
        // With frameDelay 3 the frame changes on every third accepted tick; a delay of 1 or less
        // changes it on every one.
        if(++tickCount < frameDelay) return true;
        tickCount = 0;
        int maxFrameIndex = frames.length-1;
        // A lastFrame of -1 plays every frame; a value of 0 or more caps the highest index played.
        if(lastFrame >= 0) maxFrameIndex = lastFrame;
        
        switch(playMode) {
            case 0:
                frameIndex++;
                if(frameIndex > maxFrameIndex) {
                    // loop count is always increased, even if infinite
                    frameIndex = 0;
                    // The loop count grows even when maxLoops is 65535, but 65535 never stops
                    // playback.
                    if((++loopCount >= maxLoops) && maxLoops != 65535) {
                        // stop after the last loop
                        frameIndex = 65535;
                        running = false;
                        return false;
                    }
                }
                break;
            case 1:
                switch(pingPongDir) {
                    case 3:
                        if(frameIndex >= maxFrameIndex) {
                            // Ping-pong with 4 frames plays 0,1,2,3,2,1,0,1,... and the turn at
                            // the end skips repeating the last frame.
                            frameIndex = (frames.length - 2) > 0 ? frames.length - 2 : 0;
                            pingPongDir = 4;
                        } else {
                            frameIndex++;
                        }
                        break;
                    case 4:
                        if(frameIndex <= 0) {
                            // A loop counts only when the backward pass reaches frame 0; a single
                            // frame stays at 0.
                            frameIndex = (maxFrameIndex+1) >= 2 ? 1 : 0;
                            pingPongDir = 3;
                            if((++loopCount >= maxLoops) && maxLoops != 65535) {
                                frameIndex = 65535;
                                running = false;
                                return false;
                            }
                        } else {
                            frameIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                sequenceIndex++;
                // Mode 2 needs a non-null sequence; each entry is a frame index and is used
                // without a range check.
                if(sequenceIndex >= sequence.length) {
                    sequenceIndex = 0;
                    if((++loopCount >= maxLoops) && maxLoops != 65535) {
                        frameIndex = 65535;
                        running = false;
                        return false;
                    }
                }
                frameIndex = sequence[sequenceIndex];
                break;
            default:
                break;
        }
        return true;
    }
    
    /**
     * Gets the set of frames that make up this animation.
     * @return the set of frames
     */
    public final Renderable[] getFrames() {
        return frames;
    }
    
    /**
     * Sets the frames that make up this animation.
     * @param newFrames the frames to use
     */
    public final void setFrames(Renderable[] newFrames) {
        frameIndex = 0;
        // The given array is kept, not copied, and a null array fails in computeBounds.
        frames = newFrames;
        updateState();
    }
    
    /**
     * Sets the maximum number of times to play the sequence (number of loops
     * for the whole animation).  The sequence is run through infinitely by default.
     *
     * @param maxLoop after loops is reached, the animation is considered done
     */
    public final void setMaxLoops(int maxLoop) {
        this.maxLoops = maxLoop;
        loopCount = 0;
        if(frameIndex > frames.length - 1 || frameIndex < 0) {
            pingPongDir = 3;
            frameIndex = 0;
        }
        
        // A single-frame animation is unpaused here so it can still count loops.
        if(frames.length == 1) paused = false;
    }
    
    /**
     * Sets the number of updates for which each frame is displayed.
     */
    public final void setFrameDelay(int newDelay) {
        frameDelay = newDelay;
    }
    
    /**
     * Sets the bounds of the animation (relative to its position).
     * @param bounds1 an array with 4 integers [x, y, width, height]
     */
    public final void setBounds(int[] bounds1) {
        // The values are copied, so later changes to the caller's array have no effect; it needs
        // at least 4 elements.
        System.arraycopy(bounds1, 0, bounds, 0, 4);
    }
    
    /**
     * If the bounds have no width and height, they are reset to the default bounds.
     */
    public final void restoreBounds() {
        // Bounds are refilled only when both width and height are 0, so bounds that were set
        // explicitly survive frame changes.
        if(bounds[2] != 0 || bounds[3] != 0) return;
        System.arraycopy(getDefaultBounds(), 0, bounds, 0, 4);
    }
    
    /**
     * Gets the default bounds of the animation (relative to its position),
     * the box around all of its frames.
     * @return an array with 4 integers [x, y, width, height]
     */
    public final int[] getDefaultBounds() {
        if(defaultBounds == null) return null;
        return defaultBounds;
    }
    
    public final void setDefaultBounds(int[] defaultBounds1) {
        // The default bounds array must already exist; computeBounds creates it.
        defaultBounds[0] = defaultBounds1[0];
        defaultBounds[1] = defaultBounds1[1];
        defaultBounds[2] = defaultBounds1[2];
        defaultBounds[3] = defaultBounds1[3];
    }
    
    /**
     * Recalculates the default bounds of this animation.
     * This should only be run if the frames have actually changed.
     */
    public final void recalculateBounds() {
        computeBounds();
    }
    
    /**
     * Recalculates the default bounds of this animation.
     * This should only be run if the frames have actually changed.
     */
    private final void computeBounds() {
        if(defaultBounds == null) defaultBounds = new int[4];
        if(frames.length == 0) {
            defaultBounds[0] = 0;
            defaultBounds[1] = 0;
            defaultBounds[2] = 0;
            defaultBounds[3] = 0;
            return;
        }
        int[] newBounds;
        // When the first frame has no bounds, the previous default bounds are kept.
        if((newBounds = frames[0].getBounds()) == null) return;
        
        defaultBounds[0] = newBounds[0];
        defaultBounds[1] = newBounds[1];
        defaultBounds[2] = newBounds[2];
        defaultBounds[3] = newBounds[3];
        
        // grow the bounds to take in every frame
        for(int i = 1; i < frames.length; i++) {
            // With defaults [0,0,10,10] and a frame at [-2,3,5,20], the left edge moves to -2 with
            // width 12, and the height grows to 3+20-0 = 23.
            if((newBounds = frames[i].getBounds())[0] < defaultBounds[0]) {
                defaultBounds[2] += (defaultBounds[0] - newBounds[0]);
                defaultBounds[0] = newBounds[0];
            }
            if(newBounds[1] < defaultBounds[1]) {
                defaultBounds[3] += (defaultBounds[1] - newBounds[1]);
                defaultBounds[1] = newBounds[1];
            }
            if((newBounds[0] + newBounds[2]) - defaultBounds[0] > defaultBounds[2])
                defaultBounds[2] = (newBounds[0] + newBounds[2]) - defaultBounds[0];
            if(newBounds[1] + newBounds[3] - defaultBounds[1] > defaultBounds[3])
                defaultBounds[3] = (newBounds[1] + newBounds[3]) - defaultBounds[1];
        }
    }
    
    /**
     * Clears all frames of the animation.
     * The shared EMPTY animation is left unchanged.
     */
    public final void clearFrames() {
        // EMPTY is shared, so clearing it would affect every holder.
        if(this == EMPTY) return;
        // getFrames returns this same array, so anyone holding it sees the slots cleared.
        for(int i = 0; i < frames.length; i++) frames[i] = null;
        
        frames = new Renderable[0];
        computeBounds();
        updateState();
    }
    
    /**
     * Clones this animation by creating a new animation and giving it the same
     * frames, timing, state, and frame order.
     */
    public final Animation copy() {
        Animation newAnim = new Animation();
        // The array is new, but the frame objects are shared with this animation.
        Renderable[] newFrames = new Renderable[frames.length];
        System.arraycopy(frames, 0, newFrames, 0, frames.length);
        newAnim.setFrames(newFrames);
        newAnim.frameDelay = frameDelay;
        newAnim.playMode = playMode;
        // setMaxLoops also resets the loop count of the copy.
        newAnim.setMaxLoops(maxLoops);
        newAnim.nextAnimation = nextAnimation;
        // setFrameIndex also resets the delay counter, so the copy waits a full delay before
        // moving.
        newAnim.setFrameIndex(frameIndex);
        newAnim.setBounds(bounds);
        
        if(sequence != null) {
            newAnim.sequence = sequence;
            // Index -1 makes the first tick land on entry 0, while frameIndex already shows
            // sequence[0].
            newAnim.sequenceIndex = -1;
            newAnim.playMode = 2;
            newAnim.frameIndex = sequence[0];
        }
        
        // The pause state is copied last because setFrames and setMaxLoops change it.
        if(paused) {
            newAnim.paused = true;
        } else {
            newAnim.paused = false;
        }
        
        return newAnim;
    }
}
