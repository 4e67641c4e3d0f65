public final class ScrollState {
    public int selected;
    public int offset;
    public int limit;
    /**
     * Set only by setSelected, and only when the value actually changes. Offset and limit changes
     * never set it.
     */
    public boolean changed;
    public boolean enabled;
    
    public ScrollState() {
        this.selected = 0;
        this.offset = 0;
        this.limit = 0;
        this.changed = false;
        this.enabled = true;
    }    
    
    public final void setSelected(int selected) {
        if (this.selected != selected) {
            this.selected = selected;
            changed = true;
        }
    }
    
    public final void setOffset(int offset) {
        if (this.offset != offset) {
            this.offset = offset;
        }
    }
    
    public final void setLimit(int limit) {
        if (this.limit != limit) {
            this.limit = limit;
        }
    }
}
