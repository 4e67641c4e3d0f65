/**
 * Where an article is in its BookCanvas: the item at the top of the screen, and the item and row
 * of the cursor.
 */
public final class ScrollState {
    public int top;
    public int cursorItem;
    public int cursorRow;
    /**
     * Set only by setTop, and only when the value actually changes. Cursor moves never set it.
     */
    public boolean changed;
    /** Set by scrolls and chapter jumps: the next paint moves the cursor to a row it may sit on. */
    public boolean syncCursor;
    
    public ScrollState() {
        this.top = 0;
        this.cursorItem = 0;
        this.cursorRow = 0;
        this.changed = false;
        this.syncCursor = true;
    }    
    
    public final void setTop(int top) {
        if (this.top != top) {
            this.top = top;
            changed = true;
        }
    }
    
    public final void setCursorItem(int cursorItem) {
        if (this.cursorItem != cursorItem) {
            this.cursorItem = cursorItem;
        }
    }
    
    public final void setCursorRow(int cursorRow) {
        if (this.cursorRow != cursorRow) {
            this.cursorRow = cursorRow;
        }
    }
}
