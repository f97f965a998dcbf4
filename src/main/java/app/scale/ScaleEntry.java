package app.scale;

import list.ListItem;
import text.buffer.TextBuffer;

public class ScaleEntry implements ListItem {

    /**
     * ID of scale.
     */
    public int scaleId;

    public int nameId;

    public TextBuffer notes;

    public int noteCount;

    public int modeCode;

    public ScaleEntry() {
        notes = new TextBuffer(16);
    }

    /**
     * The scale id serves as the ListItem id.
     */
    @Override
    public int getId() {
        return scaleId;
    }

}
