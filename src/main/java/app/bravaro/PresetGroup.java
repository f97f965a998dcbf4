package app.bravaro;

import text.buffer.GrowableList;
import text.buffer.TextBuffer;

/**
 * A named group of presets in the preset library.
 */
public class PresetGroup extends GrowableList<Object> {
    public final TextBuffer name = new TextBuffer(16);
    public int presetCount;

    public PresetGroup(int capacity) {
        super(capacity);
    }
}
