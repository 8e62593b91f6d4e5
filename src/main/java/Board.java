/**
 * A board interface.
 */
public interface Board {
    /**
     * Add a sprite to the board.
     * @param sprite sprite to add
     */
    public void addLayer(Sprite sprite);

    /**
     * Get the board's bounds.
     */
    public int[] getBounds();

    public void refresh();

    public Sprite createCell(int screenId, int selCol, int selRow);

    /**
     * Returning false makes ScreenGrid shake the board instead of locking the selection.
     */
    public boolean acceptSelection(int screenId, Sprite board, int selCol, int selRow);

    public void resetScreen(int screenId);
}
