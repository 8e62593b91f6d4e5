/**
 * Abstract widget group that leaves showing, hiding, pausing, scoring, press and release handling
 * and quit confirmation to subclasses; it adds no state of its own.
 */
public abstract class Component extends WidgetGroup {
    public Component() {
    }
    
    /**
     * Places the group at 0, 0 with the given size.
     */
    public Component(int width, int height) {
        super(0, 0, width, height);
    }
    
    public abstract void show();
    
    public abstract void continueGame();
    
    public abstract void hide();
    
    public abstract void setPaused(boolean paused);
    
    public abstract boolean canPause();
    
    public abstract int getScore();
    
    public abstract void onPress();
    
    public abstract void onRelease();
    
    public abstract void resumeMusic();
    
    public abstract boolean confirmQuit();
}
