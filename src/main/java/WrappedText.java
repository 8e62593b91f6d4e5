/*
 * Draws a string with a Font either as a single line or, once wrap gets a finite width, as a stack
 * of child WrappedText lines centred vertically on the anchor. measure reads the font metrics,
 * computes the horizontal offset for the alignment and the bounds box, then runs wrap again with
 * the stored width, so setFont rebuilds any wrapped lines. paint draws the string itself when
 * there are no lines and otherwise hands off to each child. setColor and applyShift push colour
 * and shift down to the children.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
        * Testo disposto su una o più righe
        */
public final class WrappedText implements Renderable {

        /*
        |-- width --|
                      ^
        *----*--*   .
                | '---*-- ascent (right align reference)
                *      | .
    baseline -- *------'
            | v '------- descent
        *--*--*
        */

        private String text;
        /**
         * A wrapWidth of Integer.MAX_VALUE means no wrapping; offsetX and offsetY move the drawn
         * string away from the anchor.
         */
        private int wrapWidth, offsetX, offsetY, width;
        private int[] shift;

        /** Posizione dell'ascensione relativa a 0 */
        private int baseline = 0;
        /**Posizione della discesa relativa a baseline */
        private int descent = 0;
        /**Confini */
        private int[] bounds;

        /**Constructor */
        public WrappedText(String text) {
                // The instance field initializers for font, colour, padding and alignment run
                // before this body, so measure sees the defaults: a proportional medium font and
                // centre alignment.
                wrapWidth = Integer.MAX_VALUE;
                width = 0;
                offsetX = 0;
                offsetY = 0;
                shift = new int[] { 0, 0 };
                baseline = 0;
                descent = 0;
                bounds = new int[4];
                this.text = text;
                measure();
        }

        /**
         * @param font aspetto
         */
        public final void setFont(Font font) {
                this.font = font;
                measure();
        }

        /**
         * @param color to set
         */
        public final void setColor(int[] color) {
                this.color = color;
                if (lines != null) {
                        Enumeration e = lines.elements();
                        while (e.hasMoreElements()) {
                                ((WrappedText)e.nextElement()).setColor(color);
                        }
                }
        }

        public final boolean paint(Graphics g, int x, int y) {
                if (lines == null) {
                        g.setFont(font);
                        g.setColor(color[0], color[1], color[2]);
                        // Subtracting baseline while anchoring at TOP puts the text's baseline at
                        // y plus offsetY, so y is a baseline position.
                        g.drawString(text, x + offsetX + shift[0], y + offsetY + shift[1] - baseline, Graphics.TOP | Graphics.LEFT);
                        return true;
                } else {
                        Enumeration e = lines.elements();
                        while (e.hasMoreElements()) {
                                ((WrappedText)e.nextElement()).paint(g, x, y);
                        }
                }
                return true;
        }

        public final int[] getBounds() {
                // The field itself is returned, laid out as x, y, width and height relative to the
                // anchor, with padding included.
                return bounds;
        }

        /**
         * Misura il testo e calcola offset e confini
         */
        private void measure() {

                width = font.stringWidth(text);

                font.stringWidth("M");
                // getHeight is the full line height, so descent is whatever lies below the
                // baseline.
                int ascent = font.getHeight();
                // misura la linea di base dal sommo
                baseline = font.getBaselinePosition();
                descent = ascent - baseline;
                // calcola l'offset sull'asse x
                switch (alignment) {
                        case 1:
                                offsetX = 0 - width;
                                break;
                        case 2:
                                // Centre alignment rounds the width down to an even number: a
                                // width of 7 gives offsetX -3 and width 6.
                                offsetX = 0 - (width / 2);
                                width = 0 - ((offsetX) << 1);
                                break;
                        default:
                                offsetX = 0;
                                break;
                }
                // clacola i confini
                // sopra
                bounds[0] = offsetX - padding[1];
                // The anchor is the baseline, so the box top sits baseline pixels above it.
                bounds[1] = (0 - baseline) - padding[0];
                // autre
                bounds[2] = width + padding[1] + padding[3]; // width
                bounds[3] = (baseline + descent) + padding[0] + padding[2]; // height

                wrap(wrapWidth);
        }

        /**
         * Divide il testo in righe che non superano la larghezza indicata
         * @param wrapWidth larghezza massima della riga
         */
        public final void wrap(int wrapWidth) {
                // A width that is zero, negative or MAX_VALUE, or an empty text, leaves the layout
                // untouched, including any earlier lines; non-empty text guarantees at least one
                // word for the nextElement call below.
                if (wrapWidth > 0 && wrapWidth != Integer.MAX_VALUE && !text.equals("")) {
                        this.wrapWidth = wrapWidth;
                        this.lines = new Vector();
                        StringBuffer line = new StringBuffer();
                        // separa le parole sugli spazi
                        Vector words = new Vector();
                        // The inner loop runs up to the next space and the outer increment skips
                        // that space, so only spaces split words: a trailing space adds nothing, a
                        // leading or doubled space yields an empty word, and a newline acts as a
                        // break only when it stands alone between spaces.
                        for (int i = 0; i < text.length(); i++) {
                                StringBuffer current = new StringBuffer();
                                for (; i < text.length() && text.charAt(i) != ' '; i++) {
                                        current.append(text.charAt(i));
                                }
                                words.addElement(current.toString());
                        }
                        Enumeration e = words.elements();
                        String word = e.nextElement().toString();
                        while (true) {
                                // Greedy fill: a word joins the line while line, space and word
                                // together stay narrower than wrapWidth, and an empty line always
                                // takes the word, so a word wider than wrapWidth gets its own line
                                // instead of being retried forever.
                                if (font.stringWidth(line.toString() + " " + word) < this.wrapWidth
                                        || line.length() == 0) {
                                        if (line.length() > 0) {
                                                line.append(' ');
                                        }
                                        line.append(word);
                                        if (e.hasMoreElements()) {
                                                // un "\n" chiude la riga corrente
                                                for (word = e.nextElement().toString(); word.equals("\n"); word = e.nextElement()
                                                        .toString()) {
                                                        lines.addElement(new WrappedText(line.toString()));
                                                        line = new StringBuffer();
                                                        if (!e.hasMoreElements()) {
                                                                word = null;
                                                                break;
                                                        }
                                                }
                                                if (word != null) {
                                                        continue;
                                                }
                                        } else {
                                                word = null;
                                        }
                                }
                                // Reached when the word did not fit, in which case it is carried
                                // to a fresh line, or when the words ran out and a null word ends
                                // the loop.
                                lines.addElement(new WrappedText(line.toString()));
                                if (word == null) {
                                        break;
                                }
                                line = new StringBuffer();
                        }
                        // dispone le righe in verticale attorno a 0
                        int lineHeight = baseline + descent;
                        // Baselines start half the stack height above the anchor: three lines of
                        // height 10 get offsets -15, -5 and 5.
                        int y = 0 - lineHeight * lines.size() / 2;
                        Enumeration lineEnum = lines.elements();
                        while (lineEnum.hasMoreElements()) {
                                WrappedText child = (WrappedText) lineEnum.nextElement();
                                child.offsetY = y;
                                // setFont remeasures with the child's unbounded wrap width, so
                                // children never wrap again; alignment is copied before the second
                                // measure so that offsetX follows the parent's alignment.
                                child.setFont(font);
                                child.alignment = alignment;
                                child.measure();
                                child.setColor(color);
                                y += lineHeight;
                        }
                        switch (alignment) {
                                case 1:
                                        // The wrapped box spans the full wrapWidth rather than the
                                        // widest line, and alignment places it left of, around or
                                        // right of the anchor.
                                        bounds[0] = 0 - this.wrapWidth;
                                        break;
                                case 2:
                                        bounds[0] = 0 - this.wrapWidth / 2;
                                        break;
                                default:
                                        bounds[0] = 0;
                                        break;
                        }
                        bounds[0] = bounds[0] - padding[1];
                        bounds[1] = 0 - lineHeight * lines.size() / 2 - baseline - padding[0];
                        bounds[2] = this.wrapWidth + padding[1] + padding[3];
                        bounds[3] = lineHeight * lines.size() + padding[0] + padding[2];
                        applyShift();
                }
        }

        /**
         * Copia lo spostamento su ogni riga
         */
        private void applyShift() {
                // Single-line text draws with its own shift.
                if (lines == null) {
                        return;
                }
                Enumeration e = lines.elements();
                while (e.hasMoreElements()) {
                        WrappedText line = (WrappedText) e.nextElement();
                        line.shift[0] = shift[0];
                        line.shift[1] = shift[1];
                }
        }

        /** Font */
        private Font font = defaultFont;
        /**
         * Static fields are set when the class is initialised, before any instance initializer
         * above reads them.
         */
        private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        /** Colore */
        private int[] color = defaultColor;
        private static int[] defaultColor = GameCanvas.colorWhite;
        /**Spaziatura */
        private int spacing = 0;

        /** Padding (top, left, bottom, right)*/
        private int[] padding = defaultPadding;
        private static int[] defaultPadding = new int[] { 0, 0, 0, 0 };

        /** Allineamento orizzontale (1 destra, 2 centro, altrimenti sinistra) */
        private int alignment = defaultAlignment;
        private static int defaultAlignment = 2;

        /**
         * Lista di linee create dal wrapping di una stringa
         *
         */
        private Vector lines;
}
