/*
 * Base item with an int sort key and a flag word; each constant is a single bit except STATE_MASK,
 * which combines REMOVED and ACTIVE.
 */
package app.cyrorio;

public abstract class ListItem implements Comparable {

    public int orderBits;
    public int flags;

    public ListItem() {
        orderBits = 0;
        flags = 0;
    }
    public static final int REMOVED = 0x1;
    public static final int ACTIVE = 0x2;
    public static final int SELECTED = 0x4;
    public static final int REORDERED = 0x8;
    public static final int NEW_CHILD = 0x10;
    public static final int ANCHOR = 0x20;
    public static final int STATE_MASK = 0x3;
}
