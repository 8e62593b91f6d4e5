import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Takes a key press as user input, and displays it on-screen.
 */
public final class TextInput extends WidgetGroup implements SpriteListener {
    /**
     * Layouts and colors.
     */
    private PackedFlags layout;
    /**
     * Entries 0 to 2 are the red, green and blue of the fill behind the text.
     */
    private int[] colors;
    /**
     * Components of the box
     */
    private Animation background;
    /**
     * Stays 0 unless alignX is 2, in which case it is half the text image width.
     */
    private int centerX;
    /**
     * Frame 0 is the text sprite and frame 1 the measuring sprite; repaint sets both.
     */
    private Renderable[] parts;
    /** Text images (visual + measuring) */
    private Image textImage, measureImage;
    /** Text sprite */
    private ImageSprite textSprite;
    private ImageSprite measureSprite;

    private RectShape cursorRect;
    /** Text field used to actually display the text */
    private TextLabel textBox;
    /**
     * Invisible text field used for horizontal alignment
     */
    private TextLabel measureBox;

    /**
     * Width of one character
     */
    private int fieldWidth;
    /**
     * Current text and the length of the string in it (not always the length of the array!)
     */
    private char[] text;
    /**
     * Slots in use, counting a trailing cursor; clear sets this to 1.
     */
    private int length = 1;
    private int maxLength;
    private int visibleChars;
    /**
     * Characters that can be cycled to based on key
     */
    private char[][] keyChars;
    /**
     * All key characters
     */
    private char[] allChars;

    /** 1 displays the text, anything else masks it with asterisks */
    private int displayMode = 1;
    /** Input state; 4 accepts key presses */
    private int inputState;
    /** Character displayed at cursor when key hasn't been hit a second time */
    private static char cursorChar = '_';
    /** 0 starts on the 0 key, 2 starts on the abc key, anything else is the default */
    private int inputMode = 1;
    /** Whether the 1 key cycles symbols instead of deleting */
    private boolean canCycle = false;

    /**
     * Key to last character cycled to, and how many times it's been hit
     */
    private int lastKey = -1;
    /**
     * lastKey indexes keyChars and pressCount indexes that row. A lastKey of -2 means no key is
     * pending, so the next key fills the current slot instead of advancing.
     */
    private int pressCount = 0;

    /** Row of asterisks used for masked display */
    private String maskText;

    /**
     * cursorChar is static, so a mode change here changes the cursor for every field. When
     * advancing over a bare cursor, mode 2 enters 'a' (key 0, press 0), mode 0 enters '0', and
     * mode 1 enters keyChars[8][5], '-'.
     */
    private void resetKeyMode() {
        switch(this.inputMode) {
            case 0: // starts on the 0 key
                this.lastKey = 9;
                this.pressCount = 0;
                cursorChar = '0';
                break;

            case 1:
            default:
                this.lastKey = 8;
                this.pressCount = 5;
                cursorChar = '_';
                break;
            case 2: // starts on the abc key
                this.lastKey = 0;
                this.pressCount = 0;
                cursorChar = 'a';
                break;
        }
    }

    /**
     * Colors the drawn string and halo different from the background.
     *
     * @param colors r, g, b color components
     */
    public final void setColor(int[] colors) {
        // Takes effect immediately through repaint.
        this.colors = colors;
        this.repaint();
    }

    /**
     * Construct a new, blank field.
     *
     * @param layout character layout data
     * @param colors configuration
     */
    public TextInput(SpriteListener next, BitmapFont font, PackedFlags layout, int[] colors) {
        // Nine characters, nine visible
        this(next, font, layout, colors, 9, 9, null);
    }

    /**
     * Construct a new text field.
     *
     * @param layout character layout data
     * @param colors configuration
     */
    private TextInput(SpriteListener next, BitmapFont font, PackedFlags layout,
                      int[] colors, int size, int visible, int[] layoutNulled) {
        // Remember layout
        this.layout = layout;

        // Nine characters at most, all visible
        this.maxLength = 9;
        this.text = new char[9];
        // length starts at 9 so that clear wipes every slot before setting it back to 1.
        this.length = 9;
        this.visibleChars = 9;
        this.colors = colors;

        // Width of one character
        this.fieldWidth = font.stringWidth("m", layout);

        // Construct a mask of asterisks
        StringBuffer masked = new StringBuffer();
        for(int i = 0; i < 9; i++) {
            masked.append('*');
        }
        this.maskText = new String(masked);

        // Hard-code these keys
        this.canCycle = true;

        // Generate key/char associations
        this.keyChars = new char[][] {
                                     {'a', 'b', 'c'},
                                     {'d', 'e', 'f'},
                                     {'g', 'h', 'i'},
                                     {'j', 'k', 'l'},
                                     {'m', 'n', 'o'},
                                     {'p', 'q', 'r', 's'},
                                     {'t', 'u', 'v'},
                                     {'w', 'x', 'y', 'z'},
                                     {'@','.', '*', '#', '=', '-'},
                                     {'0'},
                             };
        this.allChars = new char[] {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
                                    'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
                                    '4', '5', '6', '7', '8', '9', '@', '.', '*', '#', '=', '-'};
        this.inputMode = 1;
        // Must run before clear, which writes cursorChar into the first slot.
        this.resetKeyMode();

        // Create textImage and sprite for it
        this.listener = this;
        // The width fits 9 characters with spacing, plus one pixel: a fieldWidth of 6 and a
        // charSpacing of 1 give 64.
        this.textImage =
                GameCanvas.createBlankImage((this.fieldWidth + layout.charSpacing) * 9 + 1, font.cellWidth + font.cellHeight);
        this.measureImage =
                GameCanvas.createBlankImage((this.fieldWidth + layout.charSpacing) * 9 + 1, font.cellWidth + font.cellHeight);

        // Create text and measuring text
        this.textSprite = new ImageSprite(this.textImage);
        this.measureSprite = new ImageSprite(this.measureImage);
        this.textBox = new TextLabel(font, layout, "", null);
        this.measureBox = new TextLabel(font, layout, "", null);

        // Create renderables array, background animation, and sprite
        this.background = new Animation((byte) 0);
        this.parts = new Renderable[2];
        // clear resumes background, so background has to be created first.
        this.clear();

        // Center is half of length
        if(layout.getAlignX() == 2) {
            this.centerX = this.textImage.getWidth() / 2;
        } else {
            // Center the actual text field
            this.textSprite.translate(this.textImage.getWidth() / 2, this.textImage.getHeight() / 2);
            this.measureSprite.translate(this.measureImage.getWidth() / 2, this.measureImage.getHeight() / 2);
        }

        // Create halo
        this.cursorRect = new RectShape();
        this.repaint();

        // Add text box to it
        this.background.setFrames(this.parts);
        Sprite sprite = new Sprite(this.background);
        this.cursorRect = new RectShape();
        this.addLayer(sprite);

        this.background.setFrameDelay(2);
    }

    /**
     * Handle a key press.
     */
    public final void onKey(int keyCode) {
        // Determine what to do based on state. 4 is for key notifications
        TextInput self = this;
        // Only state 4 accepts keys; clear and timer event 3 set it.
        if(self.inputState == 4) {
            System.currentTimeMillis();

            // Check key
            switch(GameCanvas.instance.getGameAction(keyCode)) {
                // Key codes are the MIDP KEY_NUM, KEY_STAR and KEY_POUND character codes. LEFT
                // becomes '*' (42) unless the key is '4' (52), and RIGHT becomes '#' (35) unless
                // it is '6' (54), so those digits still type letters.
                case 2:
                    // Left key acts as * on devices with both keypads
                    if(keyCode != 52) {
                        // Pretend to be *
                        keyCode = 42;
                    }
                    break;
                case 5:
                    // Right key acts as # on devices with both keypads
                    if(keyCode != 54) {
                        // Pretend to be #
                        keyCode = 35;
                    }
                    break;
            }
            switch(keyCode) {
                case 35:
                    // Pound is advance key
                    self.advance();
                    self.repaint();
                    return;
                case 16:
                case 42:
                    // Key is backspace
                    self.backspace();
                    self.repaint();
                    return;
                default:
                    break;
            }
            switch(keyCode) {
                // Outside modes 0 and 2, '0' does nothing.
                case 48:
                    // zero only enters 0 in input modes 0 and 2
                    if(self.inputMode != 0 && self.inputMode != 2)
                        break;

                    self.cycleChar(9);
                    return;

                case 49:
                    // 1 cycles symbols, or backspaces
                    if(self.canCycle) {
                        self.cycleChar(8);
                        return;
                    }

                    self.backspace();
                    self.repaint();
                    return;
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    // Keys '2' to '9' map to rows 0 to 7: '2' is abc and '7' (55) is pqrs.
                    self.cycleChar(keyCode - 50);
                    return;
                default:
                    // Other keys are ignored
                    return;
            }
        }
    }

    public final boolean canUpdate() {
        return true;
    }

    /**
     * Shows the last visibleChars characters. When masked, it shows asterisks plus the last
     * character: a length of 4 gives "***" followed by that character.
     */
    private void repaint() {
        Graphics g = this.textImage.getGraphics();

        // Draw text part
        g.setColor(this.colors[0], this.colors[1], this.colors[2]);
        this.cursorRect.setColor(this.colors);
        g.fillRect(0, 0, this.textImage.getWidth(), this.textImage.getHeight());
        if(this.displayMode == 1)
            this.textBox.setText(new String(this.text, Math.max(0, this.length - this.visibleChars), Math.min(this.length, this.visibleChars)));
        else
            this.textBox.setText(this.maskText.substring(Math.max(0, this.length - this.visibleChars),
                                                         Math.min(this.length - 1, this.visibleChars - 1)) + this.text[this.length - 1]);
        this.textBox.paint(g, this.centerX, 0);
        this.parts[0] = this.textSprite;

        // Draw measuring part
        g = this.measureImage.getGraphics();
        g.setColor(this.colors[0], this.colors[1], this.colors[2]);
        g.fillRect(0, 0, this.measureImage.getWidth(), this.measureImage.getHeight());
        // The measuring copy leaves out the last character.
        if(this.displayMode == 1)
            this.measureBox.setText(new String(this.text, Math.max(0, this.length - this.visibleChars),
                                               Math.min(this.length - 1, this.visibleChars - 1)));
        else
            this.measureBox.setText(this.maskText.substring(Math.max(0, this.length - this.visibleChars),
                                                            Math.min(this.length - 1, this.visibleChars - 1)));
        if(this.layout.getAlignX() == 2) {
            // Half the width difference between the two labels: widths of 40 and 34 give an offset
            // of 3.
            int offset = this.textBox.getBounds()[2] / 2 - this.measureBox.getBounds()[2] / 2;
            this.measureBox.paint(g, this.centerX - offset, 0);
        } else {
            this.measureBox.paint(g, this.centerX, 0);
        }

        this.parts[1] = this.measureSprite;

        // Recompute layout
        this.background.recalculateBounds();
    }

    /**
     * Reset the cursor and the whole string.
     */
    private void clear() {
        // Set cursor to beginning and remove all other characters
        for(int i = 0; i < this.length; i++) {
            this.text[i] = '\0';
        }
        // Leaves one slot holding the cursor with no key pending, so the next key types into that
        // slot.
        this.length = 1;
        this.text[0] = cursorChar;
        this.lastKey = -2;

        // Start solid cursor and waiting for input
        this.inputState = 4;
        this.pressCount = 0;
        this.setListenerTimer(1, (byte) 0);

        this.background.resume();
    }

    /**
     * Move to the next character, or do nothing if the maximum length has been reached.
     */
    private void advance() {
        // If it's still the cursor, cycle to the first character
        if(this.text[this.length - 1] == cursorChar) {
            // A bare cursor is first replaced by the mode's default character from resetKeyMode.
            this.resetKeyMode();
            this.cycleChar(this.lastKey);
        }

        // Is the cursor enabled?
        if(this.text[this.length - 1] > '\0') {
            // Stop whenever the cursor is at last character already
            if(this.length == this.maxLength) {
                // Reset key so that key can be reused
                this.lastKey = -2;
                return;
            }

            // Not at last character, so reset key mode
            this.lastKey = -2;
            this.pressCount = 0;
            this.resetKeyMode();

            // Next key press starts a new character
            this.lastKey = -2;
            // The new slot shows the cursor, and lastKey -2 makes the next key fill it.
            this.length++;
            this.text[this.length - 1] = cursorChar;
        }

        this.setListenerTimer(1, (byte) 0);
    }

    /**
     * Move to the last character, or delete anything under the cursor
     * if it is showing.
     */
    private void backspace() {
        // Stop if there is only one character
        if(this.length > 1) {
            // If we're fully done with the character, blank it and back up
            if(this.lastKey == -2 && this.text[this.length - 1] == cursorChar) {
                // Two steps. A slot holding a character is first reset to the cursor. Once the
                // cursor shows with no key pending, the slot is dropped and the cursor overwrites
                // the previous character, so "ab_" becomes "a_". The length never goes below 1.
                this.text[this.length - 1] = '\0';
                this.lastKey = -2;
                this.length--;
                this.text[this.length - 1] = cursorChar;
            } else {
                // Set cursor to the letter we were on
                this.text[this.length - 1] = cursorChar;
                this.lastKey = -2;
            }

            this.setListenerTimer(1, (byte) 0);
        }
    }

    /**
     * Add a new character to the list.
     *
     * @param key the key pressed
     */
    private void cycleChar(int key) {
        // Same key cycles through them
        if(key != this.lastKey && this.lastKey != -2) {
            // Advance character, but stop if the maximum length has been reached
            if(this.length != this.maxLength) {
                // Advance to the next character
                this.advance();
            }

            // Start at key 0
            this.pressCount = 0;
            // A different key while one is pending commits the pending character by advancing
            // (unless the field is full), then starts the new key at its first character.
            this.lastKey = key;
        } else {
            // Same key, so cycle
            if(this.lastKey == -2) {
                // Start at key 0
                this.pressCount = 0;
                // The first press on a fresh slot shows the row's first character without
                // incrementing.
                this.lastKey = key;
            } else if(this.text[this.length - 1] != cursorChar) {
                // Only advance when cursor isn't already it
                this.pressCount++;
            }
        }
        // Wrap the press count
        if(this.pressCount > 0) {
            // Repeated presses wrap: '7' pressed five times shows p, q, r, s, then p again.
            this.pressCount %= this.keyChars[this.lastKey].length;
        } else if(this.pressCount < 0) {
            this.pressCount = this.keyChars[this.lastKey].length - 1;
        }
        this.text[this.length - 1] = this.keyChars[this.lastKey][this.pressCount];
        this.repaint();

        // Single-character keys use a short wait
        if(this.keyChars[key].length == 1) {
            // Only the '0' row has a single character, so it commits after a wait of 1 instead of
            // 24. Timer id 2 reaches onSpriteEvent, which advances.
            this.setListenerTimer(1, (byte) 2);
            return;
        }
        // Restart key waiting
        this.setListenerTimer(24, (byte) 2);
    }

    /**
     * Sets text for the field.
     *
     * @param text the new field text
     */
    public final void setText(String text) {
        // If blank text, just start over
        if(text == null || text.length() == 0) {
            // Null or empty text resets the field to a bare cursor.
            this.clear();
            return;
        }

        // Clear text array
        for(int i = 0; i < this.text.length; i++) {
            this.text[i] = '\0';
        }

        // Copy over characters
        int stringLength = text.length();
        // The text must fit the 9 slots; a longer string throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < stringLength; i++) {
            this.text[i] = text.charAt(i);
        }
        // Advance sets everything up right
        this.length = stringLength;
        // advance appends a cursor after the copied text unless the text already fills maxLength:
        // "abc" becomes "abc" plus the cursor, with length 4.
        this.advance();

        // Redraw
        this.repaint();
    }

    /**
     * Get text from text field.
     *
     * @return the entered text, without a trailing cursor
     */
    public final String getText() {
        // Check if in edit state which means the cursor is displayed
        if(this.text[this.length - 1] == cursorChar || this.text[this.length - 1] == -2)
            return new String(this.text, 0, this.length - 1);
        // Return entire string
        return new String(this.text, 0, this.length);
    }

    public final void onSpriteFinished(Sprite event) {
    }

    /**
     * Code for the field cannot consume any message.
     */
    public final boolean onSpriteUpdate(Sprite from) {
        return true;
    }

    public final boolean onAnchorEvent(Sprite event, int edgeId, int edgeIndex) {
        return true;
    }

    /**
     * Handle timer events.
     */
    public final void onSpriteEvent(Sprite event, int edgeId) {
        switch(edgeId) {
            // Event 2 is the key-wait timer from cycleChar, and it commits the pending character.
            case 2: // key wait over
                this.advance();
                this.repaint();
                return;

            // Event 3 resets the field and re-enables input.
            case 3:
                // Clear everything
                this.clear();
                this.repaint();
                this.inputState = 4;
                break;
            default:
                // Ignore
                break;
        }
    }
}
