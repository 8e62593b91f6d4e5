import java.util.TimerTask;

/**
 * A TimerTask that wakes up a thread waiting on the canvas.
 */
public final class NotifyTask extends TimerTask {
    /**
     * The canvas.
     */
    private GameCanvas canvas;

    /**
     * Create with a callback canvas.
     *
     * @param canvas the canvas.
     */
    public NotifyTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Lock the canvas
        synchronized(this.canvas) {
            // Notify it
            canvas.notify();
        }
    }
}
