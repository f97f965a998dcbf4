/*
 * Holds scale data in three text buffers, each starting with capacity 16, with counts of scales,
 * roots and chords.
 */
package app.scale;

import text.buffer.TextBuffer;

public final class ScaleModel {

    public ScaleModel() {
        notes = new TextBuffer(16);
        modes = new TextBuffer(16);
        intervals = new TextBuffer(16);
    }

    public boolean filtered = false;

    public TextBuffer notes;

    public TextBuffer modes;

    public TextBuffer intervals;

    public int scaleCount;

    public int rootCount;

    public int chordCount;
}
