/*
 * Pairs a frame of the scene's shared block animation with a number label rendered once into an
 * image borrowed from the scene's pool, and moves the piece toward a target in fixed point steps.
 * paint draws the label image over the frame, and kill hands the image back. moveTo sets a target
 * and a constant per-update step, canUpdate advances along it and calls the scene's ballArrived on
 * arrival, and setPosition jumps there with no motion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingSprite extends Sprite {

        private BingoBlastCanvas scene;
        int level;
        private String text;
        int kind;

        //  movement
        private int[] fixedPosition;
        /**
         * Fixed point position, per-update step and destination; a zero step on both axes means
         * the piece is idle, and target is zeroed while idle.
         */
        private int[] speed;
        private int[] target;
        boolean fromQueue, transparent;

        private Image image;
        /**
         * One label shared by all instances, created on the first labelled construction and
         * retargeted with setText before each render; its result is kept in each piece's own
         * image.
         */
        private static TextLabel sharedLabel;

        /**
         * @param layer riferimento allo stato
         * @param kind particella
         * @param level tier
         */
        public MovingSprite(BingoBlastCanvas layer, int kind, int level) {
                super(layer.blockAnimation);
                this.scene = layer;
                this.kind = kind;
                this.level = level;
                text = String.valueOf(level);
                fixedPosition = new int[2];
                speed = new int[2];
                target = new int[2];
                timers[2] = 2;
                setFlag(256, false);

                switch (kind) {
                        case 6:
                        case 7:
                        case 8: {
                                transparent = true;
                                break;
                        }
                        default:
                                break;
                }

                // A negative level gets no label image, so paint skips the label.
                if (level >= 0) {

                        if (sharedLabel == null) {
                                sharedLabel = new TextLabel(scene.titleFont, scene.titleFontStyle, text, null);
                        }
                        sharedLabel.setText(text);
                        // immagine
                        image = scene.borrowImage();
                        Graphics g = image.getGraphics();
                        // disegna il pulsante e l'etichetta nell'immagine
                        scene.blockAnimation.setFrameIndex(kind);
                        scene.blockAnimation.paint(g, BingoBlastCanvas.pooledImageWidth / 2, BingoBlastCanvas.pooledImageHeight / 2);
                        sharedLabel.paint(g, BingoBlastCanvas.pooledImageWidth / 2, 0);
                }
        }

        public final boolean canUpdate() {
                // movimento
                if (speed[0] != 0 || speed[1] != 0) {
                        fixedPosition[0] += speed[0];
                        fixedPosition[1] += speed[1];
                        // Any moving axis that meets or passes its target ends the move for both
                        // axes.
                        if ((speed[0] > 0 && fixedPosition[0] >= target[0])
                                || (speed[1] > 0 && fixedPosition[1] >= target[1])
                                || (speed[0] < 0 && fixedPosition[0] <= target[0])
                                || (speed[1] < 0 && fixedPosition[1] <= target[1])) {
                                // Position must take the target before resetMotion, which rebuilds
                                // fixedPosition from position and zeroes target; the lines below
                                // then copy that snapped value back, so the piece lands exactly on
                                // the target.
                                position[0] = GameCanvas.fixedToInt(target[0]);
                                position[1] = GameCanvas.fixedToInt(target[1]);
                                resetMotion();
                                scene.ballArrived();
                        }
                        position[0] = GameCanvas.fixedToInt(fixedPosition[0]);
                        position[1] = GameCanvas.fixedToInt(fixedPosition[1]);
                }

                return true;
        }

        public final boolean paint(int x, int y, Graphics g) {
                // The animation is shared by every piece, so its frame is reselected just before
                // painting.
                scene.blockAnimation.setFrameIndex(kind);
                boolean b = super.paint(x, y, g);
                if (level >= 0 && (!transparent || scene.blinkOn)) {
                        g.drawImage(image, x + BingoBlastCanvas.ballLabelOffsetX, getBounds()[1] + BingoBlastCanvas.ballLabelOffsetY, Graphics.HCENTER | Graphics.TOP);
                }
                return b;
        }

        /**
         * @param p posizione
         */
        public final void setPosition(int[] p) {
                // Cancels any move in progress so canUpdate does not overwrite the new position.
                resetMotion();
                position[0] = p[0];
                position[1] = p[1];
        }

        /**
         * @param p posizione
         */
        public final void moveTo(int[] p) {
                // fixedpoint
                fixedPosition[0] = GameCanvas.intToFixed(position[0]);
                fixedPosition[1] = GameCanvas.intToFixed(position[1]);
                target[0] = GameCanvas.intToFixed(p[0]);
                target[1] = GameCanvas.intToFixed(p[1]);
                // vettore di posizione/destinazione
                int[] vector = GameCanvas.subtractArrays(target, fixedPosition);
                // rallentare
                speed[0] = GameCanvas.fixedDiv(vector[0], BingoBlastCanvas.FIXED_FOUR);
                // Each axis steps by its displacement divided by FIXED_FOUR, and the step stays
                // constant until arrival, so longer moves take larger steps rather than more of
                // them.
                speed[1] = GameCanvas.fixedDiv(vector[1], BingoBlastCanvas.FIXED_FOUR);
                // With zero displacement both steps are zero and canUpdate would never report
                // arrival, so arrival is signalled here at once.
                if (position[0] == p[0] && position[1] == p[1]) {
                        // gia
                        resetMotion();
                        scene.ballArrived();
                }
        }

        private void resetMotion() {
                fixedPosition[0] = GameCanvas.intToFixed(position[0]);
                fixedPosition[1] = GameCanvas.intToFixed(position[1]);
                target[0] = 0;
                target[1] = 0;
                speed[0] = 0;
                speed[1] = 0;
        }

        public final void kill() {
                super.kill();
                // Gives back the image borrowed from the scene's pool in the constructor.
                scene.returnImage(image);
        }

        public final void draw() {
                if (scene.overlapsObstacle(this)) {
                        return;
                }
                // Visibility is switched on only for this one paint into the scene's board
                // graphics.
                makeVisible();
                paintIfVisible(0, 0, scene.boardGraphics);
                makeInvisible();
        }
}
