package app.bravaro;

import text.buffer.TextBuffer;

/** A label drawn on the timeline, with its measured width. */
public class TimelineLabel extends TextBuffer {
    public int width;

    public TimelineLabel() {
        super(16);
    }

    public TimelineLabel(String text) {
        super(text);
    }
}
