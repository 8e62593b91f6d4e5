public abstract class Component extends WidgetGroup {
    public Component() {
    }
    
    public Component(int width, int height) {
        super(0, 0, width, height);
    }
    
    public abstract void show();
    
    public abstract void continueGame();
    
    public abstract void hide();
    
    public abstract void setEnabled(boolean enabled);
    
    public abstract boolean isEnabled();
    
    public abstract int getState();
    
    public abstract void onPress();
    
    public abstract void onRelease();
    
    public abstract void onTick();
    
    public abstract boolean isSelectable();
}
