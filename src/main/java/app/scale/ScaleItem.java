package app.scale;

import list.ListItem;
import text.buffer.TextBuffer;

/**
 * A scale row of the database: scale_name id and name, its pitch mask (scaleCode) and interval
 * code, plus the list state.
 */
public class ScaleItem implements ListItem {
    public int id;
    public final TextBuffer name = new TextBuffer(16);
    public final TextBuffer text = new TextBuffer(16);

    /** 12-bit pitch mask of the scale. */
    public int scaleCode;
    /** IntervalTable bits of the scale. */
    public int intervalCode;
    public int noteCount;
    /** A harmony option's pitch mask (ScaleOption). */
    public int mask;
    public int tonic;
    public int sortOrder;
    public boolean selected;

    @Override
    public int getId() {
        return id;
    }
}
