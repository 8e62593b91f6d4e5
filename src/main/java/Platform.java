import javax.microedition.lcdui.Canvas;

public interface Platform {
    int decode(byte[] data);

    void setSize(int width, int height);

    void reset();

    void setCanvas(Canvas canvas);

    int getLevel();

    void setVolume(int level);

    void setDelay(int delay);

    int getState();
}
