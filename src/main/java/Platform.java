/*
 * Playback backend contract: addClip registers raw data and returns the id that play takes with a
 * loop count.
 */
import javax.microedition.lcdui.Canvas;

public interface Platform {
    int addClip(byte[] data);

    void play(int clip, int loopCount);

    void reset();

    void setCanvas(Canvas canvas);

    int getMaxPlayers();

    void setVolume(int volume);

    void setDelay(int delay);

    int getPlayerCount();
}
