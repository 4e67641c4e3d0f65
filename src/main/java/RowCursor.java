/**
 * A mutable int, so a helper can hand back a position or a row status through its arguments.
 */
public final class RowCursor {
    public int value;

    public RowCursor(int value) {
        this.value = value;
    }
}
